/*
 * Presents the app's settings screen. Each switch writes its state to the shared Api object, and
 * most also log an analytics event. Buttons open selection dialogs, the store page, a mail chooser
 * or a share sheet. The Api is the source of truth: refreshSettingsUi reads every preference back
 * into the switches and shows or hides dependent rows, and it runs on every resume and after most
 * toggles. onResume and onPause also keep a static visibility flag, readable through isShown, and
 * put off the one-time intro bubble until the screen is left.
 */
package com.zentania.newsflash.common;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.newsflashapp.usnews.R;
import com.parse.ParseInstallation;
import com.zentania.newsflash.AppUtils;
import com.zentania.newsflash.common.dialogs.BubblePropertiesDialog;
import com.zentania.newsflash.common.dialogs.LanguageSelection;
import com.zentania.newsflash.common.dialogs.NotificationFrequencySelection;
import com.zentania.newsflash.common.dialogs.ProviderSelection;
import com.zentania.newsflash.common.dialogs.SortSelection;
import com.zentania.newsflash.common.dialogs.SoundSelection;
import com.zentania.newsflash.common.dialogs.VolumeSlider;

import java.util.List;

public class Settings extends AppCompatActivity {
    /**
     * Static so other code can ask through isShown whether a Settings screen is in the foreground;
     * set true in onResume and false in onPause.
     */
    private static boolean activityVisible;
    private ApplicationContext appContext;
    private SwitchCompat soundSwitch;
    private SwitchCompat internalBrowserSwitch;
    private SwitchCompat vibrateSwitch;
    private SwitchCompat overrideSilenceSwitch;
    private SwitchCompat showNotificationsSwitch;
    private SwitchCompat showTextBubblesSwitch;
    private SwitchCompat showBubbleBadgeSwitch;
    private SwitchCompat showImagesSwitch;
    private SwitchCompat zentaniaSwitch;
    private SwitchCompat lockScreenSwitch;
    private Api api;
    private TextView providerNamesView;
    /**
     * Root content view; delegateTextViewClickToSwitches searches it for every SwitchCompat.
     */
    private ViewGroup contentView;
    /**
     * Set in onResume when the Api asks for the intro bubble, consumed in onPause, and cleared by
     * back so that leaving that way skips the bubble.
     */
    private boolean showIntroBubble = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // Must follow setContentView, since the switch search in delegateTextViewClickToSwitches
        // walks this view tree.
        contentView = (ViewGroup) findViewById(android.R.id.content);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        appContext = ApplicationContext.get(this);
        // The Api instance must exist before any listener below can fire, as every switch writes
        // through it.
        api = Api.getInstance(appContext);

        api.removeBadArticles();
        AppUtils.get().initMainScreen(this);
        api.showWhatsNew(this);
        api.showUpdateDialogIfNeeded(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.btnSelectProviders).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final ProviderSelection ps = new ProviderSelection(Settings.this, false, true);
                ps.setOnSelectionListener(new ProviderSelection.ActionSelection() {
                    @Override
                    public void onDismiss(boolean success) {
                        // Runs when the dialog closes, whatever the success flag, so the provider
                        // summary line is re-read from the stored selection each time.
                        refreshSelectedChannels();
                    }
                });
                ps.showDlg();
            }
        });

        providerNamesView = ((TextView) findViewById(R.id.txtProviderNames));

        findViewById(R.id.btnSelectSort).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new SortSelection(Settings.this).showDlg();
            }
        });

        findViewById(R.id.btnSelectSound).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new SoundSelection(Settings.this).showDlg();
            }
        });

        findViewById(R.id.btnAppLanguage).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new LanguageSelection(Settings.this).showDlg();
            }
        });

        findViewById(R.id.btnSelectSoundVolume).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new VolumeSlider(Settings.this).showDlg();
            }
        });

        findViewById(R.id.btnBubbleSize).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new BubblePropertiesDialog(Settings.this).showDlg();
            }
        });

        // Each switch below follows one pattern: on click it stores its new checked state through
        // the Api and, where other rows depend on it, calls refreshSettingsUi to re-sync switches
        // and row visibility. The switches are not synced here; onResume fills them from the Api.
        showImagesSwitch = (SwitchCompat) findViewById(R.id.btnShowImages);
        showImagesSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                api.setShouldShowArticleImages(showImagesSwitch.isChecked());
                Analytics.getInstance(appContext).sendEvent("User", "Set Should Show Article Images", String.valueOf(showImagesSwitch.isChecked()));
            }
        });

        soundSwitch = (SwitchCompat) findViewById(R.id.btnSound);
        soundSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                api.setShouldSoundNotification(soundSwitch.isChecked());
                refreshSettingsUi();
                Analytics.getInstance(appContext).sendEvent("User", "Set Should Sound Alarm", String.valueOf(soundSwitch.isChecked()));
            }
        });

        internalBrowserSwitch = (SwitchCompat) findViewById(R.id.btnUseInternalBrowser);
        internalBrowserSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                api.setShouldUseInternalBrowser(internalBrowserSwitch.isChecked());
                Analytics.getInstance(appContext).sendEvent("User", "Set Use Internal Browser", String.valueOf(internalBrowserSwitch.isChecked()));
            }
        });

        vibrateSwitch = (SwitchCompat) findViewById(R.id.btnVibrate);
        vibrateSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                api.setShouldVibrate(vibrateSwitch.isChecked());
                refreshSettingsUi();
            }
        });

        showNotificationsSwitch = (SwitchCompat) findViewById(R.id.btnShowNotifications);
        showNotificationsSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                api.setShouldShowNotifications(showNotificationsSwitch.isChecked());
                refreshSettingsUi();
                Analytics.getInstance(appContext).sendEvent("User", "Set Should Show Alerts", String.valueOf(showNotificationsSwitch.isChecked()));
            }
        });

        showTextBubblesSwitch = (SwitchCompat) findViewById(R.id.btnShowTextBubbles);
        showTextBubblesSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                api.setShouldShowNotificationText(showTextBubblesSwitch.isChecked());
                refreshSettingsUi();
                Analytics.getInstance(appContext).sendEvent("User", "Set Should Text Bubbles", String.valueOf(showTextBubblesSwitch.isChecked()));
            }
        });

        showBubbleBadgeSwitch = (SwitchCompat) findViewById(R.id.btnShowBubbleBadge);
        showBubbleBadgeSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                api.setShouldShowBubbleBadge(showBubbleBadgeSwitch.isChecked());
                refreshSettingsUi();
                Analytics.getInstance(appContext).sendEvent("User", "Set Should show badge", String.valueOf(showBubbleBadgeSwitch.isChecked()));
            }
        });

        overrideSilenceSwitch = (SwitchCompat) findViewById(R.id.btnOverrideSilence);
        overrideSilenceSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                api.setShouldOverrideRingerMode(overrideSilenceSwitch.isChecked());
                refreshSettingsUi();
            }
        });

        zentaniaSwitch = (SwitchCompat) findViewById(R.id.btnZentania);
        zentaniaSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                api.setShouldUseZentania(zentaniaSwitch.isChecked());
                refreshSettingsUi();
                Analytics.getInstance(appContext).sendEvent("User", "Set Is Using Zentania", String.valueOf(zentaniaSwitch.isChecked()));
            }
        });

        lockScreenSwitch = (SwitchCompat) findViewById(R.id.btnShowOnLockScreen);
        lockScreenSwitch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                api.setShouldShowOnLockScreen(lockScreenSwitch.isChecked());
                refreshSettingsUi();
                // When a bubble already exists it is shown again through showZentaniaBubble after
                // the new lock-screen setting is stored.
                if (Common.isZentaniaBubbleExists(appContext)) {
                    Common.showZentaniaBubble(null, true, api, appContext, 0);
                }
                Analytics.getInstance(appContext).sendEvent("User", "Set Should Show on Lock Screen", String.valueOf(lockScreenSwitch.isChecked()));
            }
        });

        findViewById(R.id.btnTest).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Common.generateTestArticle(appContext);
            }
        });

        findViewById(R.id.promo_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse("http://bit.ly/1msgfyC"));
                // A missing browser is ignored, and the analytics event is sent only after
                // startActivity returns without throwing.
                try {
                    startActivity(browserIntent);
                    Analytics.getInstance(appContext).sendEvent("User", "Zentania Promo Click", "Settings");
                } catch (ActivityNotFoundException ignored) {
                }
            }
        });

        findViewById(R.id.btnRate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any exception, not just a missing store app, is swallowed, so the tap then does
                // nothing.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.newsflashapp.usnews")));
                    Analytics.getInstance(appContext).sendEvent("User", "Rate Application Click", "Settings");
                } catch (Exception ignored) {
                }
            }
        });

        findViewById(R.id.btnContact).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Builds a mailto URI whose body holds the installation id and app version. Only
                // spaces are escaped later: a subject such as "App - Help" becomes
                // "App%20-%20Help", while other reserved characters pass through unchanged.
                StringBuilder url = new StringBuilder();
                url.append("mailto:").append("support@app.example");
                url.append("?subject=").append(getString(R.string.app_name)).append(" - ").append(getString(R.string.email_subject));
                url.append("&body=");
                // If the package lookup fails, the body stays empty but the mail chooser is still
                // offered.
                try {
                    String userId = ParseInstallation.getCurrentInstallation().getObjectId();
                    // The Parse object id can be null, in which case the locally generated
                    // installation id is used instead.
                    if (userId == null) userId = ParseInstallation.getCurrentInstallation().getInstallationId();
                    url.append(String.format(getString(R.string.email_content), userId,
                            getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
                } catch (PackageManager.NameNotFoundException ignored) {
                }
                try {
                    String urlEx = url.toString().replace(" ", "%20");
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(urlEx));
                    // The chooser lets the user pick among mail apps; when none exists a toast
                    // says so.
                    startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(appContext, getString(R.string.email_app_not_exist), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.btnSms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String shareBody = getString(R.string.share_message) + " " + getString(R.string.share_bitly);
                Utils.shareText(shareBody, getString(R.string.share_message), appContext);
            }
        });

        findViewById(R.id.btnSelectFrequency).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new NotificationFrequencySelection(Settings.this).showDlg();
            }
        });

        // Runs last, after all switches exist and have listeners, so forwarded touches reach fully
        // set-up switches.
        delegateTextViewClickToSwitches();

        try {
            // On a failed package lookup the version view keeps whatever text the layout gave it.
            String appVersionTitle = getString(R.string.app_name) + " " + getString(R.string.version) + ":  v" + appContext.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version)).setText(appVersionTitle);
        } catch (PackageManager.NameNotFoundException ignored) { }
    }

    /**
     * Makes the whole row around each switch act as the switch. Every touch on a switch's parent
     * is re-dispatched to the switch itself, with its coordinates reset to 0,0 so they fall at the
     * switch's own top-left corner. Returning true consumes the event, so the parent's own touch
     * handling never runs.
     */
    private void delegateTextViewClickToSwitches() {
        List<View> switches = Utils.getAllViewsByClassInheritance(SwitchCompat.class, contentView);
        for (final View sw : switches) {
            View parent = (View) sw.getParent();
            parent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    event.setLocation(0, 0);
                    sw.onTouchEvent(event);
                    return true;
                }
            });
        }
    }

    /**
     * Shows a placeholder when neither fixed nor custom providers are chosen. Otherwise the list's
     * toString, e.g. "[Alpha, Beta]", has its brackets stripped to give "Alpha, Beta"; the regex
     * removes every bracket, including any inside a name.
     */
    private void refreshSelectedChannels() {
        if (api.getSelectedFixedProviders().isEmpty() && api.getCustomProviders().isEmpty()) {
            providerNamesView.setText(getText(R.string.no_providers_selected));
        } else {
            providerNamesView.setText(api.getSelectedProvidersNames().toString().replaceAll("\\[|\\]", ""));
        }
    }

    /**
     * Pushes every stored preference into its switch, then derives row visibility from the
     * switches just set. For example, with notifications on and the bubble option off, the
     * frequency and bubble-option rows show but the bubble text and badge rows hide; with sound
     * off, both sound rows hide. Toggle handlers call it because a click changes only its own
     * switch, leaving dependent rows stale.
     */
    private void refreshSettingsUi() {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        soundSwitch.setChecked(api.getShouldSoundNotification());
        vibrateSwitch.setChecked(api.getShouldVibrate());
        zentaniaSwitch.setChecked(api.getShouldUseZentania());
        overrideSilenceSwitch.setChecked(api.getShouldOverrideRingerMode());
        showNotificationsSwitch.setChecked(api.getShouldShowNotifications());
        showTextBubblesSwitch.setChecked(api.getShouldShowNotificationText());
        showBubbleBadgeSwitch.setChecked(api.getShouldShowBubbleBadge());
        showImagesSwitch.setChecked(api.getShouldShowArticleImages());
        lockScreenSwitch.setChecked(api.getShouldShowOnLockScreen());
        internalBrowserSwitch.setChecked(api.getShouldUseInternalBrowser());

        // Hide language options
        findViewById(R.id.languageOptions).setVisibility(View.GONE);

        findViewById(R.id.itemShowNotificationText).setVisibility(showNotificationsSwitch.isChecked() && zentaniaSwitch.isChecked() ? View.VISIBLE : View.GONE);
        findViewById(R.id.itemShowBubbleBadge).setVisibility(showNotificationsSwitch.isChecked() && zentaniaSwitch.isChecked() ? View.VISIBLE : View.GONE);
        findViewById(R.id.itemUseZentania).setVisibility(showNotificationsSwitch.isChecked() ? View.VISIBLE : View.GONE);
        findViewById(R.id.itemSelectFrequency).setVisibility(showNotificationsSwitch.isChecked() ? View.VISIBLE : View.GONE);
        findViewById(R.id.itemNotificationSoundSelection).setVisibility(soundSwitch.isChecked() ? View.VISIBLE : View.GONE);
        findViewById(R.id.itemNotificationSoundVolume).setVisibility(soundSwitch.isChecked() ? View.VISIBLE : View.GONE);

        // Also refreshes the provider summary, so each resume updates it too.
        refreshSelectedChannels();
    }

    @Override
    protected void onResume() {
        super.onResume();
        debugLog("onResume");
        Analytics.getInstance(appContext).activityResume(this);
        activityVisible = true;
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        // Re-reads every preference so the switches match the Api whenever the screen returns to
        // the foreground.
        refreshSettingsUi();
        api.clearNotificationsBadge();

        // Only records the request; the bubble itself is shown in onPause, when the screen is
        // being left.
        if (api.shouldDisplayIntroBubble()) {
            showIntroBubble = true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        debugLog("onPause");
        Analytics.getInstance(appContext).activityPause(this);
        activityVisible = false;
        // Shown once: both the flag and the stored preference are cleared, so later pauses skip
        // it.
        if (showIntroBubble) {
            Common.showZentaniaBubble(getString(R.string.bubble_intro), false, api, appContext, 1, true);
            showIntroBubble = false;
            api.setShouldDisplayIntroBubble(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request code 1 with RESULT_OK is handled; the picked ringtone URI is stored unless
        // the extra is null.
        if (resultCode == RESULT_OK && requestCode == 1) {
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                api.setCustomSound(uri);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // As task root there is no screen to return to, so the parent, when the manifest
                // names one, is started. Otherwise back returns to the existing one or closes.
                if (isTaskRoot() && NavUtils.getParentActivityName(this) != null) {
                    NavUtils.navigateUpFromSameTask(this);
                } else {
                    onBackPressed();
                }
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (showIntroBubble) {
            showIntroBubble = false;
        }
    }

    /**
     * Reads the static flag, so it reflects whichever Settings instance last resumed or paused.
     */
    public static boolean isShown() {
        return activityVisible;
    }

    private void debugLog(String message) {
        Utils.d(message, Settings.class.getSimpleName());
    }
}
