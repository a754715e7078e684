package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.newsflashapp.usnews.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;

/**
 * Picks the alert sound. Row i of R.array.sound_types is sound code i + 1: 1 the default tone,
 * 2 a custom sound. Approving the custom sound opens the ringtone picker, whose result the
 * activity stores (request code 1).
 */
public class SoundSelection extends BaseAlertDialog {

    private static final int CUSTOM_SOUND = 2;

    private ApplicationContext context = getContext();
    private Api api = Api.getInstance(context);
    private final Activity activity;

    public SoundSelection(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        return super.buildDialog()
                .setTitle(R.string.alert_sound)
                .setPositiveButton(context.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int soundCode = getDialog().getListView().getCheckedItemPosition() + 1;
                        api.setSoundCode(soundCode);
                        d("selected: " + soundCode);
                        if (soundCode == CUSTOM_SOUND) {
                            api.pickSound(activity);
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel).toUpperCase(), null)
                .setSingleChoiceItems(R.array.sound_types, api.getSoundCode() - 1, null);
    }
}
