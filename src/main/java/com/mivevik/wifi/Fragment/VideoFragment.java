/*
 * Lists the device's videos from MediaStore so the user can mark them for sending through the
 * shared SelectedFileList. onCreateView builds the list once and starts loadVideos on a worker
 * thread; it fills loadedItems and posts message 101 through WeakHandler, whose handleLoaded
 * copies the rows into displayItems, the list the adapter reads, and toggles the empty and loading
 * views. Item taps add or remove a P2PFileInfo in SelectedFileList.selectedFiles, and the bottom
 * bar with the send and cancel buttons is shown only while that selection is non-empty. Scrolling
 * shows or hides MainActivity's ad container, and cancelling also refreshes the picture and file
 * fragments kept in MainActivity.fragments.
 */
package com.mivevik.wifi.Fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import com.mivevik.wifi.MyApplication;
import com.mivevik.wifi.R;
import com.mivevik.wifi.activity.BaseFragment;
import com.mivevik.wifi.activity.MainActivity;
import com.mivevik.wifi.activity.SendActivity;
import com.mivevik.wifi.adapter.VideoAdapter;
import com.mivevik.wifi.model.IInfo;
import com.mivevik.wifi.model.VideInfo;
import com.mivevik.wifi.transfer.SelectedFileList;
import com.mivevik.wifi.utils.EventTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class VideoFragment extends BaseFragment implements VideoAdapter.VideoClickListener {
    private View rootView = null;

    private RecyclerView recyclerView;
    /**
     * Adapter position of the last visible row, updated in onScrolled and read in
     * onScrollStateChanged to tell whether the end of the list is in view.
     */
    private int lastVisibleItem;
    protected AppFragment.LayoutType layoutType;
    private int[] lastVisiblePositions;
    private TextView shareText;
    private ProgressBar loadingBar;
    private LinearLayout emptyLayout;
    private View bottomBar;
    private TextView cancelButton;
    /**
     * Passed to the adapter by reference, so it is cleared and refilled in place instead of being
     * replaced.
     */
    private ArrayList<IInfo> displayItems = new ArrayList<>();
    private MainActivity mainActivity;
    /**
     * Counts refreshOnShow calls; the first call leaves the views as onCreateView set them.
     */
    private int resumeCount = 0;
    private VideoAdapter adapter;
    private Handler handler = new WeakHandler(this);
    /**
     * Cleared when scrolling stops at the end of the list and set again by an upward scroll; while
     * cleared, a downward scroll does not show the ad container.
     */
    private boolean toolbarVisible = true;
    private int scrollState = 0;

    /**
     * Requires a non-empty array; e.g. per-span positions {4, 9, 7} give 9.
     */
    private int findMax(int[] lastPositions) {
        int max = lastPositions[0];
        for (int value : lastPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Written by the worker thread in loadVideos and copied into displayItems when message 101
     * arrives.
     */
    private ArrayList<IInfo> loadedItems ;

    /**
     * Holds the fragment only weakly, so a queued message does not keep it alive; if it has been
     * collected the message is dropped.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<VideoFragment> fragmentWeakReference;

        public WeakHandler(VideoFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoFragment fragment = fragmentWeakReference.get();
            if (fragment != null) {
                fragment.handleLoaded(msg);
            }
        }
    }

    /**
     * Only message 101, sent when loadVideos finishes, is handled; any other code is ignored.
     */
    private void handleLoaded(Message msg) {
        switch (msg.what) {
            case 101:// 查询完毕
                displayItems.clear();
                // Copies from loadedItems, so the adapter never reads the list the worker thread
                // fills.
                displayItems.addAll(new ArrayList<IInfo>(loadedItems));

                emptyLayout = rootView.findViewById(R.id.fragment_video_ll);
                loadingBar = rootView.findViewById(R.id.fragment_video_loading);
                // With no rows the empty layout is shown; in both cases the loading bar is hidden.
                if (displayItems != null && displayItems.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.INVISIBLE);
                } else {
                    emptyLayout.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.INVISIBLE);
                }
                adapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and cached, so later calls return it without starting another
        // load.
        if (rootView == null) {
            Log.e("sunn", "VideoFragment>>onCreateView");
            rootView = inflater.inflate(R.layout.fragment_voideo, container, false);

            recyclerView = rootView.findViewById(R.id.fragment_video_listview);
            recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
            // Uses the deprecated setter, which replaces any earlier listener.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    scrollState = newState;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    // Hides the ad container when scrolling has stopped with the last row in view;
                    // e.g. with 20 rows, lastVisibleItem 19 meets 19 >= 20 - 1.
                    if ((visibleItemCount > 0) && (newState == RecyclerView.SCROLL_STATE_IDLE) && (lastVisibleItem >= totalItemCount - 1)) {
                        toolbarVisible = false;
                        if (mainActivity != null) {
                            mainActivity.hideAdContainer();
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Movements of 4 pixels or less are ignored; a larger positive dy shows the ad
                    // container only if toolbarVisible, while a larger negative dy sets
                    // toolbarVisible and hides it.
                    boolean nextLine = Math.abs(dy) > 4;
                    if (nextLine) {
                        if (dy > 0) {
                            if (toolbarVisible) {
                                mainActivity.showAdContainer();
                            }
                        } else {
                            toolbarVisible = true;
                            mainActivity.hideAdContainer();
                        }
                    }
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                    // The layout type is worked out once, on the first scroll. GridLayoutManager
                    // extends LinearLayoutManager, so a grid manager is classed as LINEAR here,
                    // which gives the same result since both branches call
                    // findLastVisibleItemPosition.
                    if (layoutType == null) {
                        if (layoutManager instanceof LinearLayoutManager) {
                            layoutType = AppFragment.LayoutType.LINEAR;
                        } else if (layoutManager instanceof GridLayoutManager) {
                            layoutType = AppFragment.LayoutType.GRID;
                        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                            layoutType = AppFragment.LayoutType.STAGGERED_GRID;
                        } else {
                            throw new RuntimeException(
                                    "Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
                        }
                    }

                    switch (layoutType) {
                        case LINEAR:
                            lastVisibleItem = ((LinearLayoutManager) layoutManager)
                                    .findLastVisibleItemPosition();
                            break;
                        case GRID:
                            lastVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                            break;
                        case STAGGERED_GRID:
                            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                            // Sized once to the span count; each span reports its own last
                            // position and the largest is taken.
                            if (lastVisiblePositions == null) {
                                lastVisiblePositions = new int[staggeredGridLayoutManager.getSpanCount()];
                            }
                            staggeredGridLayoutManager.findLastVisibleItemPositions(lastVisiblePositions);
                            lastVisibleItem = findMax(lastVisiblePositions);
                            break;
                    }
                }
            });

            shareText = rootView.findViewById(R.id.fragment_app_share);
            bottomBar = rootView.findViewById(R.id.voideo_view);
            cancelButton = rootView.findViewById(R.id.fragment_app_cancle);
            cancelButton.setOnClickListener(cancelClickListener);
            adapter = new VideoAdapter(mainActivity, displayItems);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(this);
            // The send label is a format string filled with the current selection count.
            shareText.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));
            shareText.setOnClickListener(sendClickListener);

            // Loading runs off the calling thread, and its result arrives through handler as
            // message 101.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadVideos();
                }
            }).start();
        }
        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.e("sunn", "VideoFragment>>onResume");
        refreshOnShow();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.e("sunn", "VideoFragment>>setUserVisibleHint");
        super.setUserVisibleHint(isVisibleToUser);
        EventTracker.trackEvent(MyApplication.getInstance(), "Search page",
                "Sliding behavior", "VideoFragment");

    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // SendActivity opens only when at least one file is selected; otherwise a toast asks
            // the user to pick a file.
            if (SelectedFileList.selectedFiles.size() > 0) {
                startActivity(new Intent(mainActivity, SendActivity.class));
                EventTracker.trackEvent(mainActivity, "VideoFragment", "Search for sending");
            } else {
                Toast.makeText(mainActivity, R.string.please_select_file, Toast.LENGTH_LONG).show();
            }
        }
    };
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // 取消选择
            SelectedFileList.selectedFiles.clear();
            shareText.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));
            adapter.notifyDataSetChanged();
            bottomBar.setVisibility(View.GONE);
            // After the selection is cleared, the picture wrapper in slot 3 and the file fragment
            // in slot 5 of mainActivity.fragments are refreshed; the casts assume those slots hold
            // those types.
            FileFragment fileFragment = null;
            PictureFragmentWrap pictureFragmentWrap = null;

            if (mainActivity != null && mainActivity.fragments.get(3) != null) {
                pictureFragmentWrap = (PictureFragmentWrap) mainActivity.fragments.get(3);
                pictureFragmentWrap.refreshCurrent();
            }

            if (mainActivity != null && mainActivity.fragments.get(5) != null) {
                fileFragment = (FileFragment) mainActivity.fragments.get(5);
                fileFragment.refreshSelection();
            }
        }
    };

    /**
     * Runs on the worker thread. Message 101 is posted only when the query completes without an
     * IllegalArgumentException; the cursor is closed in every case.
     */
    private void loadVideos() {
        Cursor cursor = null;
        String[] STORE_IMAGES = {
                MediaStore.Video.Thumbnails.DATA, //视频缩略图的文件路径
                MediaStore.Video.Thumbnails.VIDEO_ID,//视频的id
        };
        String[] projection = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.SIZE
        };

        try {
            loadedItems = new ArrayList<>();

            // No selection or ordering is given, so every external video row comes back in the
            // provider's order.
            cursor = mainActivity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    VideInfo videInfo = new VideInfo();
                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    Cursor thumbCursor = null;
                    if (mainActivity != null) {
                        try {
                            // A separate thumbnail query per video, matched on VIDEO_ID; only the
                            // first thumbnail row's file path is kept, and a failing query just
                            // leaves the thumbnail path unset.
                            thumbCursor = mainActivity.getContentResolver().query(
                                    MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                    STORE_IMAGES,
                                    MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (thumbCursor != null && thumbCursor.moveToFirst()) {
                        String path = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                        videInfo.setFileWriter(path);
                    }
                    if (thumbCursor != null) {
                        thumbCursor.close();
                    }

                    // Projection index 1 is DISPLAY_NAME, stored as the data type, and index 3 is
                    // TITLE, stored as the file name.
                    videInfo.setDataType(cursor.getString(1));
                    videInfo.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                    videInfo.setFileName(cursor.getString(3));
                    if (cursor.getString(4) != null) {
                        float size = cursor.getLong(4);
                        // Sizes use 1024-based units with two decimals: 5242880 bytes give
                        // "5.00MB", 2048 give "2.00KB" and 500 give "500.00B".
                        if (size > 1024 * 1024) {
                            videInfo.setFileSize(new DecimalFormat("0.00").format(size / 1024 / 1024) + "MB");
                        } else if (size > 1024) {
                            videInfo.setFileSize(new DecimalFormat("0.00").format(size / 1024) + "KB");
                        } else {
                            videInfo.setFileSize(new DecimalFormat("0.00").format(size) + "B");
                        }
                    } else {
                        videInfo.setFileSize("");
                    }
                    // Keeps a row only if its title has no colon and its size is above 0 and under
                    // 1024 MB; e.g. a 1536 MB video is left out.
                    if (!videInfo.getFileName().contains(":") && cursor.getLong(4) != 0 && cursor.getLong(4) / 1024f / 1024f < 1024) {
                        loadedItems.add(videInfo);
                    }
                }
            }

            handler.obtainMessage(101).sendToTarget();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    @Override
    public void initData() {
        Log.e("sunn", "VideoFragment>>setOks");
        if (SelectedFileList.selectedFiles.size() != 0) {
            if (bottomBar != null) {
                bottomBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }
        }
        if (shareText != null) {
            shareText.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));
        }
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    // 刷新界面
    public void refreshOnShow() {
        // 应用视频页面重新显示后刷新至选中状态
        if (resumeCount++ != 0) {
            if (SelectedFileList.selectedFiles.size() != 0) {
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
            } else {
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.GONE);
                }
            }
            if (shareText != null) {
                shareText.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity) context;
        EventTracker.trackEvent(context, "VideoFragment", "The file type->Video");
    }

    @Override
    public void onItemClick(View view, int position) {
        if (mainActivity != null) {
            mainActivity.hideAdContainer();
        }
        // The entry's name is the video's display name, type is set to 3, and size is read from
        // disk, which File.length gives as 0 for a missing file.
        VideInfo videInfo = (VideInfo) adapter.getInfo(position);
        P2PFileInfo fileInfo = new P2PFileInfo();
        fileInfo.name = videInfo.getDataType();
        fileInfo.type = 3;
        fileInfo.size = new File(videInfo.getFilePath()).length();
        fileInfo.path = videInfo.getFilePath();
        // contains and remove go through P2PFileInfo's equals, so this new object matches an
        // earlier selection only as far as that equality allows; a zero-size file is never added.
        if (SelectedFileList.selectedFiles.contains(fileInfo)) {
            SelectedFileList.selectedFiles.remove(fileInfo);
        } else {
            if (fileInfo.size != 0) {
                SelectedFileList.selectedFiles.add(fileInfo);
            }
        }
        // The bottom bar follows the selection after every tap: visible when anything is selected,
        // gone when nothing is.
        if (SelectedFileList.selectedFiles.size() != 0) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(cancelClickListener);

        shareText.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));
        adapter.notifyDataSetChanged();
    }
}
