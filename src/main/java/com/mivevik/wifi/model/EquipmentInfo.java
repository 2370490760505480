/*
 * Value type for one peer entry, written to and read from JSON by AppUtils and listed by
 * EquipmentActivity.
 */
package com.mivevik.wifi.model;

/**
 * A peer that files were sent to or received from: its head icon, nickname and the time of the
 * transfer. Two entries are the same peer when name and icon match, whatever the time.
 */
public class EquipmentInfo {
    private int icon;
    private String name;
    private String time;

    public EquipmentInfo(int icon, String name, String time) {
        this.icon = icon;
        this.name = name;
        this.time = time;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof EquipmentInfo)) {
            return false;
        }
        EquipmentInfo other = (EquipmentInfo) object;
        // time takes no part, so two transfers with the same peer at different times compare
        // equal, and a list's contains or remove finds that peer whenever it was recorded.
        return icon == other.icon && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal entries share a hash; icon 2 with a
        // null name gives 62.
        return 31 * icon + (name == null ? 0 : name.hashCode());
    }
}
