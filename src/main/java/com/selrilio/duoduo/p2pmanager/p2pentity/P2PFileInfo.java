/*
 * Describes one file in a transfer, with its progress. The string constructor reads the
 * "name:size:type" form that toString writes. It keeps only the base name and builds the local
 * path from P2PManager.getSavePath for the type. setPercent marks the file successful at 100.
 */
package com.selrilio.duoduo.p2pmanager.p2pentity;

import com.selrilio.duoduo.p2pmanager.p2pcore.P2PManager;

import java.io.File;

public class P2PFileInfo {
	public int type;
	public long size;
	public String name;
	public String path;
	public int percent;
	public boolean success;
	public long LengthNeeded;

	public P2PFileInfo() {
	}
	public P2PFileInfo(String str) {
		// With fewer than three parts, all fields keep their defaults. For example,
		// "dir/a.jpg:2048:1" gives name "a.jpg", size 2048 and type 1.
		String[] strs = str.split(":");
		if (strs.length >= 3) {
			name = new File(strs[0]).getName();
			// A non-numeric size throws, while a bad type below falls back to 0.
			size = Long.parseLong(strs[1]);
			try {
				this.type = Integer.parseInt(strs[2]);
			} catch (Exception e) {
				this.type = 0;
			}
			path = P2PManager.getSavePath(this.type) + File.separator + name;
		}
	}

	public P2PFileInfo duplicate() {
		P2PFileInfo fInfo = new P2PFileInfo();
		fInfo.name = name;
		fInfo.size = size;
		fInfo.path = path;
		fInfo.type = type;
		fInfo.percent = percent;
		fInfo.success = success;
		fInfo.LengthNeeded = LengthNeeded;
		return fInfo;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality compares name, size, type and path; percent, success and LengthNeeded are
		// ignored.
		if (((P2PFileInfo)obj).name == null || ((P2PFileInfo)obj).path == null)
			return false;
		return ((P2PFileInfo)obj).name.equals(this.name)
				&& ((P2PFileInfo)obj).size == size
				&& ((P2PFileInfo)obj).type == type
				&& ((P2PFileInfo)obj).path.equals(path);
	}

	@Override
	/**
	 * Return the filename, filesize and type
	 */
	public String toString() {
		return name + ":" + size  + ":" + type;
	}

	public int getPercent() {
		return percent;
	}

	/**
	 * Only exactly 100 sets success, and nothing here clears it again.
	 */
	public void setPercent(int per) {
		percent = per;
		if (percent == 100)
			success = true;
	}
}
