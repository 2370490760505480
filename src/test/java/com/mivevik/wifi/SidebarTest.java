/*
 * Robolectric tests that check what the main screen's side menu and the screens behind it show and
 * start. Most tests start a registered main activity, tap a view and use open() to check the
 * started intent and build the next screen from it. Chained calls then walk from screen to screen,
 * as from settings to the device list. Network tests run small HTTP servers on the loopback
 * address. They put the update.url property and the hotspot state back in finally blocks, so later
 * tests do not inherit them.
 */
package com.mivevik.wifi;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevik.wifi.activity.AboutUsActivity;
import com.mivevik.wifi.activity.EquipmentActivity;
import com.mivevik.wifi.activity.FileBrowseActivity;
import com.mivevik.wifi.activity.FlowDisplayActivity;
import com.mivevik.wifi.activity.MainActivity;
import com.mivevik.wifi.activity.SettingActivity;
import com.mivevik.wifi.activity.ShareAppActivity;
import com.mivevik.wifi.activity.UserGuiderActivity;
import com.mivevik.wifi.model.EquipmentInfo;
import com.mivevik.wifi.utils.AppUtils;
import com.mivevik.wifi.view.SmileBar;
import com.selrilio.duoduo.p2pmanager.p2pcore.P2PManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;

import updateserver.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SidebarTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each one starts with a DhcpInfo set on the shadow Wi-Fi manager
     * rather than whatever the previous test left there.
     */
    @Before
    public void connectWifi() {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
    }

    /**
     * Taps the view and starts the activity that the tap opened.
     */
    private static <T extends android.app.Activity> T open(android.app.Activity from, int id, Class<T> type) {
        // The click has to come first: getNextStartedActivity only sees intents started after it,
        // and it returns null if the tap started nothing, so getComponent then throws a
        // NullPointerException.
        from.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built from the captured intent rather than a blank one, so the extras the
        // tap put on it reach the new activity, and the caller can keep tapping from the returned
        // screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        MainActivity main = AppStartTest.startRegistered("Ann", 2);
        // Set to true first, so the assertFalse after the click shows that opening the file
        // browser from the menu resets the flag.
        FileBrowseActivity.selectMode = true;
        open(main, R.id.action_menu_accepted_file, FileBrowseActivity.class);
        assertFalse(FileBrowseActivity.selectMode);
        open(main, R.id.action_menu_Share, ShareAppActivity.class);
        open(main, R.id.action_userguide, UserGuiderActivity.class);
        open(main, R.id.setting, SettingActivity.class);

        main.findViewById(R.id.action_feedback).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The feedback entry must start a SENDTO intent addressed through the app's own
        // feedback_email string, not an activity of the app.
        assertEquals("mailto:" + main.getString(R.string.feedback_email), mail.getData().toString());
    }

    private static void rate(SmileBar bar, int stars) {
        // Aims at the middle of the chosen fifth of the bar. With a width of 500 and 5 stars, x =
        // 500 * 4.5 / 5 = 450; with 3 stars, x = 250. A DOWN and an UP at the same x form one tap.
        float x = bar.getWidth() * (stars - 0.5f) / 5;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void ratingOfFiveOpensTheMarketAndLessAsksForFeedback() {
        MainActivity main = AppStartTest.startRegistered("Ann", 2);
        main.findViewById(R.id.action_menu_Comment).performClick();
        // The dialog only appears after the main looper runs what the click posted, so
        // getLatestAlertDialog would be null or stale without this idle.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        rate((SmileBar) dialog.findViewById(R.id.ratingBar), 5);
        assertEquals(main.getString(R.string.cleanit_about_rate_tips_love),
                ((TextView) dialog.findViewById(R.id.diglog_describe)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Five stars leads the positive button to the store page of the app's own package.
        assertEquals("market://details?id=com.mivevik.wifi", shadowOf(main).getNextStartedActivity().getData().toString());

        main.findViewById(R.id.action_menu_Comment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The same activity is reused, so the dialog is fetched again to get the new one and not
        // the dismissed one from the five-star round.
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        rate((SmileBar) dialog.findViewById(R.id.ratingBar), 3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Three stars sends the user to a mail intent instead of the store.
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void ratingPromptComesOnTheThirdReturnFromATransfer() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        AppUtils.saveName(app, "Ann");
        AppUtils.saveIcon(app, 2);
        // Cleared before setup, so the resume inside setup does not count as a return from a
        // transfer.
        MainActivity.ratingPending = false;
        main.setup();
        for (int transfer = 1; transfer <= 3; transfer++) {
            // Reset on each round, so a null from getLatestAlertDialog means no dialog appeared on
            // this resume, not one left from an earlier round.
            ShadowDialog.reset();
            MainActivity.ratingPending = true;
            main.pause().resume();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            // Rounds 1 and 2 must show no rating dialog and round 3 must show one. The flag is set
            // true before every resume, so the assertion after the loop shows that the third
            // resume clears it.
            assertEquals(transfer == 3, prompt != null && prompt.findViewById(R.id.ratingBar) != null);
        }
        assertFalse(MainActivity.ratingPending);
    }

    @Test
    public void aboutShowsTheVersionAndThePrivacyTerms() {
        MainActivity main = AppStartTest.startRegistered("Ann", 2);
        AboutUsActivity about = open(main, R.id.action_setting, AboutUsActivity.class);
        // Only the end of the text is checked, so any prefix the layout puts before "Version 1.0"
        // still passes.
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().endsWith("Version 1.0"));
        about.findViewById(R.id.about_privacy).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The privacy terms open in a dialog whose standard title view holds the
        // about_privacy_terms string.
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(about.getString(R.string.about_privacy_terms), title.getText().toString());
    }

    @Test
    public void devicesScreenListsThePeersSavedByTransfersInOrder() {
        // The saved order is kept on screen, so position 1 must be the second entry saved, Bob,
        // with his time.
        AppUtils.saveInfoAsJson(app, Arrays.asList(new EquipmentInfo(2, "Ann", "2026-12-01 10:00"),
                new EquipmentInfo(5, "Bob", "2026-12-02 11:00")));
        SettingActivity settings = open(AppStartTest.startRegistered("Cid", 1), R.id.setting, SettingActivity.class);
        EquipmentActivity devices = open(settings, R.id.setting_equipment, EquipmentActivity.class);
        RecyclerView list = devices.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        View last = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Bob", ((TextView) last.findViewById(R.id.item_equipment_name)).getText().toString());
        assertEquals("2026-12-02 11:00", ((TextView) last.findViewById(R.id.music_item_time)).getText().toString());
        // Bob was saved with icon 5, and the row must show icon_head06, the drawable that index
        // maps to.
        assertEquals(R.drawable.icon_head06, AppStartTest.iconOf((ImageView) last.findViewById(R.id.item_equipment_icon)));
    }

    @Test
    public void trafficScreenShowsTheBytesReceivedAndSent() throws Exception {
        // Files in two save folders give 2048 + 1024 = 3072 bytes received, which the screen must
        // show as "3.00KB". The 5 * 1024 = 5120 bytes of flow added below must show as "5.00KB"
        // sent.
        Files.write(new File(P2PManager.getSavePath(1), "a.jpg").toPath(), new byte[2048]);
        Files.write(new File(P2PManager.getSavePath(3), "b.mp4").toPath(), new byte[1024]);
        AppUtils.addFlow(app, 5 * 1024);
        SettingActivity settings = open(AppStartTest.startRegistered("Ann", 2), R.id.setting, SettingActivity.class);
        FlowDisplayActivity flow = open(settings, R.id.setting_flow, FlowDisplayActivity.class);
        assertEquals("3.00KB", ((TextView) flow.findViewById(R.id.activity_flow_accep)).getText().toString());
        assertEquals("5.00KB", ((TextView) flow.findViewById(R.id.activity_flow_send)).getText().toString());
    }

    @Test
    public void languageChoiceRestartsTheAppInThatLanguage() {
        SettingActivity settings = open(AppStartTest.startRegistered("Ann", 2), R.id.setting, SettingActivity.class);
        settings.findViewById(R.id.setting_language).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View chinese = ShadowDialog.getLatestDialog().findViewById(R.id.tvLanguageChinese);
        // Choosing the language must end the process with status 0. Host.exitStatusOf turns that
        // exit into a return value, so the test can go on.
        assertEquals(0, Host.exitStatusOf(chinese::performClick));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The restart is found as the next scheduled alarm; its PendingIntent holds the intent
        // that will bring the app back.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        // Starting the main screen from that saved intent must bring it up in Traditional Chinese
        // (zh_TW), which the locale and the first tab's text both check.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(new Locale("zh", "TW"), main.getResources().getConfiguration().locale);
        assertEquals("搜尋", main.getTabLayout().getTabAt(0).getText().toString());
    }

    private static void pressUpdate(MainActivity main) {
        main.findViewById(R.id.action_update).performClick();
    }

    @Test
    public void updateCheckAsksTheUpdateServer() throws Exception {
        // Port 0 lets the system pick a free port. The later servers bind the port this one got,
        // so update.url stays valid for the whole test.
        HttpServer newer = UpdateServer.start(0, 2);
        // Set before the first start, because that start already runs a check against this
        // address.
        System.setProperty("update.url", "http://127.0.0.1:" + newer.getAddress().getPort() + "/version");
        try {
            // The first start checks by itself, and finds the newer version.
            MainActivity main = AppStartTest.startRegistered("Ann", 2);
            Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_select_confirm) != null);
            // The confirm view of the update dialog must open the store page of the app's own
            // package.
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_select_confirm).performClick();
            assertEquals("market://details?id=com.mivevik.wifi", shadowOf(main).getNextStartedActivity().getData().toString());
            newer.stop(0);

            // A server started with 1 instead of 2 must make a check from the menu end in the
            // "already" toast instead of a dialog.
            HttpServer same = UpdateServer.start(newer.getAddress().getPort(), 1);
            pressUpdate(main);
            Host.waitUntil(() -> main.getString(R.string.already).equals(ShadowToast.getTextOfLatestToast()));
            same.stop(0);

            // A server that answers with nothing counts as no answer.
            HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), newer.getAddress().getPort()), 0);
            empty.createContext("/version", exchange -> {
                // A length of -1 tells HttpServer to send no body, so the app gets a 200 answer
                // that is empty.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            empty.start();
            pressUpdate(main);
            Host.waitUntil(() -> main.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
            // The dialog shown while checking must be closed again when the answer is empty.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            empty.stop(0);
            // Cleared, so the next wait sees a new no_network toast and not this one.
            ShadowToast.reset();

            // Nothing listens on the port now, so the connection is refused, and that too must end
            // in no_network.
            pressUpdate(main);
            Host.waitUntil(() -> main.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
            ShadowToast.reset();
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(null);
            pressUpdate(main);
            // With no active network, the toast is checked without waiting, so the app must show
            // it at once on the tap, before any request is made.
            assertEquals(main.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        } finally {
            // Cleared even when an assertion fails, so other tests do not send their update checks
            // to this port.
            System.clearProperty("update.url");
        }
    }

    private static HttpURLConnection get(String path, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:10000" + path).openConnection();
        // Asks for no keep-alive, so the JDK keeps no socket for reuse. The refusal check at the
        // end then needs a fresh connect.
        connection.setRequestProperty("Connection", "close");
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws Exception {
        // getInputStream throws for error statuses such as 404, so the 404 checks below read
        // getResponseCode instead of calling this.
        InputStream in = connection.getInputStream();
        byte[] body = in.readAllBytes();
        in.close();
        return body;
    }

    @Test
    public void shareAppShowsTheLinkAndServesThePackageWhileTheHotspotIsOn() throws Exception {
        MainActivity main = AppStartTest.startRegistered("Ann", 2);
        ShareAppActivity share = open(main, R.id.action_menu_Share, ShareAppActivity.class);
        // The share screen must show a fixed download link for as.apk and a scan image, even
        // before the hotspot is on.
        assertEquals("http://192.168.43.1:10000/as.apk",
                ((TextView) share.findViewById(R.id.activity_share_app_intent_receive_tv)).getText().toString());
        assertNotNull(((ImageView) share.findViewById(R.id.activity_share_app_scan_iv)).getDrawable());
        File apk = new File(Environment.getExternalStorageDirectory(), "as.apk");
        byte[] expected = Files.readAllBytes(apk.toPath());
        // One file sits beside the storage directory and one inside it without the apk name. The
        // server must refuse both, together with a missing apk.
        File outside = new File(Environment.getExternalStorageDirectory().getParentFile(), "x");
        Files.write(outside.toPath(), new byte[]{1});
        Files.write(new File(Environment.getExternalStorageDirectory(), "notes.txt").toPath(), new byte[]{1});

        // The broadcast before the requests is taken as the hotspot coming on, since the server
        // answers only between it and the broadcast in the finally block.
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        shadowOf(Looper.getMainLooper()).idle();
        try {
            assertArrayEquals(expected, body(get("/as.apk", null)));
            HttpURLConnection part = get("/as.apk", "bytes=10-19");
            assertEquals(206, part.getResponseCode());
            // A range of 10-19 includes both ends, so 10 bytes come back with status 206, which is
            // why copyOfRange stops at 20.
            assertEquals("bytes 10-19/" + expected.length, part.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(expected, 10, 20), body(part));
            // The path climbs out of the served directory toward the file written beside it, and
            // must get 404 like the other two.
            assertEquals(404, get("/../x", null).getResponseCode());
            assertEquals(404, get("/notes.txt", null).getResponseCode());
            assertEquals(404, get("/missing.apk", null).getResponseCode());
        } finally {
            // Sent even when an assertion fails, so the server is stopped and later tests find the
            // port free.
            app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 11));
            shadowOf(Looper.getMainLooper()).idle();
        }
        try {
            get("/as.apk", null).getResponseCode();
            fail("the server still answers with the hotspot off");
        } catch (ConnectException expectedRefusal) {
        }
    }

    @Test
    public void shareAppStartsTheHotspotOnceWifiGivesItsAddress() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo noAddress = ShadowWifiInfo.newInstance();
        // A WifiInfo without a MAC address stands for Wi-Fi that has not yet given its address.
        // Opening the share screen in that state must take no Wi-Fi lock.
        shadowOf(noAddress).setMacAddress(null);
        shadowOf(wifi).setConnectionInfo(noAddress);
        MainActivity main = AppStartTest.startRegistered("Ann", 2);
        open(main, R.id.action_menu_Share, ShareAppActivity.class);
        assertEquals(0, shadowOf(wifi).getActiveLockCount());

        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        // Once the connection info has an address, a Wi-Fi enabled broadcast must start the
        // hotspot.
        Host.deliver(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // The hotspot holds a Wi-Fi lock while it runs.
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
    }
}
