/*
 * Fragment base class with an empty initData hook for subclasses to override.
 */
package com.mivevik.wifi.activity;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    public BaseFragment() {
    }

    public void initData() {
    }
}
