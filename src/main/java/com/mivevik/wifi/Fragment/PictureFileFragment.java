/*
 * Lists JPEG images from the media store, newest first, in a three-column grid and lets the user
 * tick them into the shared send selection. onCreateView builds the view only once and starts a
 * worker thread running loadPictures, which appends to loadedPictures and posts message 103 to
 * PictureFileHandler. onItemsLoaded then copies that list into items, which the adapter holds, and
 * switches between the empty and list views. A click builds a type 1 P2PFileInfo and toggles it in
 * SelectedFileList, while cancel clears the selection and refreshes the music and video tabs.
 * Scroll direction drives the activity's ad container in the same way as the music tab.
 */
package com.mivevik.wifi.Fragment;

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
import android.text.format.Formatter;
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
import com.mivevik.wifi.adapter.PhotoAdapter;
import com.mivevik.wifi.model.IInfo;
import com.mivevik.wifi.model.PictureInfo;
import com.mivevik.wifi.transfer.SelectedFileList;
import com.mivevik.wifi.utils.EventTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PictureFileFragment extends BaseFragment implements PhotoAdapter.PhotoClickListener {

    private View rootView = null;
    /**
     * The adapter's list; onItemsLoaded clears it and refills it from loadedPictures.
     */
    private ArrayList<IInfo> items = new ArrayList<>();
    /**
     * Created once with the fragment and appended to by each loadPictures run; nothing here clears
     * it.
     */
    private ArrayList<IInfo> loadedPictures = new ArrayList<>();
    private LinearLayout emptyLayout;
    private ProgressBar loadingBar;

    private MainActivity mainActivity;
    private View bottomBar;
    private TextView cancelButton;
    private RecyclerView recyclerView;
    private PhotoAdapter pictureAdapter;

    protected AppFragment.LayoutType layoutType;
    private int lastVisiblePosition;
    private int[] lastVisiblePositions;

    /**
     * Returns the largest entry, for example {2, 9, 6} gives 9. Unlike the music tab, there is no
     * null check, so it relies on the caller having already allocated the array.
     */
    private int findMax(int[] positions) {
        int max = positions[0];
        for (int value : positions) {
            if (value > max) {
                max = value;
            }
        }

        return max;
    }

    /**
     * Makes the first refresh call skip the bottom-bar update, since onCreateView has already set
     * it.
     */
    private int resumeCount = 0;

    public TextView shareText;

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

    /**
     * Relies on mainActivity from onAttach and on the views and adapter from onCreateView.
     */
    @Override
    public void onItemClick(View view, int position) {
        mainActivity.hideAdContainer();

        PictureInfo pictureInfo = (PictureInfo) pictureAdapter.getInfo(position);
        P2PFileInfo fileInfo = new P2PFileInfo();
        fileInfo.name = pictureInfo.getDataType();
        // Picture entries use type 1, while the music tab uses 2.
        fileInfo.type = 1;
        fileInfo.size = new File(pictureInfo.getFilePath()).length();
        fileInfo.path = pictureInfo.getFilePath();

        // The toggle depends on P2PFileInfo equality matching this new object to the one added on
        // an earlier click.
        if (SelectedFileList.selectedFiles.contains(fileInfo)) {
            SelectedFileList.selectedFiles.remove(fileInfo);
        } else {
            SelectedFileList.selectedFiles.add(fileInfo);
        }

        if (SelectedFileList.selectedFiles.size() != 0) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }
        cancelButton.setOnClickListener(cancelClickListener);
        shareText.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));

        // Redraws only the clicked cell, since only its tick changed.
        pictureAdapter.notifyItemChanged(position);
    }

    /**
     * Opens SendActivity only when the shared selection is non-empty; otherwise it shows a toast.
     */
    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (SelectedFileList.selectedFiles.size() > 0) {
                EventTracker.trackEvent(getContext(), "I want to send", "app", "picture");
                startActivity(new Intent(getContext(), SendActivity.class));
            } else {
                Toast.makeText(getContext(), R.string.please_select_file, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Clears the selection for every tab, then refreshes the tabs at indexes 2 and 4 of
     * mainActivity.fragments. Those slots must hold a MusicFragment and a VideoFragment, or the
     * casts throw.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SelectedFileList.selectedFiles.clear();
            shareText.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));
            pictureAdapter.notifyDataSetChanged();
            bottomBar.setVisibility(View.GONE);
            if (mainActivity.fragments.get(2) != null) {
                ((MusicFragment) mainActivity.fragments.get(2)).refresh();
            }
            if (mainActivity.fragments.get(4) != null) {
                ((VideoFragment) mainActivity.fragments.get(4)).refreshOnShow();
            }
        }
    };

    /**
     * Runs on the worker thread and sorts by DATE_MODIFIED, newest first. The numeric indexes
     * follow the projection order: 1 DISPLAY_NAME, 2 DATA, 3 TITLE, 4 SIZE.
     */
    public void loadPictures() {
        String[] projections = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_MODIFIED
        };

        String selection = MediaStore.Images.Media.MIME_TYPE + "=?";
        String[] selectionArgs = new String[]{"image/jpeg"};

        Cursor cursor = mainActivity.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projections, selection, selectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " desc"
        );

        if (cursor != null && cursor.moveToFirst()) {
            do {
                PictureInfo pictureInfo = new PictureInfo();
                cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                pictureInfo.setDataType(cursor.getString(1));
                if (cursor.getString(2) != null) {
                    pictureInfo.setFilePath(cursor.getString(2));
                }
                pictureInfo.setFileName(cursor.getString(3));

                // Formatter.formatFileSize gives a locale-aware size text; if it throws, the size
                // becomes empty and the image is dropped below.
                float pictureSize = cursor.getInt(4);
                try {

                    pictureInfo.setFileSize(Formatter.formatFileSize(mainActivity, (long) pictureSize));
                } catch (Exception e) {
                    pictureInfo.setFileSize("");
                }
                // Keeps an image when its title is null or has no colon and its size text is
                // non-empty.
                if ((pictureInfo.getFileName() == null || !pictureInfo.getFileName().contains(":"))
                        && !pictureInfo.getFileSize().equals("")) {
                    loadedPictures.add(pictureInfo);
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        // Posted after the cursor is closed; the handler field exists from construction, so it is
        // ready before any load thread starts.
        handler.obtainMessage(103).sendToTarget();
    }

    /**
     * Called from onResume. The first call skips only the bar update. The label needs the fragment
     * attached for getResources, and the adapter is rebound on every call.
     */
    public void refresh() {
        if (resumeCount++ != 0) {
            if (SelectedFileList.selectedFiles.size() != 0) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
        }
        if (isAdded()) {
            shareText.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));
        }

        pictureAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the handler's thread; message 103 is the only message acted on.
     */
    private void onItemsLoaded(Message msg) {
        switch (msg.what) {
            case 103:
                // picture list loaded
                items.clear();
                items.addAll(new ArrayList<>(loadedPictures));
                emptyLayout = (LinearLayout) rootView.findViewById(R.id.fragment_image_ll);
                loadingBar = (ProgressBar) rootView.findViewById(R.id.fragment_image_loading);
                // Shows the empty view when the query found nothing; either way the loading
                // spinner is hidden.
                if (items.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.INVISIBLE);
                } else {
                    emptyLayout.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.INVISIBLE);
                }

                pictureAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires the host to be MainActivity, or this cast throws; later clicks, loading and ad
        // calls use this reference.
        mainActivity = (MainActivity) context;

        EventTracker.trackEvent(context, "PictureFileFragment", "The file type->Picture");
    }

    /**
     * Handler is built with no Looper argument, so it binds to the thread that constructs the
     * fragment, where onItemsLoaded then runs.
     */
    private Handler handler = new PictureFileHandler(PictureFileFragment.this);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset on every onCreateView call, including those that reuse the cached rootView.
        MainActivity.pendingTab = 0;

        // View initialization
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_image, container, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_app_recyclerview);
            shareText = (TextView) rootView.findViewById(R.id.fragment_app_share);
            bottomBar = (View) rootView.findViewById(R.id.picture_file_view);
            cancelButton = (TextView) rootView.findViewById(R.id.fragment_app_cancle);
            cancelButton.setOnClickListener(cancelClickListener);

            // Three-column grid. As a LinearLayoutManager subclass it is classed as LINEAR in
            // onScrolled, and the adapter is given the same column count.
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
            pictureAdapter = new PhotoAdapter(getContext(), items, 3);
            recyclerView.setAdapter(pictureAdapter);
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    scrollState = newState;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    // At rest, if the last visible position reaches the final item, the ad is
                    // hidden and stays hidden until an upward scroll of more than 4 px.
                    if (visibleItemCount > 0 && scrollState == RecyclerView.SCROLL_STATE_IDLE && lastVisiblePosition >= totalItemCount - 1) {
                        canLoadMore = false;
                        mainActivity.hideAdContainer();
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (Math.abs(dy) > 4) {
                        if (dy > 0) {
                            if (canLoadMore) {
                                mainActivity.showAdContainer();
                            }
                        } else { // scrolling up
                            canLoadMore = true;
                            mainActivity.hideAdContainer();
                        }
                    }

                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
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

            pictureAdapter.setOnItemClickListener(this);

            // Sets the bar from any selection already made in other tabs before this view first
            // appears.
            if (SelectedFileList.selectedFiles.size() != 0) {
                bottomBar.setVisibility(View.VISIBLE);
            } else {
                bottomBar.setVisibility(View.GONE);
            }
            shareText.setText(String.format(getResources().getString(R.string.send), SelectedFileList.selectedFiles.size()));
            shareText.setOnClickListener(sendClickListener);

            // Loads off the main thread; loadPictures posts message 103 itself when it finishes.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadPictures();
                }
            }).start();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    // A Handler to avoid memory leak when the Fragment is destroyed.
    private static class PictureFileHandler extends Handler {
        /**
         * A message that arrives after the fragment has been collected is dropped. Unlike the
         * music handler, this one does not check whether the activity is finishing.
         */
        private final WeakReference<PictureFileFragment> fragmentRef;

        public PictureFileHandler(PictureFileFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PictureFileFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.onItemsLoaded(msg);
            }
        }
    }

    private boolean canLoadMore = true; // true when scrolling up
    private int scrollState = RecyclerView.SCROLL_STATE_IDLE;
}
