/*
 * Searches all of external storage for files whose names contain the typed text, and lets the user
 * mark results for sending. The keyboard's search action reaches onEditorAction, which hides the
 * keyboard, shows a loading bar and starts a background thread that walks the storage tree with
 * findFiles. The matches are posted back to the view's thread, where they replace the results list
 * that FileSeekAdapter reads. Tapping a result goes to toggleFile in FileTabFragment, and cancel
 * redraws the sibling tabs at index 1 and 5.
 */
package com.mivevik.wifi.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.mivevik.wifi.R;
import com.mivevik.wifi.adapter.FileSeekAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Search tab: the search key lists the files on external storage whose names contain the text,
 * ignoring case.
 */
public class SearcFragment extends FileTabFragment implements TextView.OnEditorActionListener,
        FileSeekAdapter.SeekClickListener {

    /**
     * Built once and reused across onCreateView calls, so the results stay when the tab is
     * reattached.
     */
    private View rootView = null;
    /**
     * Shared with seekAdapter, which reads it directly; it is changed only inside the posted
     * runnable, followed by a notify.
     */
    private final List<File> results = new ArrayList<>();
    private FileSeekAdapter seekAdapter;
    private View emptyLayout;
    private View loadingBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_searc, container, false);
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_searc_recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // Assigning adapter as well lets refreshSelection in the base class redraw the marks
            // on the results.
            adapter = seekAdapter = new FileSeekAdapter(getContext(), results);
            seekAdapter.setOnItemClickListener(this);
            recyclerView.setAdapter(seekAdapter);
            emptyLayout = rootView.findViewById(R.id.fragment_searc_ll);
            loadingBar = rootView.findViewById(R.id.fragment_searc_loading);
            bindSendBar(rootView, R.id.searc_view);
            ((EditText) rootView.findViewById(R.id.action_searc)).setOnEditorActionListener(this);
        }
        initData();
        return rootView;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Other editor actions return false, leaving them to the default handling.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        // The text is lower-cased once here and each name is lower-cased in findFiles, which is
        // how matching ignores case; an empty text matches every file.
        final String text = view.getText().toString().toLowerCase();
        loadingBar.setVisibility(View.VISIBLE);
        // The empty view stays hidden while the search runs, so it cannot flash up before results
        // arrive.
        emptyLayout.setVisibility(View.GONE);
        // The walk over the whole storage runs off the main thread; the list changes only on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Matches collect in a local list, so the background thread never touches results
                // while the adapter may be reading it.
                final List<File> found = new ArrayList<>();
                findFiles(Environment.getExternalStorageDirectory(), text, found);
                // post runs the update on the view's thread. If two searches overlap, whichever
                // finishes last sets the list.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        results.clear();
                        results.addAll(found);
                        seekAdapter.notifyDataSetChanged();
                        loadingBar.setVisibility(View.GONE);
                        emptyLayout.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
        return true;
    }

    private static void findFiles(File dir, String text, List<File> found) {
        // listFiles gives null for an unreadable folder, which is skipped rather than ending the
        // walk.
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Folders are only descended into, never matched themselves, so a folder whose name
            // holds the text does not appear.
            if (file.isDirectory()) {
                findFiles(file, text, found);
            } else if (file.getName().toLowerCase().contains(text)) {
                found.add(file);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // A result is toggled exactly as a tap in the file tab would toggle it, as a plain file
        // entry.
        toggleFile(seekAdapter.getFile(position));
    }

    @Override
    protected void refreshOtherTabs() {
        // Each sibling is redrawn only if it exists; the casts require index 1 to be an
        // AppFragment and index 5 a FileFragment.
        if (mainActivity.fragments.get(1) != null) {
            ((AppFragment) mainActivity.fragments.get(1)).refreshSendBar();
        }
        if (mainActivity.fragments.get(5) != null) {
            ((FileFragment) mainActivity.fragments.get(5)).refreshSelection();
        }
    }
}
