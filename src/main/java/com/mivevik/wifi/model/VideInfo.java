/*
 * Describes a video file as an IInfo entry with type code 3. The path slot holds the icon path and
 * the writer slot holds the video's own path, so callers reach the video file through
 * getFileWriter. Duration reads 0 and show reads null, and their setters ignore their input.
 * Equality is by identity.
 */
package com.mivevik.wifi.model;

import android.graphics.drawable.Drawable;

public class VideInfo implements IInfo {
    private String videoName;
    private String videoIconPath;
    private String videoPath;
    private String videoType;
    private String videoSize;
    public int type = 3;
    private Drawable videoIcon;

    @Override
    public String getFileName() {
        return videoName;
    }

    @Override
    public String getFilePath() {
        // Returns videoIconPath, the value set by setFilePath, not videoPath.
        return videoIconPath;
    }

    @Override
    public String getFileSize() {
        return videoSize;
    }

    @Override
    public String getDataType() {
        return videoType;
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
        // Returns the video path stored by setFileWriter.
        return videoPath;
    }

    @Override
    public Drawable getFileIcon() {
        return videoIcon;
    }

    @Override
    public void setFileName(String videoName) {
        this.videoName = videoName;
    }

    @Override
    public void setFilePath(String videoIconPath) {
        this.videoIconPath = videoIconPath;
    }

    @Override
    public void setFileSize(String videoSize) {
        this.videoSize = videoSize;
    }

    @Override
    public void setDataType(String videoType) {
        this.videoType = videoType;
    }

    @Override
    public void setFileType(int type) {
        this.type = type;
    }

    @Override
    public void setFileDuration(int duration) {

    }

    @Override
    public void setFileWriter(String videoPath) {
        this.videoPath = videoPath;
    }

    @Override
    public void setFileIcon(Drawable fileIcon) {
        videoIcon = fileIcon;
    }

    @Override
    public String getShow() {
        return null;
    }

    @Override
    public void setShow(String show) {

    }
}
