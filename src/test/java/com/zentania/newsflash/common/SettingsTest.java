/*
 * Robolectric tests that drive the Settings screen through its views and dialogs, then check the
 * results through the Api singleton, subscribed Firebase topics, the Zentania bubble, started
 * intents, toasts and process state. Each test gets a fresh activity from the field initializers.
 * The helpers tap a row, click a button, take the latest AlertDialog, toggle list rows and press
 * dialog buttons. Most helpers end by idling the main looper, so work posted by a click has run
 * before any assertion.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.newsflashapp.usnews.R;
import com.parse.ParseInstallation;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaMiniApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The Api and the activity below are built from this application, so stored settings and the
     * views share one context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final Api api = Api.getInstance(ApplicationContext.get(app));
    /**
     * JUnit makes a new instance per test, so every test starts with a newly created, started and
     * resumed Settings screen.
     */
    private final Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

    /**
     * Runs every task now queued on the main looper; delayed tasks stay queued until a test calls
     * idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The touch goes to the switch's parent row, not the switch, so these tests pass only if the
     * row's own touch handling toggles the switch. A down then an up at (1,1) forms one tap.
     */
    private void tapRow(int switchId) {
        View row = (View) settings.findViewById(switchId).getParent();
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private void click(int id) {
        settings.findViewById(id).performClick();
        idle();
    }

    /**
     * Takes the most recent dialog; if the click showed none, this returns whatever dialog was
     * shown before, or null.
     */
    private AlertDialog open(int buttonId) {
        click(buttonId);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Each position is used as both row position and id; in a multi-choice list a row picked twice
     * ends unchecked.
     */
    private static void pick(AlertDialog dialog, int... rows) {
        for (int row : rows) dialog.getListView().performItemClick(null, row, row);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** Which of text, badge, bubble, frequency, tone, volume and language rows show (1). */
    private String rows() {
        // With seven rows, "1111000" means text, badge, bubble and frequency are shown while tone,
        // volume and language are hidden.
        StringBuilder shown = new StringBuilder();
        for (int id : new int[]{R.id.itemShowNotificationText, R.id.itemShowBubbleBadge, R.id.itemUseZentania,
                R.id.itemSelectFrequency, R.id.itemNotificationSoundSelection, R.id.itemNotificationSoundVolume,
                R.id.languageOptions}) {
            shown.append(settings.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0);
        }
        return shown.toString();
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private String str(int id) {
        return app.getString(id);
    }

    /**
     * Pops the next started intent, so each call consumes one and returns null once none remain.
     */
    private Intent started() {
        return shadowOf(settings).getNextStartedActivity();
    }

    private static Set<String> topics() {
        return FirebaseMessaging.getInstance().getSubscribedTopics();
    }

    /**
     * Looks up the mini app by the id Api last stored; the tests treat null as "no bubble exists".
     */
    private ZentaniaMiniApp bubble() {
        return Zentania.getInstance(app).getMiniApp(api.getLastZentaniaMiniAppId());
    }

    @Test
    public void tappingAnySwitchRowTogglesItAndStoresItThroughApi() {
        int[] ids = {R.id.btnShowImages, R.id.btnSound, R.id.btnUseInternalBrowser, R.id.btnVibrate,
                R.id.btnShowNotifications, R.id.btnShowTextBubbles, R.id.btnShowBubbleBadge,
                R.id.btnOverrideSilence, R.id.btnZentania, R.id.btnShowOnLockScreen};
        boolean[] tapped = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            boolean before = ((SwitchCompat) settings.findViewById(ids[i])).isChecked();
            tapRow(ids[i]);
            tapped[i] = ((SwitchCompat) settings.findViewById(ids[i])).isChecked();
            assertEquals("switch " + i, !before, tapped[i]);
        }
        // A new screen loads every switch from Api.
        Settings reopened = Robolectric.buildActivity(Settings.class).setup().get();
        for (int i = 0; i < ids.length; i++) {
            assertEquals("stored " + i, tapped[i], ((SwitchCompat) reopened.findViewById(ids[i])).isChecked());
        }
    }

    @Test
    public void dependentRowsFollowNotificationsBubbleAndSound() {
        // Trace: sound on adds tone and volume (1111110); bubble off hides text and badge
        // (0011110); bubble back on, then notifications off, also hides bubble and frequency
        // (0000110). The language row stays hidden throughout.
        assertEquals("1111000", rows()); // alerts and bubble on, sound off
        tapRow(R.id.btnSound);
        assertEquals("1111110", rows());
        tapRow(R.id.btnZentania);
        assertEquals("0011110", rows());
        tapRow(R.id.btnZentania);
        tapRow(R.id.btnShowNotifications);
        assertEquals("0000110", rows());
    }

    @Test
    public void lockScreenSwitchReappliesOnlyAnExistingBubble() {
        // Toggling the switch with no bubble must not create one. After a bubble exists, the
        // second tap flips the switch back, and the existing bubble takes the value true.
        tapRow(R.id.btnShowOnLockScreen);
        assertNull(bubble()); // none is made

        Common.showZentaniaBubble("hi", false, api, app, 0);
        assertFalse(bubble().showOnLockScreen);
        tapRow(R.id.btnShowOnLockScreen);
        assertTrue(bubble().showOnLockScreen);
    }

    @Test
    public void approvedProvidersAreStoredSubscribedPolledAndListed() {
        // Enabling espn first makes row 1 start checked while row 0 starts unchecked.
        api.setIsProviderEnabled("espn", true);
        AlertDialog dialog = open(R.id.btnSelectProviders);
        ListView list = dialog.getListView();
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("KTLA 5", list.getAdapter().getItem(4).toString());
        assertFalse(list.isItemChecked(0));
        assertTrue(list.isItemChecked(1));

        // Row 4 is an external feed. Approving it stores a custom provider, not an enabled flag,
        // keyed by the decimal hash string computed on the next lines.
        pick(dialog, 0, 1, 4); // NBC on, ESPN off, KTLA (external) on
        press(dialog, BUTTON_POSITIVE);
        assertTrue(api.getIsProviderEnabled("nbc"));
        assertFalse(api.getIsProviderEnabled("espn"));
        String ktla = String.valueOf("feed/https://ktla.com/feed/".hashCode());
        assertEquals(Collections.singleton(ktla), api.getCustomProviders().keySet());
        assertTrue(topics().contains("nbc"));
        assertFalse(topics().contains("espn"));
        // Approving must also schedule an alarm besides updating topics.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        assertEquals("KTLA 5, NBC News", text(R.id.txtProviderNames));

        // The cancel pass must leave NBC and KTLA as approved, so row 4 is still checked when the
        // dialog reopens for the approve pass. That pass toggles both off, which empties the list
        // and shows the no-providers text.
        for (int button : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            dialog = open(R.id.btnSelectProviders);
            assertTrue(dialog.getListView().isItemChecked(4));
            pick(dialog, 0, 4);
            press(dialog, button); // cancel keeps all, approve drops NBC and KTLA
        }
        assertTrue(api.getCustomProviders().isEmpty());
        assertFalse(api.getIsProviderEnabled("nbc"));
        assertEquals(str(R.string.no_providers_selected), text(R.id.txtProviderNames));
    }

    @Test
    public void sortFrequencyVolumeAndDefaultToneAreStored() {
        // Sort starts on row 0. Picking row 2 stores type 3.
        AlertDialog dialog = open(R.id.btnSelectSort);
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        pick(dialog, 2);
        press(dialog, BUTTON_POSITIVE);
        assertEquals(3, api.getArticlesSortType());

        // 120 matches no frequency row, so no row is checked, and approving without a pick must
        // keep 120. Picking row 2 then stores 300.
        api.setNotificationFrequency(120); // not a row: none is checked, approving keeps it
        dialog = open(R.id.btnSelectFrequency);
        assertEquals(ListView.INVALID_POSITION, dialog.getListView().getCheckedItemPosition());
        press(dialog, BUTTON_POSITIVE);
        assertEquals(120, api.getNotificationFrequency());
        dialog = open(R.id.btnSelectFrequency);
        pick(dialog, 2);
        press(dialog, BUTTON_POSITIVE);
        assertEquals(300, api.getNotificationFrequency());

        // The volume bar shows the stored level, 100 by default. Moving it to 40 and approving
        // stores 40.
        dialog = open(R.id.btnSelectSoundVolume);
        SeekBar bar = dialog.findViewById(R.id.volumeBar);
        assertEquals(100, bar.getProgress());
        bar.setProgress(40);
        press(dialog, BUTTON_POSITIVE);
        assertEquals(40, api.getVolumeLevel());

        // Starting from custom sound (code 2), picking row 0 stores code 1 and must start no
        // picker.
        api.setSoundCode(2);
        dialog = open(R.id.btnSelectSound);
        pick(dialog, 0);
        press(dialog, BUTTON_POSITIVE);
        assertEquals(1, api.getSoundCode());
        assertNull(started());
    }

    @Test
    public void customSoundIsPickedAndItsResultStored() {
        // Row 1 stores code 2 and starts the ringtone picker for a result with request code 1.
        AlertDialog dialog = open(R.id.btnSelectSound);
        pick(dialog, 1);
        press(dialog, BUTTON_POSITIVE);
        assertEquals(2, api.getSoundCode());
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(1, picker.requestCode);

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        Intent result = new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone);
        // A result without a picked URI leaves the stored custom sound as the empty URI. The
        // second result, carrying a URI, stores it.
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()); // no URI: kept
        assertEquals("", api.getCustomSound().toString());
        shadowOf(settings).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertEquals(tone, api.getCustomSound());
    }

    @Test
    public void bubblePropertiesAreStoredAndReapplied() {
        // A bubble must exist first, since the new size and opacity are applied to it as well as
        // stored.
        Common.showZentaniaBubble(null, false, api, app, 0);
        AlertDialog dialog = open(R.id.btnBubbleSize);
        SeekBar size = dialog.findViewById(R.id.bubbleSizeBar);
        SeekBar opacity = dialog.findViewById(R.id.iconOpacityBar);
        assertEquals(18, size.getProgress()); // 38, less the least size 20
        assertEquals(51, opacity.getProgress());
        // The bar's maximum maps to 60, so it spans 20 to 60 with a maximum progress of 40.
        size.setProgress(size.getMax());
        opacity.setProgress(128);
        press(dialog, BUTTON_POSITIVE);
        assertEquals(60, api.getBubbleSize());
        assertEquals(128, api.getIconOpacity());
        assertEquals(60, bubble().size);
        assertEquals(128, bubble().opacity);
    }

    @Test
    public void onlyAnotherLanguageIsStoredRenewsProvidersAndRestarts() {
        api.setIsProviderEnabled("espn", true);
        FirebaseMessaging.getInstance().subscribeToTopic("espn");
        api.setUserLanguages(Collections.singletonList("en"));
        press(open(R.id.btnAppLanguage), BUTTON_POSITIVE);
        assertNull(ShadowToast.getLatestToast());
        assertTrue(api.getIsProviderEnabled("espn"));

        // With "fr" stored, approving the dialog's only row stores "en". It disables and
        // unsubscribes espn, and leaves CNN and NPR as the selected providers.
        api.setUserLanguages(Collections.singletonList("fr"));
        press(open(R.id.btnAppLanguage), BUTTON_POSITIVE); // "en", the only row
        assertEquals(Collections.singletonList("en"), api.getUserLanguages());
        assertFalse(api.getIsProviderEnabled("espn"));
        assertFalse(topics().contains("espn"));
        assertEquals(Arrays.asList("CNN", "NPR"), api.getSelectedProvidersNames());
        assertEquals(str(R.string.restart_application), ShadowToast.getTextOfLatestToast());
        // The process is killed only after a delay. It is still alive right after the toast and
        // dead once 500 ms of looper time has passed.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void testAlertLinksShareAndVersion() {
        // The test button must add an article whose title is the test title.
        click(R.id.btnTest);
        assertEquals(str(R.string.test_article_title), api.getAllArticles().get(0).title);

        click(R.id.promo_btn);
        assertEquals(Uri.parse("http://bit.ly/1msgfyC"), started().getData());
        click(R.id.btnRate);
        assertEquals(Uri.parse("market://details?id=com.newsflashapp.usnews"), started().getData());

        // Sharing starts a chooser whose wrapped ACTION_SEND intent carries the share message and
        // link text joined by one space.
        click(R.id.btnSms);
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(str(R.string.share_message) + " " + str(R.string.share_bitly),
                share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("US News Flash Version:  v3.0", text(R.id.version));
    }

    @Test
    public void withNoAppLinksAreIgnoredAndMailGoesThroughTheChooser() {
        // As on a device: the system chooser always resolves; an intent nothing handles throws.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName chooser = new ComponentName("android", "android.Chooser");
        pm.addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(chooser, filter);
        // With nothing to open them, the promo and rate clicks must start nothing and must not
        // crash.
        click(R.id.promo_btn);
        click(R.id.btnRate);
        assertNull(started());
        // Contact goes through the chooser. The wrapped mail intent carries an encoded subject and
        // a body with the Parse installation id and the app version.
        click(R.id.btnContact);
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String uri = mail.getDataString();
        assertTrue(uri, uri.startsWith("mailto:support@app.example?subject=US%20News%20Flash%20-%20Support&body="));
        assertTrue(uri, uri.contains("User%20id:%20" + ParseInstallation.getCurrentInstallation().getInstallationId()));
        assertTrue(uri, uri.endsWith("App%20version:%203.0"));
    }

    @Test
    public void upAndBackCloseSettingsAndOnlyAPauseShowsTheIntroBubble() {
        // Task root (Robolectric's default): the manifest names no parent, so up closes the screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
        assertNull(started());

        // Above the reader, with the intro bubble due: back closes and shows no bubble.
        api.setShouldDisplayIntroBubble(true);
        // This screen is marked as not the task root. Back followed by a pause closes it without
        // showing the bubble and keeps the intro flag set.
        ActivityController<Settings> above = Robolectric.buildActivity(Settings.class).setup();
        shadowOf(above.get()).setIsTaskRoot(false);
        above.get().onBackPressed();
        above.pause();
        assertTrue(above.get().isFinishing());
        assertNull(bubble());
        assertTrue(api.shouldDisplayIntroBubble());

        // Left any other way, the bubble is shown once with its intro text.
        Robolectric.buildActivity(Settings.class).setup().pause();
        assertEquals(str(R.string.bubble_intro), bubble().text);
        assertFalse(api.shouldDisplayIntroBubble());
    }
}
