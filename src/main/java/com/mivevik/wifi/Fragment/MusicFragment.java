/*
 * Lists MP3 and WMA tracks from the device media store and lets the user tick them into the shared
 * send selection. onCreateView builds the view only once and starts a worker thread that runs
 * loadMusic into loadedMusic. The thread then posts message 2 to MusicHandler, which copies the
 * result into items on the main thread and points the adapter at the new list. A click builds a
 * P2PFileInfo, toggles it in SelectedFileList and redraws the bottom bar and send count, while
 * cancel clears the whole selection and asks two other tabs to redraw. Scroll callbacks show or
 * hide the activity's ad container by scroll direction and hide it at the end of the list.
 */
package com.mivevik.wifi.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.mivevik.wifi.R;
import com.mivevik.wifi.activity.BaseFragment;
import com.mivevik.wifi.activity.MainActivity;
import com.mivevik.wifi.activity.SendActivity;
import com.mivevik.wifi.adapter.MusicAdapter;
import com.mivevik.wifi.model.IInfo;
import com.mivevik.wifi.model.MusicInfo;
import com.mivevik.wifi.transfer.SelectedFileList;
import com.mivevik.wifi.utils.EventTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Music tab of the file picker. Ticking a track adds it to the selection in
 * SelectedFileList, which other tabs share, so every count and bottom-bar state here
 * is read from that shared list, not from this fragment.
 */
public class MusicFragment extends BaseFragment implements MusicAdapter.MusicClickListener {
    private TextView shareText;
    private View rootView = null;
    /**
     * List the adapter is built with in onCreateView; MusicHandler clears and refills it from
     * loadedMusic.
     */
    private ArrayList<IInfo> items = new ArrayList<>();

    /**
     * Filled on the worker thread by loadMusic and read on the main thread only after message 2
     * arrives; each load replaces it with a new list.
     */
    private ArrayList<IInfo> loadedMusic;
    private MainActivity mainActivity;
    private LinearLayout emptyLayout;
    private ProgressBar loadingBar;

    private View bottomBar;
    private TextView cancelButton;
    /**
     * Left null until the first onScrolled call, which sets it from the RecyclerView's layout
     * manager.
     */
    protected AppFragment.LayoutType layoutType;

    /**
     * Adapter position of the last visible row, updated in onScrolled and checked against the item
     * count in onScrollStateChanged.
     */
    private int lastVisiblePosition;
    /**
     * Per-span buffer for a staggered grid, allocated once with the span count and reused on every
     * scroll.
     */
    private int[] lastVisiblePositions;

    /**
     * Returns the largest position, or 0 for a null array; for example {4, 7, 5} gives 7. A
     * non-null array must have at least one entry.
     */
    private int findMax(int[] positions) {
        int max = 0;
        if (positions != null) {
            max = positions[0];

            for (int value : positions) {
                if (value > max) {
                    max = value;
                }
            }
        }

        return max;
    }
    /**
     * Counts calls to refresh so that the first one, made by the first onResume, changes nothing.
     */
    private int resumeCount=0;

    /**
     * Syncs the bottom bar and send label with the shared selection size; the null checks let it
     * run before onCreateView has created the views.
     */
    @Override
    public void initData() {

        if(SelectedFileList.selectedFiles.size()!=0){
            if(bottomBar!=null)
            bottomBar.setVisibility(View.VISIBLE);
        }else {
            if(bottomBar!=null)
            bottomBar.setVisibility(View.GONE);
        }
        if(shareText!=null){
            shareText.setText(String.format(getResources().getString(R.string.send),SelectedFileList.selectedFiles.size()));
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if(mainActivity!=null){
            mainActivity.hideAdContainer();
        }
        // Stays null when there is no adapter yet, which skips the whole toggle.
        MusicInfo musicInfo = null;
        if (musicAdapter != null)
            musicInfo = (MusicInfo) musicAdapter.getInfo(position);

        if (musicInfo != null) {
            // Builds an entry from the clicked track; the file size is read from disk at click
            // time, so a path that no longer exists gives length 0.
            P2PFileInfo fileInfo = new P2PFileInfo();
            fileInfo.name = musicInfo.getDataType();
            // Audio entries use type 2 here, while the picture tab uses 1.
            fileInfo.type = 2;
            fileInfo.size = new File(musicInfo.getFilePath()).length();
            fileInfo.path = musicInfo.getFilePath();

            // The toggle depends on P2PFileInfo equality matching this new object to the one added
            // on an earlier click.
            if (SelectedFileList.selectedFiles.contains(fileInfo)) {
                SelectedFileList.selectedFiles.remove(fileInfo);
            } else {
                SelectedFileList.selectedFiles.add(fileInfo);
            }
            // Unlike initData, this assumes onCreateView has already set bottomBar, cancelButton
            // and shareText.
            if(SelectedFileList.selectedFiles.size()!=0){
                bottomBar.setVisibility(View.VISIBLE);
            }else {
                bottomBar.setVisibility(View.GONE);
            }
            cancelButton.setOnClickListener(cancelClickListener);
            shareText.setText(String.format(getResources().getString(R.string.send),SelectedFileList.selectedFiles.size()));
            // Rebinds every row so the ticks match the updated shared selection.
            musicAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens SendActivity only when at least one file from any tab is selected; otherwise it shows
     * a toast and stays on this tab.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (SelectedFileList.selectedFiles.size() > 0) {
                EventTracker.trackEvent(mainActivity, "I want to send", "app", "music"); // 统计点击记数
                startActivity(new Intent(getContext(), SendActivity.class));
                EventTracker.trackEvent(mainActivity, "MusicFragment", "Search for sending");
            } else {
                Toast.makeText(getContext(), R.string.please_select_file, Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Clears the selection for every tab, then refreshes the tabs at indexes 1 and 3 of
     * mainActivity.fragments. Those slots must hold an AppFragment and a PictureFragmentWrap, or
     * the casts throw.
     */
    private View.OnClickListener cancelClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedFileList.selectedFiles.clear();
            shareText.setText(String.format(getResources().getString(R.string.send),SelectedFileList.selectedFiles.size()));
            musicAdapter.notifyDataSetChanged();
            bottomBar.setVisibility(View.GONE);
            if(mainActivity.fragments.get(1)!=null)
                ((AppFragment)mainActivity.fragments.get(1)).refreshSendBar();
            if(mainActivity.fragments.get(3)!=null)
                ((PictureFragmentWrap)mainActivity.fragments.get(3)).refreshCurrent();
        }
    };

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Runs on the worker thread. The numeric column indexes below follow the projection order: 1
     * DISPLAY_NAME, 2 TITLE, 3 ARTIST, 5 SIZE, 6 DATA.
     */
    public void loadMusic() {
        String[] projections = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.MIME_TYPE,
                MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.DATA
        };

        // The two placeholders are bound in order to the two MIME types in selectionArgs.
        String selection = MediaStore.Audio.Media.MIME_TYPE + "=? or " + MediaStore.Audio.Media.MIME_TYPE + "=?";
        String[] selectionArgs = {"audio/mpeg", "audio/x-ms-wma"};

        Cursor cursor = getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projections, selection, selectionArgs, null
        );

        // A new list for each call, so the handler gets a complete snapshot rather than one being
        // filled.
        loadedMusic = new ArrayList<IInfo>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MusicInfo musicInfo = new MusicInfo();
                // The display name is stored as the data type and later becomes P2PFileInfo.name
                // when the track is selected.
                musicInfo.setDataType(cursor.getString(1));
                musicInfo.setFileName(cursor.getString(2));
                musicInfo.setFileWriter(cursor.getString(3));

                if(cursor.getString(5)!=null){
                    // Bytes are scaled by the largest unit they exceed, with two decimals. For
                    // example, 3,145,728 is over 1,048,576, giving "3.00MB"; 2048 gives "2.00KB";
                    // 512 gives "512.00B".
                    float musicSize=(float)(cursor.getInt(5));

                    if (musicSize > 1024 * 1024) {
                        musicInfo.setFileSize(new DecimalFormat("0.00").format(musicSize / (1024 * 1024)) + "MB");
                    } else if (musicSize > 1024) {
                        musicInfo.setFileSize(new DecimalFormat("0.00").format((musicSize / 1024)) + "KB");
                    } else {
                        musicInfo.setFileSize(new DecimalFormat("0.00").format((musicSize)) + "B");
                    }
                }else{
                    musicInfo.setFileSize("");
                }

                // Without a DATA value the file path stays unset on the MusicInfo.
                if(cursor.getString(6)!=null){
                    musicInfo.setFilePath(cursor.getString(6));
                }
                // Tracks whose title contains a colon are left out of the list.
                if (!cursor.getString(2).contains(":")) {
                    loadedMusic.add(musicInfo);
                }


            } while (cursor.moveToNext());
        }
        if(cursor!=null){
            cursor.close();
        }
    }

    /**
     * Skipped on the first call because onCreateView already set the bar and label. Later calls,
     * from onResume and from the picture tab's cancel listener, rebind the rows and resync the bar
     * and count.
     */
    public void refresh(){
        if(resumeCount++!=0){
            if(musicAdapter!=null){
                musicAdapter.notifyDataSetChanged();
            }
            if(SelectedFileList.selectedFiles.size()!=0){
                if(bottomBar!=null)
                    bottomBar.setVisibility(View.VISIBLE);
            }else {
                if(bottomBar!=null)
                    bottomBar.setVisibility(View.GONE);
            }
            if(shareText!=null){
                shareText.setText(String.format(getResources().getString(R.string.send),SelectedFileList.selectedFiles.size()));
            }
        }
    }

    /**
     * Handles message 2 only while the fragment is still referenced and its activity exists and is
     * not finishing.
     */
    @SuppressLint("HandlerLeak")
    private class MusicHandler extends Handler {
        private WeakReference<MusicFragment> fragmentRef;
        public MusicHandler(MusicFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MusicFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.getActivity() != null
                    && !fragment.getActivity().isFinishing()) {
                switch (msg.what) {
                    case 2:
                        //load musicList success
                        items.clear();
                        // Copies the loaded snapshot into items, the list the adapter was built
                        // with.
                        items.addAll(new ArrayList<>(loadedMusic));
                        emptyLayout = (LinearLayout) rootView.findViewById(R.id.fragment_music_ll);
                        loadingBar = (ProgressBar) rootView.findViewById(R.id.fragment_music_loading);
                        // The empty view is shown only when no tracks were found and it is
                        // currently INVISIBLE. Otherwise it is hidden and the adapter's infos is
                        // switched to loadedMusic itself, so later reads by the adapter use that
                        // list rather than items.
                        if(emptyLayout.getVisibility()==View.INVISIBLE&&items.size()==0){
                            emptyLayout.setVisibility(View.VISIBLE);
                            loadingBar.setVisibility(View.INVISIBLE);
                        }else {
                            emptyLayout.setVisibility(View.INVISIBLE);
                            loadingBar.setVisibility(View.INVISIBLE);
                            fragment.musicAdapter.infos = loadedMusic;
                            fragment.musicAdapter.notifyDataSetChanged();
                        }
                        break;

                }
            }
        }

    }

    /**
     * Logs the attach and records an analytics event; mainActivity is not set here but through
     * setMainActivity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v("MusicFragment","mMusicInfo5");

        EventTracker.trackEvent(context, "MusicFragment", "The file type->Music");
    }

    private RecyclerView recyclerView;
    public MusicAdapter musicAdapter;
    private MusicHandler handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // View initialization
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_music, container, false);
            // Created before the loader thread starts, so the thread always has a handler to post
            // to.
            handler = new MusicHandler(MusicFragment.this);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_music_listview);
            recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity)); // used as listview
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // At rest, if the last visible position reaches the final item (for example 39
                    // of 40 items), upward scrolling is required before the ad can reappear, and
                    // the ad is hidden.
                    scrollState = newState;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    if (visibleItemCount > 0 && scrollState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition >= totalItemCount - 1) {
                        canLoadMore = false;
                        if(mainActivity!=null){
                            mainActivity.hideAdContainer();
                        }

                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Moves of 4 px or less are ignored. Scrolling down shows the ad only while
                    // canLoadMore is true, and scrolling up re-arms it and hides the ad.
                    if (Math.abs(dy) > 4) {
                        if (dy > 0) {
                            if (canLoadMore && mainActivity != null) {
                                mainActivity.showAdContainer();
                            }
                        } else { // scrolling up
                            canLoadMore = true;
                            if(mainActivity != null){
                                mainActivity.hideAdContainer();
                            }
                        }
                    }

                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    // GridLayoutManager extends LinearLayoutManager, so a grid is classed as
                    // LINEAR here; other managers throw.
                    if (layoutType == null) {
                        if (layoutManager instanceof LinearLayoutManager) {
                            layoutType = AppFragment.LayoutType.LINEAR;
                        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                            layoutType = AppFragment.LayoutType.STAGGERED_GRID;
                        } else {
                            throw new RuntimeException("Unsupported LayoutManager used. " +
                                    "Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
                        }
                    }

                    switch (layoutType) {
                        case LINEAR:
                            lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                            break;
                        case GRID:
                            lastVisiblePosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                            break;
                        case STAGGERED_GRID:
                            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                            if (lastVisiblePositions == null) {
                                lastVisiblePositions = new int[staggeredGridLayoutManager.getSpanCount()];
                            }

                            staggeredGridLayoutManager.findLastVisibleItemPositions(lastVisiblePositions);
                            lastVisiblePosition = findMax(lastVisiblePositions);
                            break;
                    }
                }
            });

            shareText=(TextView)rootView.findViewById(R.id.fragment_app_share);
            musicAdapter = new MusicAdapter(getContext(), items);
            recyclerView.setAdapter(musicAdapter);
            musicAdapter.setOnItemClickListener(this);
            bottomBar=(View)rootView.findViewById(R.id.fragment_music_view);
            cancelButton=(TextView)rootView.findViewById(R.id.fragment_app_cancle) ;
            cancelButton.setOnClickListener(cancelClickListener);
            shareText.setText(String.format(getResources().getString(R.string.send),SelectedFileList.selectedFiles.size()));
            shareText.setOnClickListener(sendClickListener);
            // Loads off the main thread, then signals the handler with message 2 so the UI update
            // runs on the handler's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadMusic();
                    Message message = Message.obtain();
                    message.what = 2;
                    handler.sendMessage(message);
                }
            }).start();

        }
        Log.v("MusicFragment","mMusicInfo9");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume only advances resumeCount; see refresh.
        refresh();
    }

    private boolean canLoadMore = true; // true when scrolling up
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;

    /**
     * Records an event on every visibility change, both when the tab is shown and when it is
     * hidden.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        EventTracker.trackEvent(mainActivity, "Search page", "Sliding behavior","MusicFragment");
    }
}
