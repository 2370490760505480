/*
 * Keeps one static mutable list of P2PFileInfo entries shared across the process.
 */
package com.mivevik.wifi.transfer;

import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;

import java.util.ArrayList;
import java.util.List;

public class SelectedFileList {
    public static List<P2PFileInfo> selectedFiles = new ArrayList<>();
}
