/*
 * Robolectric tests that run a sender and a receiver screen in the same process and check the
 * files, traffic count and peer list a transfer leaves behind. They also cover a refused network,
 * switching Wi-Fi back off, and the per-file menus on both sides. The phones share the app's saved
 * name and icon and the static SelectedFileList and InfoList. The order of saves and setups
 * therefore decides which user each screen shows. Every test starts with both lists emptied.
 */
package com.mivevik.wifi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.mivevik.wifi.activity.AcceptActivity;
import com.mivevik.wifi.activity.MainActivity;
import com.mivevik.wifi.activity.SendActivity;
import com.mivevik.wifi.adapter.FileTransferAdapter2;
import com.mivevik.wifi.model.EquipmentInfo;
import com.mivevik.wifi.model.InfoList;
import com.mivevik.wifi.transfer.SelectedFileList;
import com.mivevik.wifi.utils.AppUtils;
import com.selrilio.duoduo.p2pmanager.p2pcore.P2PManager;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PNeighbor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Rule
    public final TestRule threadDeaths = Host.threadDeathFailsTheTest();

    @Before
    public void emptyTheSharedLists() {
        // Both lists are static, so entries left by one test would otherwise reach the next one in
        // the same process.
        SelectedFileList.selectedFiles.clear();
        InfoList.lists.clear();
    }

    static File makeFile(String name, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Seeding with the size makes the content the same on every run and different for each
        // size. For example, first.bin is always the same 3000 bytes.
        new Random(size).nextBytes(data);
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    static P2PFileInfo infoOf(File file) {
        P2PFileInfo info = new P2PFileInfo();
        info.name = file.getName();
        // Received files are looked for under P2PManager.getSavePath(4), the folder that matches
        // this type.
        info.type = 4;
        info.size = file.length();
        info.path = file.getAbsolutePath();
        return info;
    }

    private static boolean shown(android.app.Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the first of the five peer slots that is visible, or null while none is, so it can
     * serve as a wait condition.
     */
    private View visiblePeerSlot(SendActivity send) {
        for (int id : new int[]{R.id.include_random_1, R.id.include_random_2, R.id.include_random_3,
                R.id.include_random_4, R.id.include_random_5}) {
            if (shown(send, id)) {
                return send.findViewById(id);
            }
        }
        return null;
    }

    /**
     * The sending phone: another user, Wi-Fi on, the receiver's hotspot in range.
     */
    private WifiManager sendingPhoneNearReceiver() {
        AppUtils.saveName(app, "Bob");
        AppUtils.saveIcon(app, 5);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // A single scan result stands for the receiver's hotspot.
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("SHARE_Ann_422", "00:11:22:33:44:55", "", -40, 2412)));
        return wifi;
    }

    @Test
    public void senderFindsReceiverAndSendsEverySelectedFile() throws Exception {
        // In this one process both phones share SelectedFileList, and the receiver reorders it.
        // Files this small leave the sender in one flush, after all its progress reports.
        File first = makeFile("first.bin", 3000);
        File second = makeFile("second.bin", 2000);

        // The receiver is set up while the saved user is Ann. sendingPhoneNearReceiver then saves
        // Bob, so the sender built after it runs as the other user.
        AppUtils.saveName(app, "Ann");
        AppUtils.saveIcon(app, 2);
        ActivityController<AcceptActivity> receiving = Robolectric.buildActivity(AcceptActivity.class).setup();
        AcceptActivity accept = receiving.get();

        SelectedFileList.selectedFiles.add(infoOf(first));
        SelectedFileList.selectedFiles.add(infoOf(second));
        WifiManager wifi = sendingPhoneNearReceiver();
        ActivityController<SendActivity> sending = Robolectric.buildActivity(SendActivity.class).setup();
        SendActivity send = sending.get();

        // Joining the hotspot: the phone reports Wi-Fi enabled and an address on it.
        Host.waitUntil(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
        Thread.sleep(200);
        WifiInfo joined = ShadowWifiInfo.newInstance();
        // Giving the sender the loopback address lets it reach the receiver screen in this same
        // process.
        shadowOf(joined).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(joined);
        Host.deliver(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        // Runs what the broadcast posted on the main thread, for up to 500 ms.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);

        Host.waitUntil(() -> visiblePeerSlot(send) != null);
        visiblePeerSlot(send).performClick();
        Host.waitUntil(() -> shown(send, R.id.activity_accept_send_bottom_ll)
                && shown(accept, R.id.activity_accept_accept_bottom_ll));

        // Only the sent bytes are counted: 3000 + 2000 = 5000.
        assertEquals(first.length() + second.length(), AppUtils.getFlow(app));
        for (File sent : new File[]{first, second}) {
            File received = new File(P2PManager.getSavePath(4), sent.getName());
            assertArrayEquals(Files.readAllBytes(sent.toPath()), Files.readAllBytes(received.toPath()));
        }
        List<EquipmentInfo> peers = AppUtils.loadInfoFromJson(app);
        // Both sides must now be in the saved peer list with their icons, Ann with 2 and Bob with
        // 5.
        assertTrue(peers.contains(new EquipmentInfo(2, "Ann", "")));
        assertTrue(peers.contains(new EquipmentInfo(5, "Bob", "")));

        // Cleared first, so the assertion after cancel shows it was the receiver's return to the
        // main screen that set the flag.
        MainActivity.ratingPending = false;
        send.findViewById(R.id.activity_accept_Continue).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SelectedFileList.selectedFiles.isEmpty());
        accept.findViewById(R.id.activity_accept_cancel).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(accept).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MainActivity.ratingPending && accept.isFinishing());
        sending.destroy();
        // Wi-Fi was already on before the send screen opened, so closing it must leave Wi-Fi on;
        // compare the test where it was off.
        assertTrue(wifi.isWifiEnabled());
        receiving.destroy();
    }

    /**
     * A phone that refuses to add the receiver's network.
     */
    @Implements(WifiManager.class)
    public static class RefusingWifiManager extends ShadowWifiManager {
        @Implementation
        protected int addNetwork(WifiConfiguration config) {
            // -1 is the value WifiManager.addNetwork returns on failure, so every attempt to join
            // fails in tests that use this shadow.
            return -1;
        }
    }

    @Test
    @Config(shadows = RefusingWifiManager.class)
    public void refusedNetworkShowsNotFoundAndTheSearchButtonAgain() throws Exception {
        sendingPhoneNearReceiver();
        SendActivity send = Robolectric.buildActivity(SendActivity.class).setup().get();
        String notFound = send.getString(R.string.not_found);
        Host.waitUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the not_found toast appears and the search button is shown again.
        assertTrue(shown(send, R.id.activity_file_fab));

        // The button searches again, and the network is refused again.
        ShadowToast.reset();
        send.findViewById(R.id.activity_file_fab).performClick();
        // Tapping the button hides it while the search runs; the scan broadcast below then drives
        // the next attempt.
        assertFalse(shown(send, R.id.activity_file_fab));
        Host.deliver(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        Host.waitUntil(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(send, R.id.activity_file_fab));
    }

    @Test
    public void sendScreenSwitchesWifiOnAndOffAgainWhenItWasOff() {
        WifiManager wifi = sendingPhoneNearReceiver();
        wifi.setWifiEnabled(false);
        ActivityController<SendActivity> sending = Robolectric.buildActivity(SendActivity.class).setup();
        assertTrue(wifi.isWifiEnabled());
        sending.destroy();
        // Wi-Fi was off when the screen opened, so destroying the screen must switch it off again.
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void moreButtonOfAReusedSendRowShowsThePathOfTheFileItNowShows() {
        sendingPhoneNearReceiver();
        SendActivity send = Robolectric.buildActivity(SendActivity.class).setup().get();
        for (int i = 0; i < 12; i++) {
            P2PFileInfo file = new P2PFileInfo();
            file.name = "file" + i;
            file.path = "/sdcard/file" + i;
            file.percent = 100;
            SelectedFileList.selectedFiles.add(file);
        }
        // As a list reuses the first row for the tenth when scrolling down.
        FileTransferAdapter2 adapter = new FileTransferAdapter2(send);
        adapter.setOnMoreClickListener(send);
        View row = adapter.getView(0, null, null);
        // Row 0's view now shows position 9, so the menu must use the file the row shows now. Item
        // 1 of the menu is the one that shows the path.
        adapter.getView(9, row, null).findViewById(R.id.file_trans_threepoints).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Path: /sdcard/file9", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void receivedFileMenuOpensDeletesAndShowsThePath() throws Exception {
        AppUtils.saveName(app, "Ann");
        AppUtils.saveIcon(app, 2);
        ActivityController<AcceptActivity> receiving = Robolectric.buildActivity(AcceptActivity.class).setup();
        AcceptActivity accept = receiving.get();
        P2PFileInfo[] files = {infoOf(makeFile("a.bin", 1000)), infoOf(makeFile("b.bin", 2000)),
                infoOf(makeFile("photo.jpg", 4000))};
        new P2PManager(app).sendFile(new P2PNeighbor[]{P2PManagerTest.neighbor("Bob5", "127.0.0.1")}, files,
                P2PManagerTest.recorder(new ArrayList<String>()));
        Host.waitUntil(() -> shown(accept, R.id.activity_accept_accept_bottom_ll));
        File received = new File(P2PManager.getSavePath(4), "photo.jpg");
        ListView list = accept.findViewById(R.id.activity_accept_send);
        // The file received last comes first.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((P2PFileInfo) list.getAdapter().getItem(i)).name);
        }
        // Sent in the order a, b, photo, the list must read photo.jpg, b.bin, a.bin.
        assertEquals(Arrays.asList("photo.jpg", "b.bin", "a.bin"), names);

        // Creates the list's child views, which getChildAt needs since a ListView in a test has no
        // layout pass.
        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.file_trans_threepoints).performClick();
        // Item 0 of the menu opens the file with ACTION_VIEW and the image/jpeg type that matches
        // the .jpg name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent open = shadowOf(accept).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(received.getPath(), open.getData().getPath());
        assertEquals("image/jpeg", open.getType());

        list.getChildAt(0).findViewById(R.id.file_trans_threepoints).performClick();
        // Item 2 shows the path of the received file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog path = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Path: " + received.getPath(),
                shadowOf(path).getMessage().toString());

        list.getChildAt(0).findViewById(R.id.file_trans_threepoints).performClick();
        // Item 1 deletes the file. It comes last so that opening the file and showing its path
        // still had a file to act on, and the list then drops to 2 entries.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertFalse(received.exists());
        assertEquals(2, list.getAdapter().getCount());
        receiving.destroy();
    }
}
