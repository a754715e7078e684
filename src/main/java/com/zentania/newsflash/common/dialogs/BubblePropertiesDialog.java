package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;

import com.newsflashapp.usnews.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Common;

/**
 * Sets the bubble's size (20 to 60, default 38) and its icon's opacity (an alpha, 0 to 255,
 * default 51). A bubble already on screen is shown again so the change applies to it.
 */
public class BubblePropertiesDialog extends BaseAlertDialog {

    private static final int MIN_BUBBLE_SIZE = 20;
    private static final int MAX_BUBBLE_SIZE = 60;

    private ApplicationContext context = getContext();
    private Api api = Api.getInstance(context);
    // SeekBar has no minimum before API 26, so this bar's progress is the size less MIN_BUBBLE_SIZE.
    private SeekBar sizeBar = (SeekBar) findViewById(R.id.bubbleSizeBar);
    private SeekBar opacityBar = (SeekBar) findViewById(R.id.iconOpacityBar);

    public BubblePropertiesDialog(Activity activity) {
        super(activity, R.layout.bubble_properties);
        sizeBar.setMax(MAX_BUBBLE_SIZE - MIN_BUBBLE_SIZE);
        sizeBar.setProgress(api.getBubbleSize() - MIN_BUBBLE_SIZE);
        opacityBar.setProgress(api.getIconOpacity());
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        return super.buildDialog()
                .setTitle(R.string.bubble_properties)
                .setPositiveButton(context.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        api.setBubbleSize(sizeBar.getProgress() + MIN_BUBBLE_SIZE);
                        api.setIconOpacity(opacityBar.getProgress());
                        d("size: " + api.getBubbleSize() + ", opacity: " + api.getIconOpacity());
                        if (Common.isZentaniaBubbleExists(context)) {
                            Common.showZentaniaBubble(null, true, api, context, 0);
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel).toUpperCase(), null);
    }
}
