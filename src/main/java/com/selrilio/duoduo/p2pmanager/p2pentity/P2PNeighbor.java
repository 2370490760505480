/*
 * Represents a network peer; two neighbours are equal when their ip strings match, whatever their
 * alias or icon.
 */
package com.selrilio.duoduo.p2pmanager.p2pentity;

import java.net.InetAddress;

public class P2PNeighbor {
	public InetAddress inetAddress;
	public String ip;
	public String alias;
	public int icon;
	@Override
	public boolean equals(Object o) {
		if (o == null || ((P2PNeighbor)o).ip == null)
			return false;
		return ip.equals(((P2PNeighbor)o).ip);
	}
}
