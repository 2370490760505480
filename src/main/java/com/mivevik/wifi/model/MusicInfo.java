/*
 * Describes an audio file as an IInfo entry with type code 2. It is the one kind here that stores
 * a real duration and uses the writer slot for the singer. The show pair returns null and ignores
 * its input. There is no equals override, so two entries with the same path still count as
 * different.
 */
package com.mivevik.wifi.model;

import android.graphics.drawable.Drawable;

public class MusicInfo implements IInfo {
    private String musicTitle;
    private String musicFilePath;
    private String musicSize;
    private String musicType;
    /**
     * Kept exactly as passed to setFileDuration; no unit conversion happens here.
     */
    private int musicDuration;
    /**
     * Read and written through getFileWriter and setFileWriter.
     */
    private String musicSinger;
    private String musicAlbum;
    private Drawable musicIcon;
    /**
     * Public, so code can change the default 2 directly as well as through setFileType.
     */
    public int type = 2;

    @Override
    public String getFileName() {
        return musicTitle;
    }

    @Override
    public String getFilePath() {
        return musicFilePath;
    }

    @Override
    public String getFileSize() {
        return musicSize;
    }

    @Override
    public String getDataType() {
        return musicType;
    }

    @Override
    public int getFileType() {
        return type;
    }

    @Override
    public int getFileDuration() {
        return musicDuration;
    }

    @Override
    public String getFileWriter() {
        return musicSinger;
    }

    @Override
    public Drawable getFileIcon() {
        return musicIcon;
    }

    @Override
    public void setFileName(String musicTitle) {
        this.musicTitle = musicTitle;
    }

    @Override
    public void setFilePath(String musicFilePath) {
        this.musicFilePath = musicFilePath;
    }

    @Override
    public void setFileSize(String musicSize) {
        this.musicSize = musicSize;
    }

    @Override
    public void setDataType(String mimeTyoe) {
        this.musicType = mimeTyoe;
    }

    @Override
    public void setFileType(int type) {
        this.type = type;
    }

    @Override
    public void setFileDuration(int duration) {
        this.musicDuration = duration;
    }

    @Override
    public void setFileWriter(String musicSinger) {
        this.musicSinger = musicSinger;
    }

    @Override
    public void setFileIcon(Drawable musicIcon) {
        this.musicIcon = musicIcon;
    }

    @Override
    public String getShow() {
        return null;
    }

    @Override
    public void setShow(String show) {

    }
}
