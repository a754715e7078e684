/*
 * The constructor picks the catalogue source, drops located channels unless local channels are to
 * be shown, and copies each provider's enabled state into checked. That array lines up index for
 * index with providers and with the names shown. Taps update checked. Approving applies every row,
 * then refreshes the Firebase topics, restarts custom-provider polling and reports success to the
 * listener; cancel reports failure.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.newsflashapp.usnews.R;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.FirebaseUtils;
import com.zentania.newsflash.common.SharedAppUtils;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the channels catalogue with the enabled ones checked. Approving enables the checked ones
 * and disables the rest: an app provider (not external) through its selection flag, an external
 * one by adding or removing it as a custom provider.
 */
public class ProviderSelection extends BaseAlertDialog {

    public interface ActionSelection {
        void onDismiss(boolean success);
    }

    private ApplicationContext context = getContext();
    private Api api = Api.getInstance(context);
    private final boolean cancelable;
    private final List<ProviderData> providers = new ArrayList<>();
    /**
     * Entry i describes providers.get(i), and the same array is passed to setMultiChoiceItems as
     * the starting ticks.
     */
    private final boolean[] checked;
    /**
     * Optional; while it is null, dismissals are reported to no one.
     */
    private ActionSelection listener;

    /**
     * @param onlyLocal  list only the catalogue's local (located) channels
     * @param cancelable offer a cancel button and let back dismiss the dialog
     */
    public ProviderSelection(Activity activity, boolean onlyLocal, boolean cancelable) {
        super(activity);
        this.cancelable = cancelable;
        // onlyLocal only reaches the channels-database read; the fixed-providers path ignores it.
        List<ProviderData> catalogue = SharedAppUtils.get().shouldLoadChannelsFromDB()
                ? api.readChannelsDB(onlyLocal) : api.readFixedProviders(false);
        boolean displayLocal = SharedAppUtils.get().shouldDisplayLocalChannels();
        for (ProviderData provider : catalogue) {
            // A null or empty location marks a channel that is not local, and such a channel is
            // always kept.
            if (displayLocal || TextUtils.isEmpty(provider.location)) {
                providers.add(provider);
            }
        }
        checked = new boolean[providers.size()];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = api.getIsProviderEnabled(providers.get(i).id);
        }
    }

    public void setOnSelectionListener(ActionSelection listener) {
        this.listener = listener;
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        String[] names = new String[providers.size()];
        for (int i = 0; i < names.length; i++) {
            // Built in the same order as providers, so row which maps to providers.get(which).
            names[i] = providers.get(i).getProviderName(context);
        }
        AlertDialog.Builder builder = super.buildDialog()
                .setTitle(R.string.select_providers)
                .setCancelable(cancelable)
                .setPositiveButton(context.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onFinishedSelecting();
                    }
                })
                .setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Kept up to date here because onFinishedSelecting reads only this array,
                        // not the list view.
                        checked[which] = isChecked;
                    }
                });
        // Without this button, approve is the only way out, and setCancelable(false) blocks back
        // and outside taps, so the listener only ever hears success.
        if (cancelable) {
            builder.setNegativeButton(context.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissed(false);
                }
            });
        }
        return builder;
    }

    private void onFinishedSelecting() {
        for (int i = 0; i < checked.length; i++) {
            ProviderData provider = providers.get(i);
            // Every row is applied, including unchanged ones, so addCustomProvider runs for each
            // checked external row even if it was already on.
            if (!provider.isExternal) {
                api.setIsProviderEnabled(provider.id, checked[i]);
            } else if (checked[i]) {
                api.addCustomProvider(provider);
            } else {
                api.removeCustomProvider(provider);
            }
        }
        // Runs after every flag is written, so the topics and the polling see the final selection.
        FirebaseUtils.updateFirebaseTopics(context);
        api.startCustomProvidersPolling();
        dismissed(true);
    }

    private void dismissed(boolean success) {
        if (listener != null) {
            listener.onDismiss(success);
        }
    }
}
