/*
 * Common shape for files the app lists. AppInfo, PictureInfo, MusicInfo and VideInfo implement it,
 * starting with type codes 0, 1, 2 and 3. Getters may return null or 0 where a kind stores
 * nothing.
 */
package com.mivevik.wifi.model;

import android.graphics.drawable.Drawable;

public interface IInfo {
    String getFileName();

    String getFilePath();

    String getFileSize();

    String getDataType();

    int getFileType();

    int getFileDuration();

    String getFileWriter();

    Drawable getFileIcon();

    void setFileName(String name);

    void setFilePath(String path);

    void setFileSize(String size);

    void setDataType(String dates);

    void setFileType(int size);

    void setFileDuration(int duration);

    void setFileWriter(String fileWriter);

    void setFileIcon(Drawable fileIcon);

    String getShow();

    void setShow(String show);
}
