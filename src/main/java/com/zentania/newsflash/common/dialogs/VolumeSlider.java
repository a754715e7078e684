/*
 * The layout's SeekBar starts at the stored level. Approving stores the bar's progress as it
 * stands, and cancel leaves the stored level unchanged.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;

import com.newsflashapp.usnews.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;

/**
 * Sets the alert volume, 0 to 100.
 */
public class VolumeSlider extends BaseAlertDialog {

    private ApplicationContext context = getContext();
    private Api api = Api.getInstance(context);
    /**
     * Looked up in a field initializer, which runs after the super constructor has inflated
     * volume_slider.
     */
    private SeekBar volumeBar = (SeekBar) findViewById(R.id.volumeBar);

    public VolumeSlider(Activity activity) {
        super(activity, R.layout.volume_slider);
        // There is no setMax here, so the bar's upper bound comes from the layout or from
        // SeekBar's default of 100.
        volumeBar.setProgress(api.getVolumeLevel());
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        return super.buildDialog()
                .setTitle(R.string.alert_volume)
                .setPositiveButton(context.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        api.setVolumeLevel(volumeBar.getProgress());
                        d("volume: " + volumeBar.getProgress());
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel).toUpperCase(), null);
    }
}
