/*
 * Describes one chunk of a file sent over a socket. It holds the file index, the task Index, the
 * Offset and Length, and the Transferred progress. The string constructor reads the
 * colon-separated form that toString writes.
 */
package com.selrilio.duoduo.p2pmanager.p2pentity;

public class SocketTransInfo {

	public int P2PFile_Idx;
	public int Index;
	public long Length;
	public long Transferred;
	public long Offset;

	public SocketTransInfo(int id) {
		this.P2PFile_Idx = id;
		this.Length = 0;
		this.Transferred = 0;
	}

	public SocketTransInfo(String str) {
		String[] strs = str.split(":");
		// The string needs four numeric parts. For example, "2:0:4096:1024" gives Index 2, file 0,
		// offset 4096 and length 1024, and Transferred stays 0.
		this.Index = Integer.parseInt(strs[0]);
		this.P2PFile_Idx = Integer.parseInt(strs[1]);
		this.Offset = Long.parseLong(strs[2]);
		this.Length = Long.parseLong(strs[3]);
	}

	/**
	 * 返回分发端socket任务ID和 Offset以及Length
	 */
	@Override
	public String toString() {
		return Index + ":" + P2PFile_Idx + ":" + Offset + ":" + Length;
	}
}
