/*
 * Groups File objects under a category name; items are appended in order and held in a public
 * list.
 */
package com.mivevik.wifi.model;

import java.io.File;
import java.util.ArrayList;

public class CameraFileCategory {
    public ArrayList<File> mCategoryItem = new ArrayList<>();
    public String mCategoryName;


    public String getmCategoryName() {
        return mCategoryName;
    }

    public CameraFileCategory(String name) {
        this.mCategoryName = name;
    }

    public void addItem(File files) {
        mCategoryItem.add(files);
    }

    /**
     * Walks the whole list and keeps the last element, so it returns the most recently added file,
     * or null when the list is empty.
     */
    public File getItem() {
        File path = null;
        for (int i = 0; i < mCategoryItem.size(); i++) {
            path = mCategoryItem.get(i);
        }
        return path;
    }

    public int getItemCount() {


        // Reports one more than the number of stored items, for example 3 files give 4.
        return mCategoryItem.size() + 1;


    }


}
