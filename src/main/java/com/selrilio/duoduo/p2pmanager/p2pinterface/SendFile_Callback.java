/*
 * Steps of a send: BeforeSending once, then for each target OnSending progress and AfterSending or
 * AbortSending, and AfterAllSending only when no target failed.
 */
package com.selrilio.duoduo.p2pmanager.p2pinterface;

import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PNeighbor;

/**
 * Progress of a send. Called on the main thread.
 */
public interface SendFile_Callback {
	/**
	 * The receiver refused the offer, cancelled or dropped the transfer.
	 */
	int REASON_RECEIVER_CANCELLED = 13;

	void BeforeSending();

	/**
	 * info is a copy of the file being sent, its percent set.
	 */
	void OnSending(P2PFileInfo info, P2PNeighbor target);

	void AfterSending(P2PNeighbor target);

	void AfterAllSending();

	/**
	 * Not called for a target that the sending side cancelled itself.
	 */
	void AbortSending(int reason, P2PNeighbor target);
}
