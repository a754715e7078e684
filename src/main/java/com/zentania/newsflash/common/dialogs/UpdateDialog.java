/*
 * The update button opens the market: URI for this app's own package name. Showing the dialog
 * records the time through Api, so only dialogs that were actually shown count.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.newsflashapp.usnews.R;
import com.zentania.newsflash.common.Api;

/**
 * Offers the store page of a newer version of the app.
 */
public class UpdateDialog extends BaseAlertDialog {

    private final Activity activity;

    public UpdateDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        return super.buildDialog()
                .setTitle(R.string.update_title)
                .setMessage(R.string.update_message)
                .setPositiveButton(getContext().getString(R.string.update).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // An installed store app handles the market: scheme. If none is
                            // installed, startActivity throws ActivityNotFoundException, which is
                            // only logged, and the dialog still closes.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            d("No store app: " + e);
                        }
                    }
                })
                .setNegativeButton(getContext().getString(R.string.cancel).toUpperCase(), null);
    }

    @Override
    public void showDlg() {
        // The time is recorded right after show, whether or not the user goes on to update.
        super.showDlg();
        Api.getInstance(getContext()).setLastUpdateMessageTime();
    }
}
