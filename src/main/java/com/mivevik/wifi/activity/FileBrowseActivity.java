/*
 * Lets the user walk the folder tree that holds received files and open them. The root is the
 * parent of P2PManager's save path for type 0. Each folder tap rebuilds the adapter through
 * showFolder, while a file tap hands the path to FileCopier.openFile.
 */
package com.mivevik.wifi.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.mivevik.wifi.R;
import com.mivevik.wifi.adapter.FileListAdapter;
import com.mivevik.wifi.base.BaseActivity;
import com.mivevik.wifi.utils.FileCopier;
import com.selrilio.duoduo.p2pmanager.p2pcore.P2PManager;

import java.io.File;

/**
 * Browses the folder received files are saved in: a folder opens, a file opens in a viewer.
 */
public class FileBrowseActivity extends BaseActivity implements FileListAdapter.OnFileClickListener {

    public static boolean selectMode;

    private RecyclerView list;
    private FileListAdapter adapter;
    /**
     * Passed to every adapter, so the parent entry stops at the receive folder rather than at the
     * storage root.
     */
    private File root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setupToolbar(R.string.accepted_file);
        list = (RecyclerView) findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // The parent of the save path for type 0 is taken as the folder holding all received
        // files; SettingActivity sizes the same folder.
        root = new File(P2PManager.getSavePath(0)).getParentFile();
        showFolder(root);
    }

    private void showFolder(File folder) {
        adapter = FileListAdapter.forFolder(this, folder, root, this);
        list.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        File file = adapter.getItem(position);
        // The parent entry is a directory too, so tapping it goes back up.
        if (file.isDirectory()) {
            showFolder(file);
        } else {
            FileCopier.openFile(this, file.getPath());
        }
    }
}
