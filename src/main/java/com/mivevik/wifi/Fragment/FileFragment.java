/*
 * Lists the folders and files of external storage in a RecyclerView and lets the user step into
 * folders and mark files for sending. onCreateView builds the view once and opens the storage
 * root. Each tap goes through onItemClick, which either hands a folder to showFolder, building a
 * new adapter for it, or hands a file to toggleFile in FileTabFragment. The inherited adapter
 * field always points at the list on screen, so refreshSelection redraws the right marks. After
 * cancel, refreshOtherTabs redraws the sibling tabs that show the same shared selection.
 */
package com.mivevik.wifi.Fragment;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mivevik.wifi.R;
import com.mivevik.wifi.adapter.FileListAdapter;

import java.io.File;

/**
 * File tab: browses external storage. Position 0 is the parent folder, hidden at the root; a
 * folder opens and a file is selected or unselected.
 */
public class FileFragment extends FileTabFragment implements FileListAdapter.OnFileClickListener {

    /**
     * Kept across onCreateView calls, so the view and the open folder survive when the pager
     * detaches and reattaches this tab.
     */
    private View rootView = null;
    private RecyclerView recyclerView;
    private FileListAdapter fileAdapter;
    /**
     * The storage root, passed to every adapter so the parent entry is hidden there; folder is the
     * one currently on screen.
     */
    private File root;
    private File folder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call builds the view; later calls reuse it and just resync the send bar
        // through initData.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_file, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_file_recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            bindSendBar(rootView, R.id.file_view);
            root = Environment.getExternalStorageDirectory();
            showFolder(root);
        }
        initData();
        return rootView;
    }

    private void showFolder(File folder) {
        this.folder = folder;
        // Both fields are set: adapter is what refreshSelection in the base class notifies, and
        // fileAdapter is what onItemClick reads rows from. A new adapter per call re-reads the
        // folder, which is how refresh picks up changes.
        adapter = fileAdapter = FileListAdapter.forFolder(getContext(), folder, root, this);
        recyclerView.setAdapter(fileAdapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The parent entry at position 0 is a directory too, so tapping it goes back up through
        // showFolder.
        File file = fileAdapter.getItem(position);
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            toggleFile(file);
        }
    }

    @Override
    protected void refreshOtherTabs() {
        // A sibling tab may not exist yet, so each is redrawn only when the activity's list holds
        // it; the casts require index 0 to be a SearcFragment and index 4 a VideoFragment.
        if (mainActivity.fragments.get(0) != null) {
            ((SearcFragment) mainActivity.fragments.get(0)).refreshSelection();
        }
        if (mainActivity.fragments.get(4) != null) {
            ((VideoFragment) mainActivity.fragments.get(4)).refreshOnShow();
        }
    }

    /**
     * Lists the open folder again, picking up files added or removed since.
     */
    public void refresh() {
        // Null until onCreateView has run, and then there is nothing to list again.
        if (folder != null) {
            showFolder(folder);
        }
    }
}
