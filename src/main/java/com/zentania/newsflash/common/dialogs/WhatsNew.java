package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.support.v7.app.AlertDialog;

import com.newsflashapp.usnews.R;

/**
 * Lists what is new since the version the user had before the upgrade.
 */
public class WhatsNew extends BaseAlertDialog {

    private final CharSequence text;

    public WhatsNew(Activity activity, CharSequence text) {
        super(activity);
        this.text = text;
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        return super.buildDialog()
                .setTitle(R.string.whats_new)
                .setMessage(text)
                .setPositiveButton(getContext().getString(R.string.ok).toUpperCase(), null);
    }
}
