/*
 * Lists JPG photos from the device camera folder, groups them by the calendar day they were last
 * modified, and lets the user toggle them in and out of the shared SelectedFileList before
 * sending. onCreateView builds the view once, binds the adapter to `categories` and starts a
 * background thread running loadCameraFiles. That method fills `files` and `cgrList` and posts
 * message 103, which handleCategoryUpdate turns into adapter data and empty/loading visibility.
 * The static selection list drives the bottom bar and send-count label, which are re-synced on
 * item clicks, cancel, initData and every resume after the first. A scroll listener shows or hides
 * the host activity's ad container by scroll direction and by whether the list has reached its
 * end.
 */
package com.mivevik.wifi.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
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
import com.mivevik.wifi.adapter.CameraCategoryAdapter;
import com.mivevik.wifi.model.CameraFileCategory;
import com.mivevik.wifi.transfer.SelectedFileList;
import com.mivevik.wifi.utils.EventTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class CameraFileFragment2 extends BaseFragment implements CameraCategoryAdapter.OnCategoryItemClickListener {


    public static final Object LOCK = new Object();
    private View rootView = null;
    private RecyclerView recyclerView;
    private ArrayList<CameraFileCategory> categories = new ArrayList<CameraFileCategory>();
    private CameraCategoryAdapter adapter;
    private TextView shareButton;
    private View bottomBar;
    private TextView cancelButton;
    /**
     * JPG files from the camera folder, appended by loadCameraFiles on its worker thread in
     * newest-first order.
     */
    private ArrayList<File> files = new ArrayList<>();
    /**
     * Day groups built on the loader thread; handleCategoryUpdate copies them into `categories`,
     * the list the adapter reads.
     */
    ArrayList<CameraFileCategory> cgrList = new ArrayList<>();
    /**
     * Counts onResume calls; refreshSelectionState skips the first one because onCreateView has
     * just set up the same views.
     */
    private int resumeCount = 0;
    /**
     * Single Calendar reused by formatDate instead of creating one per file.
     */
    Calendar c = Calendar.getInstance();
    private LinearLayout emptyLayout;
    private ProgressBar loadingBar;
    /**
     * Delivers the loader's completion message; FragmentHandler holds the fragment weakly so a
     * pending message does not keep a discarded fragment alive.
     */
    private Handler handler = new FragmentHandler(this);
    private MainActivity mainActivity;
    /**
     * Cleared when the list comes to rest at its last item, which stops forward scrolls from
     * showing the ad again until the user scrolls back.
     */
    private boolean appbarEnable = true;
    /**
     * Written in onScrolled and read in onScrollStateChanged to detect that the end of the list is
     * visible.
     */
    private int lastVisiblePosition;
    private int[] lastVisiblePositions;
    private int scrollState = 0;
    /**
     * Layout type of the RecyclerView, detected on the first scroll.
     */
    protected AppFragment.LayoutType layoutType;

    /**
     * Returns the largest value in the array.
     */
    private int maxValue(int[] arrays) {
        // Needs a non-empty array; an empty one throws on this read. Example: {3, 7, 5} returns 7.
        int max = arrays[0];
        for (int i = 0; i < arrays.length; i++) {
            max = max >= arrays[i] ? max : arrays[i];
        }
        return max;
    }

    private static class FragmentHandler extends Handler {
        private final WeakReference<CameraFileFragment2> fragmentRef;

        public FragmentHandler(CameraFileFragment2 fragment) {
            super();
            fragmentRef = new WeakReference<CameraFileFragment2>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the fragment has been collected, in which case the message is dropped.
            CameraFileFragment2 fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.handleCategoryUpdate(msg);
            }
        }
    }

    private void handleCategoryUpdate(Message msg) {
        switch (msg.what) {
            // 103 is the only code handled; loadCameraFiles posts it once loading finishes.
            case 103:
                categories.clear();
                // Replaces the adapter's data wholesale with the loader's result, then
                // notifyDataSetChanged below redraws it.
                categories.addAll(new ArrayList<CameraFileCategory>(cgrList));
                emptyLayout = (LinearLayout) rootView.findViewById(R.id.fragment_camera_image_ll);
                loadingBar = (ProgressBar) rootView.findViewById(R.id.fragment_camera_image_loading);
                // The loading bar is hidden in both branches; only the empty-state layout depends
                // on whether any day group was found.
                if (categories.size() == 0) {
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

    /**
     * Builds a year-month-day key without zero padding; Calendar months are zero-based, hence the
     * +1, so day 5 of the first month gives YEAR-1-5. loadCameraFiles groups files by comparing
     * these strings.
     */
    public String formatDate(long timeStamp) {
        Date date = new Date(timeStamp);
        String date_c = "";
        c.setTime(date);
        date_c = c.get(Calendar.YEAR) + "-";
        date_c += c.get(Calendar.MONTH) + 1 + "-";
        date_c += c.get(Calendar.DAY_OF_MONTH) + "";
        return date_c;
    }


    /**
     * The null checks allow this to run before onCreateView has looked up the views.
     */
    @Override
    public void initData() {
        if (SelectedFileList.selectedFiles.size() != 0) {
            if (bottomBar != null) {
                bottomBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
            }
        }
        if (shareButton != null) {
            shareButton.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));
        }

    }

    @Override
    public void onItemClick(int categoryIndex, int fileIndex) {
        mainActivity.hideAdContainer();
        // Looks up the tapped file through the adapter's category list, by category and by
        // position within it.
        File mFile = adapter.getItem(categoryIndex).mCategoryItem.get(fileIndex);
        // A new descriptor is built on every tap, so selecting and deselecting rely on the
        // selection list matching entries equal to one built from the same file.
        P2PFileInfo mInfo = new P2PFileInfo();
        mInfo.name = mFile.getName();
        mInfo.type = 1;
        mInfo.size = mFile.length();
        mInfo.path = mFile.getAbsolutePath();
        if (SelectedFileList.selectedFiles.contains(mInfo)) {
            SelectedFileList.selectedFiles.remove(mInfo);
        } else {
            SelectedFileList.selectedFiles.add(mInfo);
        }
        if (SelectedFileList.selectedFiles.size() != 0) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        // Re-attaches the same listener that onCreateView already set on the cancel button.
        cancelButton.setOnClickListener(cancelClickListener);

        shareButton.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));
        // Redraws every row so selection marks follow the updated list.
        adapter.notifyDataSetChanged();
    }

    /**
     * Sorts the files by last modified time, newest first.
     */
    public void sortByModifiedTime(File[] files) {
        // Newest first: for file1 modified at 100 and file2 at 200, diff is 100, so 1 is returned
        // and file1 sorts after file2. Reducing the long difference to its sign avoids casting it
        // to int, which could overflow.
        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {
                File file1 = (File) o1;
                File file2 = (File) o2;
                long diff = file2.lastModified() - file1.lastModified();
                if (diff > 0)
                    return 1;
                else if (diff == 0)
                    return 0;
                else
                    return -1;
            }

            public boolean equals(Object obj) {
                return true;
            }
        });
    }

    public void loadCameraFiles() {
        // Primary location is DCIM/Camera on external storage; DCIM/100MEDIA is tried only when
        // that folder does not exist.
        String cameraPath = Environment.getExternalStorageDirectory()
                + File.separator + Environment.DIRECTORY_DCIM
                + File.separator + "Camera" + File.separator;

        File cameraFolder = new File(cameraPath);
        if (!cameraFolder.exists()) {
            cameraPath = Environment.getExternalStorageDirectory()
                    + File.separator + "DCIM/100MEDIA"
                    + File.separator;
            cameraFolder = new File(cameraPath);
        }
        // listFiles returns null for a non-directory or on an I/O error, so it is checked before
        // the array is used.
        if (cameraFolder != null && cameraFolder.isDirectory() && cameraFolder.listFiles() != null)
            if (cameraFolder.exists() || cameraFolder.listFiles().length != 0) {
                File[] tempList = cameraFolder.listFiles();
                // Sorting happens before filtering, so `files` keeps newest-first order.
                if (tempList.length >= 2) {
                    sortByModifiedTime(tempList);
                }
                if (tempList.length > 0) {
                    for (File f : tempList) {
                        if (!f.isFile()) {
                            continue;
                        }
                        // The suffix check is case-sensitive, so names ending in upper-case JPG
                        // are skipped.
                        if (!f.getName().endsWith("jpg")) {
                            continue;
                        }
                        if (f.getName().contains(":")) {
                            continue;
                        }
                        files.add(f);
                    }
                }

            }
        // Because `files` is sorted newest first, photos from the same day are adjacent, and a
        // single pass starts a new group whenever the day key changes.
        if (files.size() != 0) {
            CameraFileCategory category;
            long modifiedTime = files.get(0).lastModified();
            String currentDate = formatDate(modifiedTime);
            category = new CameraFileCategory(currentDate);
            // With one file the loop below is bypassed and its single group is added directly.
            if (files.size() == 1) {
                category.addItem(files.get(0));
                cgrList.add(category);
            } else {
                for (int i = 0; i < files.size(); i++) {
                    File file = files.get(i);
                    long date = file.lastModified();
                    String date_c = formatDate(date);
                    if (date_c.equals(currentDate)) {
                        category.addItem(file);
                    } else {
                        cgrList.add(category);
                        currentDate = formatDate(date);
                        category = new CameraFileCategory(date_c);
                        category.addItem(file);
                    }
                    // The last group is never closed by a change of day, so it is added after the
                    // final file. Example: days A, A, B give group A with two files, then group B
                    // added here.
                    if (i == files.size() - 1) {
                        cgrList.add(category);
                    }
                }
            }
        }

        // Posted even when nothing was found, so the loading bar is hidden and the empty state
        // shown.
        handler.obtainMessage(103).sendToTarget();

    }

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // SendActivity is opened only when at least one file is selected; otherwise a toast
            // asks for a selection.
            if (SelectedFileList.selectedFiles.size() > 0) {
                EventTracker.trackEvent(mainActivity, "I want to send", "app", "camera");
                startActivity(new Intent(getContext(), SendActivity.class));
            } else {
                Toast.makeText(getContext(), R.string.please_select_file, Toast.LENGTH_LONG).show();
            }
        }
    };
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clearing the shared selection also affects other tabs, so the fragments in slots 2
            // and 4, cast to music and video fragments, are refreshed when present.
            SelectedFileList.selectedFiles.clear();
            shareButton.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));
            adapter.notifyDataSetChanged();
            bottomBar.setVisibility(View.GONE);
            if (mainActivity.fragments.get(2) != null) {
                ((MusicFragment) mainActivity.fragments.get(2)).refresh();
            }
            if (mainActivity.fragments.get(4) != null) {
                ((VideoFragment) mainActivity.fragments.get(4)).refreshOnShow();
            }
        }
    };
    private Runnable pendingTask = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host activity to be a MainActivity; mainActivity is used for ads,
        // tracking and the other tabs.
        mainActivity = (MainActivity) context;
        EventTracker.trackEvent(context, "CameraFileFragment2", "The file type->Camera");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.pendingTab = 0;
        // rootView is kept across view recreation, so inflation, listener setup and the background
        // load happen only once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_camera_image2, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_camera_recyclerview);
            recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Movements of 4 pixels or fewer are ignored; a forward scroll shows the ad
                    // only while appbarEnable is set, and a backward scroll re-enables it and
                    // hides the ad.
                    boolean hideAd = Math.abs(dy) > 4;
                    if (hideAd){
                        if (dy > 0) {
                            if (appbarEnable){
                                mainActivity.showAdContainer();
                            }
                        } else {
                            appbarEnable = true;
                            mainActivity.hideAdContainer();
                        }
                    }
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    // Detected once on the first scroll. A GridLayoutManager is a
                    // LinearLayoutManager subclass, so it takes the LINEAR branch here.
                    if (layoutType == null) {
                        if (layoutManager instanceof LinearLayoutManager) {
                            layoutType = AppFragment.LayoutType.LINEAR;
                        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                            layoutType = AppFragment.LayoutType.STAGGERED_GRID;
                        } else {
                            throw new RuntimeException(
                                    "Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
                        }
                    }

                    switch (layoutType) {
                        case LINEAR:
                            lastVisiblePosition = ((LinearLayoutManager) layoutManager)
                                    .findLastVisibleItemPosition();
                            break;
                        case GRID:
                            lastVisiblePosition = ((GridLayoutManager) layoutManager)
                                    .findLastVisibleItemPosition();
                            break;
                        case STAGGERED_GRID:
                            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                            // Allocated once, sized by the span count, and reused on later
                            // scrolls.
                            if (lastVisiblePositions == null)
                                lastVisiblePositions = new int[staggeredGridLayoutManager
                                        .getSpanCount()];
                            staggeredGridLayoutManager
                                    .findLastVisibleItemPositions(lastVisiblePositions);
                            lastVisiblePosition = maxValue(lastVisiblePositions);
                            break;
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    scrollState = newState;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    // Triggers when the list stops with its last item visible, e.g. 10 items and
                    // lastVisiblePosition 9, since 9 >= 10 - 1.
                    if (visibleItemCount > 0 && scrollState == RecyclerView.SCROLL_STATE_IDLE && (lastVisiblePosition >= totalItemCount - 1)) {
                        appbarEnable = false;
                        mainActivity.hideAdContainer();
                    }
                }
            });
            shareButton = (TextView) rootView.findViewById(R.id.fragment_app_share);
            bottomBar = rootView.findViewById(R.id.camera_image_view);
            cancelButton = (TextView) rootView.findViewById(R.id.fragment_app_cancle);
            cancelButton.setOnClickListener(cancelClickListener);

            // Falls back to getContext when mainActivity is null.
            if (mainActivity != null) {
                adapter = new CameraCategoryAdapter(mainActivity, categories);
            } else {
                adapter = new CameraCategoryAdapter(getContext(), categories);
            }
            recyclerView.setAdapter(adapter);
            adapter.setListener(this);
            if (SelectedFileList.selectedFiles.size() != 0) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
            shareButton.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));
            shareButton.setOnClickListener(shareClickListener);

            // Listing the folder and reading modification times happens off the main thread;
            // results reach the UI through the handler's message 103.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadCameraFiles();
                }
            }).start();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSelectionState();
    }

    public void refreshSelectionState() {
        // The post-increment lets the first call, from the first onResume, see 0 and skip; later
        // resumes re-sync the bar, label and rows, since other screens may have changed the shared
        // selection.
        if (resumeCount++ != 0) {
            if (SelectedFileList.selectedFiles.size() != 0) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
            if (shareButton != null) {
                shareButton.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));
            }
            adapter.notifyDataSetChanged();
        }

    }
}
