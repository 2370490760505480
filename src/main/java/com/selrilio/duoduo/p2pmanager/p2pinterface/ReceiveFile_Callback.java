/*
 * Steps of a receive, in order: QueryReceiving for the offer, BeforeReceiving once accepted,
 * OnReceiving per progress step, then AfterReceiving or AbortReceiving.
 */
package com.selrilio.duoduo.p2pmanager.p2pinterface;

import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PNeighbor;

/**
 * Progress of a receive. Called on the main thread.
 */
public interface ReceiveFile_Callback {
	/**
	 * The sender cancelled or left before every file was complete.
	 */
	int MODE_SENDER_CANCELLED = 14;

	/**
	 * An offer of files from a sender. Returning true accepts it, as P2PManager.ackReceive does.
	 */
	boolean QueryReceiving(P2PNeighbor from, P2PFileInfo[] files);

	void BeforeReceiving(P2PNeighbor from, P2PFileInfo[] files);

	/**
	 * fileInfo is a copy of the file being received, its percent set.
	 */
	void OnReceiving(P2PFileInfo fileInfo);

	void AfterReceiving();

	/**
	 * senderIp is the sender's address as text; not called when this side cancelled.
	 */
	void AbortReceiving(int mode, String senderIp);
}
