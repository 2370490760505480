/*
 * Describes an installed app or app file as an IInfo entry with default type code 0. It stores a
 * label, path, size, data type, icon and an extra show string. Duration reads 0 and writer reads
 * null, and their setters do nothing. Equality and hashing both go by file path, so hash-based
 * collections treat entries with the same path as one.
 */
package com.mivevik.wifi.model;

import android.graphics.drawable.Drawable;

public class AppInfo implements IInfo {
    public String appLabel;
    public String appFilePath;
    public String appSize;
    public String appDataType;
    public Drawable appIcon;
    public String pkgName;
    public int type = 0;
    /**
     * A free-form string that only this type keeps; the other IInfo types return null from
     * getShow.
     */
    public String show;

    @Override
    public String getFileName() {
        return appLabel;
    }

    @Override
    public String getFilePath() {
        return appFilePath;
    }

    @Override
    public String getFileSize() {
        return appSize;
    }

    @Override
    public String getDataType() {
        return appDataType;
    }

    @Override
    public int getFileType() {
        return type;
    }

    @Override
    public int getFileDuration() {
        return 0;
    }

    @Override
    public String getFileWriter() {
        return null;
    }

    @Override
    public Drawable getFileIcon() {
        return appIcon;
    }

    @Override
    public void setFileName(String appLabel) {
        this.appLabel = appLabel;
    }

    @Override
    public void setFilePath(String appFilePath) {
        this.appFilePath = appFilePath;
    }

    @Override
    public void setFileSize(String appSize) {
        this.appSize = appSize;
    }

    @Override
    public void setDataType(String appDataType) {
        this.appDataType = appDataType;
    }

    @Override
    public void setFileType(int type) {
        this.type = type;
    }

    @Override
    public void setFileDuration(int duration) {

    }

    @Override
    public void setFileWriter(String fileWriter) {

    }

    @Override
    public void setFileIcon(Drawable fileIcon) {
        this.appIcon = fileIcon;
    }

    @Override
    public String getShow() {
        return show;
    }

    @Override
    public void setShow(String show) {
        this.show = show;
    }

    @Override
    public boolean equals(Object object) {
        // Two entries are equal only when both paths are non-null and equal. An entry with a null
        // path is unequal even to itself, so a.equals(a) is false after setFilePath(null).
        return object instanceof AppInfo && getFilePath() != null && ((AppInfo) object).getFilePath() != null && getFilePath().equals(((AppInfo) object).getFilePath());
    }

    @Override
    public int hashCode() {
        // Null paths hash to 0, which stays consistent with equals because such entries never
        // compare equal.
        return getFilePath() == null ? 0 : getFilePath().hashCode();
    }

}
