/*
 * Holds two static mutable lists that any code in the process shares.
 */
package com.mivevik.wifi.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InfoList {
    public static List<EquipmentInfo> lists=new ArrayList<>();

    public static List<File> file = new ArrayList<>();
}
