/*
 * Callback for neighbours seen by discovery: Melon_Found once per new instance id on its HELLO,
 * Melon_Removed on its BYE.
 */
package com.selrilio.duoduo.p2pmanager.p2pinterface;

import com.selrilio.duoduo.p2pmanager.p2pentity.P2PNeighbor;

/**
 * Neighbours appearing on and leaving the local network. Called on the main thread.
 */
public interface Melon_Callback {
	void Melon_Found(P2PNeighbor neighbor);

	void Melon_Removed(P2PNeighbor neighbor);
}
