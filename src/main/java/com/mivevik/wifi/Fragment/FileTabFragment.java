/*
 * Base for the tabs that pick files to send. It turns a tapped File into a P2PFileInfo entry in
 * the static SelectedFileList, and drives a bottom bar whose send view opens SendActivity and
 * whose cancel view empties the list. Subclasses must call bindSendBar while building their view
 * and set the adapter field, so that every change to the selection notifies that adapter and
 * recounts the bar through refreshSelection and initData. Because the list is shared by all tabs,
 * cancel also asks the subclass, through refreshOtherTabs, to redraw its siblings.
 */
package com.mivevik.wifi.Fragment;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mivevik.wifi.R;
import com.mivevik.wifi.activity.BaseFragment;
import com.mivevik.wifi.activity.MainActivity;
import com.mivevik.wifi.activity.SendActivity;
import com.mivevik.wifi.transfer.SelectedFileList;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;

import java.io.File;

/**
 * What the search and file tabs share: a tap selects or unselects a file as a plain file (type 4),
 * and a send bar with send and cancel shows while anything is selected.
 */
public abstract class FileTabFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set in onAttach from the host context; setMainActivity lets a caller set it without waiting
     * for attach.
     */
    protected MainActivity mainActivity;
    /**
     * The list the subclass shows; refreshSelection checks for null because it stays unset until
     * the subclass assigns it.
     */
    protected RecyclerView.Adapter adapter;
    private View bottomBar;
    private TextView shareText;

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException here.
        mainActivity = (MainActivity) context;
    }

    /**
     * Must run before initData can do anything, because bottomBar stays null until then. The share
     * and cancel views are found by fixed ids inside the given root view, so every subclass layout
     * must contain both.
     */
    protected void bindSendBar(View rootView, int barId) {
        bottomBar = rootView.findViewById(barId);
        shareText = (TextView) rootView.findViewById(R.id.fragment_app_share);
        shareText.setOnClickListener(this);
        rootView.findViewById(R.id.fragment_app_cancle).setOnClickListener(this);
    }

    protected void toggleFile(File file) {
        // A fresh entry is built on every tap, so remove finds an earlier one only when
        // P2PFileInfo's equals matches it. If remove returns false the file is added, so a second
        // tap on the same file is meant to unselect it.
        P2PFileInfo info = new P2PFileInfo();
        info.name = file.getName();
        info.type = 4;
        info.size = file.length();
        info.path = file.getAbsolutePath();
        if (!SelectedFileList.selectedFiles.remove(info)) {
            SelectedFileList.selectedFiles.add(info);
        }
        refreshSelection();
    }

    @Override
    public void onClick(View view) {
        // Any click that is not on the share view is treated as cancel, since bindSendBar
        // registers only these two views.
        if (view.getId() == R.id.fragment_app_share) {
            if (SelectedFileList.selectedFiles.size() > 0) {
                startActivity(new Intent(getContext(), SendActivity.class));
            } else {
                Toast.makeText(getContext(), R.string.please_select_file, Toast.LENGTH_LONG).show();
            }
        } else {
            // Cancel empties the list for every tab at once, then redraws this tab and asks the
            // subclass to redraw the others.
            SelectedFileList.selectedFiles.clear();
            refreshSelection();
            refreshOtherTabs();
        }
    }

    /**
     * Clears the marks of the tabs beside this one after cancel emptied the selection.
     */
    protected abstract void refreshOtherTabs();

    /**
     * Redraws the selection marks and the send bar after the selection changed.
     */
    public void refreshSelection() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        initData();
    }

    @Override
    public void initData() {
        // A tab out of the pager's reach is detached; it syncs again when its view comes back.
        if (bottomBar != null && isAdded()) {
            int count = SelectedFileList.selectedFiles.size();
            // Hidden at a count of zero, so unselecting the last file hides the bar.
            bottomBar.setVisibility(count != 0 ? View.VISIBLE : View.GONE);
            // The send string takes the count as its format argument; with three files selected it
            // is filled with 3.
            shareText.setText(String.format(getResources().getString(R.string.send), count));
        }
    }
}
