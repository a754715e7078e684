/*
 * The stored frequency picks which row starts checked. Approving reads the checked row from the
 * shown dialog's list and stores the matching FREQUENCIES value, while cancel stores nothing.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.newsflashapp.usnews.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;

/**
 * Picks the least number of seconds between two alerts; 0 alerts on every article. The rows of
 * R.array.notification_frequencies follow FREQUENCIES.
 */
public class NotificationFrequencySelection extends BaseAlertDialog {

    /**
     * Values are seconds: none, 1, 5, 15, 30 and 60 minutes. Index i must match row i of the
     * string array.
     */
    private static final long[] FREQUENCIES = {0, 60, 300, 900, 1800, 3600};

    private ApplicationContext context = getContext();
    private Api api = Api.getInstance(context);

    public NotificationFrequencySelection(Activity activity) {
        super(activity);
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        // A stored value that is not in the list (an A/B test's) leaves no row checked.
        long frequency = api.getNotificationFrequency();
        // Stays INVALID_POSITION (-1) when nothing matches, which setSingleChoiceItems takes as no
        // checked row. Example: a stored 300 checks row 2.
        int checkedItem = ListView.INVALID_POSITION;
        for (int i = 0; i < FREQUENCIES.length; i++) {
            if (FREQUENCIES[i] == frequency)
                checkedItem = i;
        }
        return super.buildDialog()
                .setTitle(R.string.alert_frequency)
                .setPositiveButton(context.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Read from the dialog's ListView because setSingleChoiceItems was given
                        // no listener. The result is -1 if no row was ever checked, and then
                        // nothing is stored.
                        int position = getDialog().getListView().getCheckedItemPosition();
                        if (position != ListView.INVALID_POSITION) {
                            api.setNotificationFrequency(FREQUENCIES[position]);
                            d("selected: " + FREQUENCIES[position]);
                        }
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel).toUpperCase(), null)
                .setSingleChoiceItems(R.array.notification_frequencies, checkedItem, null);
    }
}
