/*
 * Exercises P2PManager over the loopback interface. neighbor, melons, recorder and receiver build
 * the inputs and callbacks, and every callback appends a line to a list that the tests wait on and
 * compare. The first test runs two managers in one process so that each discovers the other. The
 * others pair a refusing receiver with a real sender, or play the sender by hand on a raw socket
 * to cut a transfer short. Each test stops the managers it started.
 */
package com.mivevik.wifi;

import android.content.Context;

import com.selrilio.duoduo.p2pmanager.p2pcore.P2PManager;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PNeighbor;
import com.selrilio.duoduo.p2pmanager.p2pentity.SocketTransInfo;
import com.selrilio.duoduo.p2pmanager.p2pinterface.Melon_Callback;
import com.selrilio.duoduo.p2pmanager.p2pinterface.ReceiveFile_Callback;
import com.selrilio.duoduo.p2pmanager.p2pinterface.SendFile_Callback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class P2PManagerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    static P2PNeighbor neighbor(String alias, String ip) {
        P2PNeighbor neighbor = new P2PNeighbor();
        neighbor.alias = alias;
        neighbor.ip = ip;
        return neighbor;
    }

    /**
     * Found lines carry both alias and IP and removed lines only the alias, so tests can check
     * where a neighbour was seen and which one left.
     */
    static Melon_Callback melons(final List<String> log) {
        return new Melon_Callback() {
            @Override
            public void Melon_Found(P2PNeighbor neighbor) {
                log.add("found " + neighbor.alias + " " + neighbor.ip);
            }

            @Override
            public void Melon_Removed(P2PNeighbor neighbor) {
                log.add("removed " + neighbor.alias);
            }
        };
    }

    /**
     * OnSending progress is not logged, so the list holds only the start, each finish, the overall
     * end, and aborts with their reason and target IP.
     */
    static SendFile_Callback recorder(final List<String> log) {
        return new SendFile_Callback() {
            public void BeforeSending() {
                log.add("before");
            }

            public void OnSending(P2PFileInfo info, P2PNeighbor target) {
            }

            public void AfterSending(P2PNeighbor target) {
                log.add("sent");
            }

            public void AfterAllSending() {
                log.add("all sent");
            }

            public void AbortSending(int reason, P2PNeighbor target) {
                log.add("abort " + reason + " " + target.ip);
            }
        };
    }

    static ReceiveFile_Callback receiver(final List<String> log, final boolean accept) {
        return new ReceiveFile_Callback() {
            // The offer is logged before the accept flag answers it, so a test sees every offer
            // whichever way it is answered.
            public boolean QueryReceiving(P2PNeighbor from, P2PFileInfo[] files) {
                log.add("offer from " + from.alias + ": " + Arrays.toString(files));
                return accept;
            }

            public void BeforeReceiving(P2PNeighbor from, P2PFileInfo[] files) {
            }

            public void OnReceiving(P2PFileInfo fileInfo) {
                // Only the 100 percent report is logged, giving one line per finished file however
                // many progress reports arrive.
                if (fileInfo.percent == 100) {
                    log.add("complete " + fileInfo.name);
                }
            }

            public void AfterReceiving() {
                log.add("received");
            }

            public void AbortReceiving(int mode, String senderIp) {
                log.add("abort " + mode + " " + senderIp);
            }
        };
    }

    @Test
    public void neighboursFindEachOtherOnceButNotThemselvesAndSeeALeaver() throws Exception {
        List<String> annSees = new ArrayList<>();
        List<String> bobSees = new ArrayList<>();
        P2PManager ann = new P2PManager(app);
        P2PManager bob = new P2PManager(app);
        ann.start(neighbor("Ann2", null), melons(annSees));
        bob.start(neighbor("Bob5", null), melons(bobSees));
        Host.waitUntil(() -> annSees.size() == 1 && bobSees.size() == 1);
        // Both managers run on this host, so each sees the other at 127.0.0.1. After the first
        // sightings the test waits 2.5 seconds more and then asserts that each list still has
        // exactly one line, which would fail if a repeated announcement were reported again or a
        // manager reported itself.
        Thread.sleep(2500);
        Host.waitUntil(() -> true);
        assertEquals(Arrays.asList("found Bob5 127.0.0.1"), annSees);
        assertEquals(Arrays.asList("found Ann2 127.0.0.1"), bobSees);

        bob.stop();
        // Stopping bob must make ann log a second line, the removal of Bob5.
        Host.waitUntil(() -> annSees.size() == 2);
        assertEquals("removed Bob5", annSees.get(1));
        ann.stop();
    }

    @Test
    public void refusedOfferAbortsTheSendWithReason13() throws Exception {
        List<String> sender = new ArrayList<>();
        List<String> receiving = new ArrayList<>();
        P2PManager receiver = new P2PManager(app);
        receiver.receiveFile(receiver(receiving, false));
        P2PFileInfo[] files = {TransferTest.infoOf(TransferTest.makeFile("refused.bin", 5000))};
        // The sender is a fresh manager never started with a neighbour of its own, and the
        // expected offer line below shows an empty alias for it.
        new P2PManager(app).sendFile(new P2PNeighbor[]{neighbor("Ann2", "127.0.0.1")}, files, recorder(sender));
        Host.waitUntil(() -> receiving.size() == 1);
        assertEquals("offer from : [refused.bin:5000:4]", receiving.get(0));
        receiver.cancelReceive();

        // The refusal reaches the sender as abort reason 13 for the receiver's IP. The receiver
        // logs nothing more, the sender never reports all sent, and no file appears in the save
        // folder.
        Host.waitUntil(() -> sender.contains("abort 13 127.0.0.1"));
        assertEquals(1, receiving.size());
        assertFalse(sender.contains("all sent"));
        assertFalse(new File(P2PManager.getSavePath(4), "refused.bin").exists());
        receiver.stop();
    }

    @Test
    public void senderLeavingMidwayAbortsTheReceiveWithMode14AndKeepsNoPartialFile() throws Exception {
        List<String> receiving = new ArrayList<>();
        P2PManager receiver = new P2PManager(app);
        receiver.receiveFile(receiver(receiving, true));
        // The test plays the sender itself: it writes its alias, a file count of one and the file
        // description, using DataOutputStream's length-prefixed UTF and int encodings.
        Socket socket = new Socket("127.0.0.1", P2PManager.TRANSFER_PORT);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.writeUTF("Bob5");
        out.writeInt(1);
        out.writeUTF("half.bin:1000:4");
        out.flush();
        Host.waitUntil(() -> receiving.size() == 1);
        assertEquals("ACCEPT", new DataInputStream(socket.getInputStream()).readUTF());
        // The header promises 1000 bytes, but only 400 follow before the socket closes, so the
        // receiver meets the end of the stream partway through the file.
        SocketTransInfo header = new SocketTransInfo(0);
        header.Length = 1000;
        out.writeUTF(header.toString());
        out.write(new byte[400]);
        out.flush();
        socket.close();

        Host.waitUntil(() -> receiving.size() == 2);
        // That early end is reported as mode 14 with the sender's IP, and the partly written
        // half.bin is not kept in the save folder.
        assertEquals("abort 14 127.0.0.1", receiving.get(1));
        assertFalse(new File(P2PManager.getSavePath(4), "half.bin").exists());
        receiver.stop();
    }
}
