/*
 * Describes an image file as an IInfo entry whose type code stays 1, because setFileType does
 * nothing. Duration reads 0, writer and show read null, and their setters ignore their input.
 * Equality and hashing go by file path, as in AppInfo.
 */
package com.mivevik.wifi.model;

import android.graphics.drawable.Drawable;

public class PictureInfo implements IInfo {
    public String picName;
    public String picPath;
    public String picSize;
    public String picDataType;
    /**
     * Public, so only a direct assignment changes it; setFileType leaves it untouched.
     */
    public int type = 1;
    /**
     * Unlike the other fields this one is private and changes only through setFileIcon.
     */
    private Drawable picIcon;


    @Override
    public String getFileName() {
        return picName;
    }

    @Override
    public String getFilePath() {
        return picPath;
    }

    @Override
    public String getFileSize() {
        return picSize;
    }

    @Override
    public String getDataType() {
        return picDataType;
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
        return picIcon;
    }

    @Override
    public void setFileName(String picName) {
        this.picName = picName;
    }

    @Override
    public void setFilePath(String picPath) {
        this.picPath = picPath;
    }

    @Override
    public void setFileSize(String picSize) {
        this.picSize = picSize;
    }

    @Override
    public void setDataType(String picDataType) {
        this.picDataType = picDataType;
    }

    @Override
    public void setFileType(int type) {

    }

    @Override
    public void setFileDuration(int duration) {

    }

    @Override
    public void setFileWriter(String fileWriter) {

    }

    @Override
    public void setFileIcon(Drawable fileIcon) {
        picIcon = fileIcon;
    }

    @Override
    public String getShow() {
        return null;
    }

    @Override
    public void setShow(String show) {

    }

    @Override
    public boolean equals(Object object) {
        // Equal only when both objects are PictureInfo with non-null, equal paths; a null path
        // makes an entry unequal to everything, itself included.
        return object instanceof PictureInfo && getFilePath() != null && ((PictureInfo) object).getFilePath() != null && getFilePath().equals(((PictureInfo) object).getFilePath());
    }

    @Override
    public int hashCode() {
        // Null paths hash to 0, which stays consistent with equals because such entries match
        // nothing.
        return getFilePath() == null ? 0 : getFilePath().hashCode();
    }

}
