/*
 * Runs discovery and file transfer, each on background threads. start binds the UDP socket and
 * launches a listener and a once-a-second announcer that share discoverSocket and the neighbors
 * map; stop sends BYE and closes the socket, which ends both loops. sendFile handles targets one
 * TCP connection at a time, while receiveFile accepts one connection at a time and holds each
 * offer until ackReceive or cancelReceive records a decision under decisionLock. Every result
 * reaches its callback through mainHandler.
 */
package com.selrilio.duoduo.p2pmanager.p2pcore;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PNeighbor;
import com.selrilio.duoduo.p2pmanager.p2pentity.SocketTransInfo;
import com.selrilio.duoduo.p2pmanager.p2pinterface.Melon_Callback;
import com.selrilio.duoduo.p2pmanager.p2pinterface.ReceiveFile_Callback;
import com.selrilio.duoduo.p2pmanager.p2pinterface.SendFile_Callback;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the other devices on the local network and moves files between them.
 * <p>
 * Discovery: every second each manager broadcasts a UDP "HELLO" with its alias on DISCOVER_PORT,
 * and "BYE" when it stops. A neighbour's ip is the packet's source; a manager knows its own
 * packets by its instance id. The broadcast address is the system property p2p.broadcast.
 * <p>
 * Transfer over TCP to the receiver's TRANSFER_PORT: the sender writes its alias and the files as
 * P2PFileInfo.toString(); the receiver answers ACCEPT or REFUSE; then each file follows as a
 * SocketTransInfo line and its bytes, and the receiver answers DONE once all are written.
 * <p>
 * Every callback runs on the main thread.
 */
public class P2PManager {
	public static final int DISCOVER_PORT = 37371;
	public static final int TRANSFER_PORT = 37372;
	/**
	 * Indexed by file type in getSavePath; a type outside 0..4 falls back to the last folder.
	 */
	private static final String[] SAVE_FOLDERS = {"apk", "picture", "music", "video", "file"};
	private static final String TAG = "P2PManager";

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String instanceId = UUID.randomUUID().toString();
	/**
	 * Keyed by the sender's instance id; a repeated HELLO from a known id is ignored, so alias and
	 * ip stay as first seen.
	 */
	private final Map<String, P2PNeighbor> neighbors = new ConcurrentHashMap<>();
	/**
	 * The socket of each send under way, so cancelSend can close it from another thread; sendTo
	 * removes the entry when it ends, and an entry already gone at an error tells sendTo the
	 * cancel was local.
	 */
	private final Map<P2PNeighbor, Socket> sendSockets = new ConcurrentHashMap<>();

	private P2PNeighbor me;
	private Melon_Callback melonCallback;
	private volatile boolean running;
	private DatagramSocket discoverSocket;
	private ServerSocket receiveServer;

	private final Object decisionLock = new Object();
	/**
	 * null while an offer waits; set once by decide and read by the receive thread, both under
	 * decisionLock.
	 */
	private Boolean decision;
	/**
	 * The connection being received, closed by cancelReceive to break a blocked read or write.
	 */
	private Socket receiveSocket;
	/**
	 * Set by cancelReceive so the failure its close causes is not reported as the sender
	 * cancelling.
	 */
	private volatile boolean receiveCancelled;

	public P2PManager(Context context) {
	}

	/**
	 * Folder under external storage AllShare/ for received files of the type, created when missing.
	 */
	public static String getSavePath(int type) {
		// For example type 7 or -1 is stored under "file".
		String folder = SAVE_FOLDERS[type >= 0 && type < SAVE_FOLDERS.length ? type : SAVE_FOLDERS.length - 1];
		File dir = new File(Environment.getExternalStorageDirectory(), "AllShare" + File.separator + folder);
		// The result is not checked; mkdirs also returns false when the folder already exists.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	private void post(Runnable runnable) {
		mainHandler.post(runnable);
	}

	private static void background(String name, Runnable runnable) {
		new Thread(runnable, name).start();
	}

	/**
	 * Announces me on the local network and reports the neighbours found to the callback.
	 */
	public void start(P2PNeighbor me, Melon_Callback callback) {
		this.me = me;
		this.melonCallback = callback;
		try {
			// Created unbound so address reuse is set before bind, letting another socket share
			// DISCOVER_PORT.
			discoverSocket = new DatagramSocket(null);
			discoverSocket.setReuseAddress(true);
			discoverSocket.setBroadcast(true);
			discoverSocket.bind(new InetSocketAddress(DISCOVER_PORT));
		} catch (IOException e) {
			Log.e(TAG, "discovery not started", e);
			// running stays false, so no thread starts and stop only closes receiveServer.
			return;
		}
		// Set before the threads start, since both loops exit as soon as they read false.
		running = true;
		background("P2P-listen", new Runnable() {
			@Override
			public void run() {
				listen();
			}
		});
		background("P2P-announce", new Runnable() {
			@Override
			public void run() {
				while (running) {
					announce("HELLO");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
	}

	private void announce(String command) {
		// Four newline-separated fields: command, instance id, alias, icon. listen drops any
		// packet that does not split into exactly four, as one whose alias holds a newline.
		String text = command + "\n" + instanceId + "\n" + me.alias + "\n" + me.icon;
		try {
			byte[] data = text.getBytes("UTF-8");
			// Resolved on every send, so a changed property applies to the next announcement.
			InetAddress address = InetAddress.getByName(System.getProperty("p2p.broadcast", "255.255.255.255"));
			discoverSocket.send(new DatagramPacket(data, data.length, address, DISCOVER_PORT));
		} catch (IOException e) {
			Log.w(TAG, "announce failed: " + e);
		}
	}

	private void listen() {
		// One buffer for every packet; a datagram over 1024 bytes is truncated, and getLength
		// limits each decode to this packet's bytes.
		byte[] buffer = new byte[1024];
		while (running) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				discoverSocket.receive(packet);
				// The -1 limit keeps trailing empty fields, so an empty icon still counts as the
				// fourth part.
				String[] parts = new String(packet.getData(), 0, packet.getLength(), "UTF-8").split("\n", -1);
				if (parts.length == 4 && !instanceId.equals(parts[1])) {
					onAnnouncement(parts, packet.getAddress());
				}
			} catch (IOException e) {
				// After stop closes the socket, receive throws with running already false, so the
				// error goes unlogged and the loop ends.
				if (running) {
					Log.w(TAG, "discovery read failed: " + e);
				}
			}
		}
	}

	private void onAnnouncement(String[] parts, InetAddress from) {
		final P2PNeighbor neighbor;
		// Only a HELLO from an unknown id adds a neighbour and fires Melon_Found; further HELLOs
		// from that id change nothing.
		if ("HELLO".equals(parts[0]) && !neighbors.containsKey(parts[1])) {
			neighbor = new P2PNeighbor();
			neighbor.alias = parts[2];
			neighbor.inetAddress = from;
			neighbor.ip = from.getHostAddress();
			try {
				neighbor.icon = Integer.parseInt(parts[3]);
			} catch (NumberFormatException e) {
				neighbor.icon = 0;
			}
			neighbors.put(parts[1], neighbor);
			post(new Runnable() {
				@Override
				public void run() {
					melonCallback.Melon_Found(neighbor);
				}
			});
		} else if ("BYE".equals(parts[0]) && (neighbor = neighbors.remove(parts[1])) != null) {
			post(new Runnable() {
				@Override
				public void run() {
					melonCallback.Melon_Removed(neighbor);
				}
			});
		}
	}

	/**
	 * Says goodbye to the neighbours and stops discovery and receiving.
	 */
	public void stop() {
		if (running) {
			// Cleared first so both loops treat the errors of the close as shutdown; BYE goes out
			// before the close because announce needs the open socket.
			running = false;
			announce("BYE");
			discoverSocket.close();
		}
		// Closed even when discovery never started; closing it ends the accept loop of
		// receiveFile.
		closeQuietly(receiveServer);
	}

	/**
	 * Sends all files to each target in turn, on a background thread.
	 */
	public void sendFile(final P2PNeighbor[] targets, final P2PFileInfo[] files, final SendFile_Callback callback) {
		background("P2P-send", new Runnable() {
			@Override
			public void run() {
				// Every callback is posted, so the main thread sees them in the order this thread
				// posts them.
				post(new Runnable() {
					@Override
					public void run() {
						callback.BeforeSending();
					}
				});
				boolean allSent = true;
				for (P2PNeighbor target : targets) {
					// &= rather than && so one failed target does not skip the rest;
					// AfterAllSending fires only when every target succeeded.
					allSent &= sendTo(target, files, callback);
				}
				if (allSent) {
					post(new Runnable() {
						@Override
						public void run() {
							callback.AfterAllSending();
						}
					});
				}
			}
		});
	}

	private boolean sendTo(final P2PNeighbor target, P2PFileInfo[] files, final SendFile_Callback callback) {
		Socket socket = new Socket();
		// Registered before connect, so cancelSend can also abort a connection still being opened.
		sendSockets.put(target, socket);
		try {
			socket.connect(new InetSocketAddress(target.ip, TRANSFER_PORT), 5000);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The offer, alias, file count and one line per file, is flushed at once so the
			// receiver can read it whole before asking its user.
			out.writeUTF(me == null || me.alias == null ? "" : me.alias);
			out.writeInt(files.length);
			for (P2PFileInfo file : files) {
				out.writeUTF(file.toString());
			}
			out.flush();
			// Blocks until the other side decides; a REFUSE, like a dropped connection, ends in
			// AbortSending.
			if (!"ACCEPT".equals(in.readUTF())) {
				throw new IOException("offer refused");
			}
			for (int i = 0; i < files.length; i++) {
				SocketTransInfo transInfo = new SocketTransInfo(i);
				// The header gives the index and byte count, telling the receiver which entry the
				// bytes belong to and where they end.
				transInfo.Length = files[i].size;
				out.writeUTF(transInfo.toString());
				final P2PFileInfo progress = files[i].duplicate();
				InputStream fileIn = new FileInputStream(files[i].path);
				try {
					copy(fileIn, out, files[i].size, progress, new Runnable() {
						@Override
						public void run() {
							// A new duplicate() per report, so each posted callback carries the
							// percent of its own moment rather than the live progress object.
							final P2PFileInfo report = progress.duplicate();
							post(new Runnable() {
								@Override
								public void run() {
									callback.OnSending(report, target);
								}
							});
						}
					});
				} finally {
					fileIn.close();
				}
			}
			out.flush();
			// Waiting for DONE makes success mean the receiver wrote every file, not only that the
			// bytes left this side.
			if (!"DONE".equals(in.readUTF())) {
				throw new IOException("transfer not confirmed");
			}
			post(new Runnable() {
				@Override
				public void run() {
					callback.AfterSending(target);
				}
			});
			return true;
		} catch (IOException e) {
			Log.w(TAG, "send to " + target.ip + " stopped: " + e);
			// No entry means cancelSend removed it, so a local cancel reports nothing; any other
			// failure is reported as the receiver cancelling.
			if (sendSockets.containsKey(target)) {
				post(new Runnable() {
					@Override
					public void run() {
						callback.AbortSending(SendFile_Callback.REASON_RECEIVER_CANCELLED, target);
					}
				});
			}
			return false;
		} finally {
			// Done on every path, so a later cancelSend for this target finds nothing to close.
			sendSockets.remove(target);
			closeQuietly(socket);
		}
	}

	/**
	 * Copies length bytes, updating progress.percent and running report whenever it grows.
	 */
	private static void copy(InputStream in, OutputStream out, long length, P2PFileInfo progress, Runnable report)
			throws IOException {
		byte[] buffer = new byte[64 * 1024];
		long done = 0;
		// A first 0% report lets the UI show the file before any bytes move.
		progress.setPercent(0);
		report.run();
		while (done < length) {
			// Never reads beyond length, because on the receiving side the same stream carries the
			// next file's header right after these bytes.
			int read = in.read(buffer, 0, (int) Math.min(buffer.length, length - done));
			if (read < 0) {
				throw new IOException("stream ended after " + done + " of " + length + " bytes");
			}
			out.write(buffer, 0, read);
			done += read;
			// Reports only when the whole percent rises: for a 1,000,000-byte file, 15,000 bytes
			// done gives 1, and at most 101 reports are made in all.
			int percent = (int) (done * 100 / length);
			if (percent > progress.percent) {
				progress.setPercent(percent);
				report.run();
			}
		}
		// An empty file skips the loop and so gets its 100% here, without ever dividing by zero.
		if (length == 0) {
			progress.setPercent(100);
			report.run();
		}
	}

	/**
	 * Stops sending to the target; it sees the sender leave.
	 */
	public void cancelSend(P2PNeighbor target) {
		// Removing the entry first stops sendTo from reporting an abort; the close makes its
		// blocked I/O throw.
		closeQuietly(sendSockets.remove(target));
	}

	/**
	 * Waits for offers on a background thread and reports each to the callback.
	 */
	public void receiveFile(final ReceiveFile_Callback callback) {
		try {
			// Unbound first so address reuse applies before bind, allowing a quick rebind after an
			// earlier server closed.
			receiveServer = new ServerSocket();
			receiveServer.setReuseAddress(true);
			receiveServer.bind(new InetSocketAddress(TRANSFER_PORT));
		} catch (IOException e) {
			Log.e(TAG, "receiving not started", e);
			return;
		}
		// The loop keeps its own reference, so a later receiveFile that replaces receiveServer
		// does not change which server it checks.
		final ServerSocket server = receiveServer;
		background("P2P-receive", new Runnable() {
			@Override
			public void run() {
				while (!server.isClosed()) {
					try {
						// One connection at a time: the next accept waits until receive returns.
						// After stop closes the server, accept throws and isClosed ends the loop.
						receive(server.accept(), callback);
					} catch (IOException e) {
						Log.i(TAG, "receiving ended: " + e);
					}
				}
			}
		});
	}

	private void receive(Socket socket, final ReceiveFile_Callback callback) {
		final String senderIp = socket.getInetAddress().getHostAddress();
		File current = null;
		// Shared with cancelReceive, which may close it from the main thread.
		receiveSocket = socket;
		// Reset per connection so a cancel of an earlier transfer does not hide this one's
		// failure.
		receiveCancelled = false;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			final P2PNeighbor from = new P2PNeighbor();
			from.alias = in.readUTF();
			from.inetAddress = socket.getInetAddress();
			from.ip = senderIp;
			final P2PFileInfo[] files = new P2PFileInfo[in.readInt()];
			for (int i = 0; i < files.length; i++) {
				files[i] = new P2PFileInfo(in.readUTF());
			}
			// Cleared before the query is posted so an earlier decision cannot answer this offer.
			synchronized (decisionLock) {
				decision = null;
			}
			post(new Runnable() {
				@Override
				public void run() {
					// A true return accepts at once; false leaves the offer waiting for ackReceive
					// or cancelReceive.
					if (callback.QueryReceiving(from, files)) {
						ackReceive();
					}
				}
			});
			boolean accepted;
			synchronized (decisionLock) {
				// Waits with no timeout until decide sets a value; the loop also covers spurious
				// wakeups.
				while (decision == null) {
					decisionLock.wait();
				}
				accepted = decision;
			}
			out.writeUTF(accepted ? "ACCEPT" : "REFUSE");
			if (!accepted) {
				return;
			}
			post(new Runnable() {
				@Override
				public void run() {
					callback.BeforeReceiving(from, files);
				}
			});
			// Reads exactly files.length headers; the index in each picks the entry, so the bytes
			// go to that entry's path and its percent is set on it.
			for (int i = 0; i < files.length; i++) {
				SocketTransInfo transInfo = new SocketTransInfo(in.readUTF());
				final P2PFileInfo file = files[transInfo.P2PFile_Idx];
				current = new File(file.path);
				// Parent folders are created as needed; an existing file at the path is
				// overwritten.
				current.getParentFile().mkdirs();
				OutputStream fileOut = new FileOutputStream(current);
				try {
					copy(in, fileOut, transInfo.Length, file, new Runnable() {
						@Override
						public void run() {
							final P2PFileInfo report = file.duplicate();
							post(new Runnable() {
								@Override
								public void run() {
									callback.OnReceiving(report);
								}
							});
						}
					});
				} finally {
					fileOut.close();
				}
				// Cleared once a file is complete, so a failure deletes only a partly written
				// file.
				current = null;
			}
			// Sent only after every file is closed, which is what the sender waits for.
			out.writeUTF("DONE");
			post(new Runnable() {
				@Override
				public void run() {
					callback.AfterReceiving();
				}
			});
		} catch (IOException | InterruptedException e) {
			Log.w(TAG, "receive from " + senderIp + " stopped: " + e);
			if (current != null) {
				current.delete();
			}
			// A local cancel is not reported back as the sender cancelling.
			if (!receiveCancelled) {
				post(new Runnable() {
					@Override
					public void run() {
						callback.AbortReceiving(ReceiveFile_Callback.MODE_SENDER_CANCELLED, senderIp);
					}
				});
			}
		} finally {
			// Cleared before the close so a later cancelReceive finds no socket.
			receiveSocket = null;
			closeQuietly(socket);
		}
	}

	private void decide(boolean accept) {
		synchronized (decisionLock) {
			// The first decision wins; a later ack or cancel for the same offer is ignored until
			// receive resets it to null.
			if (decision == null) {
				decision = accept;
				decisionLock.notifyAll();
			}
		}
	}

	/**
	 * Accepts the offer that QueryReceiving reported.
	 */
	public void ackReceive() {
		decide(true);
	}

	/**
	 * Refuses the pending offer, or stops the transfer under way; the sender sees the receiver
	 * cancel.
	 */
	public void cancelReceive() {
		// The flag comes first so the failure caused by the close is seen as local; decide wakes a
		// receive still waiting on the offer, and the close breaks one already transferring.
		receiveCancelled = true;
		decide(false);
		closeQuietly(receiveSocket);
	}

	/**
	 * Null is allowed, for sockets that may never have been set.
	 */
	private static void closeQuietly(java.io.Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "close failed: " + e);
		}
	}
}
