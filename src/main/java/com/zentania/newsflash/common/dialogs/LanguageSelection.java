/*
 * Shows a single-choice dialog listing the supported app languages and pre-checks the user's
 * stored default language. Each language is listed in its own language. When the user approves a
 * language different from the stored one, it is saved as the user's only language, providers are
 * renewed for that locale and Firebase topics are updated. The user then sees a restart toast and
 * the app hands off to Common.exitApp. Cancelling, or approving the language already stored,
 * changes nothing.
 */
package com.zentania.newsflash.common.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.newsflashapp.usnews.R;
import com.zentania.newsflash.AppConsts;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.Common;
import com.zentania.newsflash.common.FirebaseUtils;

import java.util.Collections;
import java.util.Locale;

public class LanguageSelection extends BaseAlertDialog {

    private ApplicationContext context = getContext();
    private Api api = Api.getInstance(context);

    public LanguageSelection(Activity activity) {
        super(activity);
    }

    @Override
    protected AlertDialog.Builder buildDialog() {
        // Each language name is shown in its own language. The default is position 0 when the
        // stored locale is not in AppConsts.supportedLanguages.
        String[] languages = new String[AppConsts.supportedLanguages.length];
        int checkedItem = 0;
        for (int i = 0; i < AppConsts.supportedLanguages.length; i++) {
            String lang = AppConsts.supportedLanguages[i];
            Locale loc = new Locale(lang);
            languages[i] = loc.getDisplayLanguage(loc);
            // A match sets the pre-checked row, so if supportedLanguages were {"en", "fr"} and the
            // stored language "fr", checkedItem ends as 1.
            if (lang.equals(api.getUserDefaultLanguage()))
                checkedItem = i;
        }
        return super.buildDialog()
                .setInverseBackgroundForced(true)
                .setTitle(R.string.app_language)
                .setPositiveButton(context.getString(R.string.approve).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only for the approve button; the negative button has no listener
                        // and just closes the dialog.
                        onFinishedSelecting();

                    }
                })
                .setNegativeButton(context.getString(R.string.cancel).toUpperCase(), null)
                .setSingleChoiceItems(languages, checkedItem, null);
    }

    private void onFinishedSelecting() {
        // Dialog rows follow the same order as AppConsts.supportedLanguages, so the checked position maps
        // straight back to a locale code.
        String newLocale = AppConsts.supportedLanguages[getDialog().getListView().getCheckedItemPosition()];
        // Skipping this block when the choice is unchanged avoids needlessly renewing providers
        // and exiting the app.
        if (!newLocale.equals(api.getUserDefaultLanguage())) {
            // The single-element list replaces the user's language list with just the chosen
            // locale.
            api.setUserLanguages(Collections.singletonList(newLocale));
            api.renewProvidersWithLocale(newLocale);
            FirebaseUtils.updateFirebaseTopics(context);
            d("selected: " + newLocale);
            Toast.makeText(context, context.getString(R.string.restart_application), Toast.LENGTH_SHORT).show();
            Common.exitApp(context, 500);
        }
    }
}
