/*
 * Lists the device's installed non-system apps in a four-column grid so the user can pick APKs to
 * send, sharing the selection with other tabs through SelectedFileList.selectedFiles. onCreateView
 * builds the views once and starts a background thread that collects app entries into allApps.
 * That thread then signals AppHandler, which copies the entries into appList on the main thread
 * and refreshes the adapter. Tapping an item toggles a P2PFileInfo in the shared selection and
 * updates the bottom send bar, and the send button opens SendActivity. The keyboard search action
 * filters appList into searchResults, and the full list comes back when the text is cleared or the
 * page's visibility hint changes.
 */
package com.mivevik.wifi.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
import com.mivevik.wifi.adapter.AppListAdapter;
import com.mivevik.wifi.model.AppInfo;
import com.mivevik.wifi.transfer.SelectedFileList;
import com.mivevik.wifi.utils.AppUtils;
import com.mivevik.wifi.utils.DeviceUtils;
import com.mivevik.wifi.utils.EventTracker;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AppFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener,
        AppListAdapter.OnItemClickListener {

    private View rootView = null;
    /**
     * Backing list handed to the adapter. It stays empty until AppHandler copies allApps into it,
     * and search swaps adapter.apps away from it and back without changing its contents.
     */
    private ArrayList<AppInfo> appList = new ArrayList<>();
    private AppHandler handler;
    private PackageManager packageManager;
    /**
     * Built on the loader thread in loadInstalledApps and read on the main thread only after the
     * what==1 message arrives, so the main thread never sees it half filled.
     */
    private ArrayList<AppInfo> allApps;
    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    //发送相关
    private TextView sendButton;
    private LinearLayout emptyLayout;
    private ProgressBar loadingBar;
    //搜索的结果
    private ArrayList<AppInfo> searchResults = new ArrayList<>();
    private EditText searchInput;
    private View bottomBar;
    private String searchText;
    private TextView cancelButton;

    /**
     * Whether scrolling up may show the activity's ad container. It is cleared once the list
     * settles at its last item and set again by any downward scroll.
     */
    private boolean toolbarVisible = true;
    //last visible position of list
    private int lastVisiblePosition;
    //滑动状态
    private int scrollState = 0;

    public enum LayoutType {
        LINEAR, GRID, STAGGERED_GRID
    }

    /**
     * Null until the first onScrolled, which derives it from the RecyclerView's layout manager.
     */
    protected LayoutType layoutType;
    /**
     * Sized lazily to the staggered grid's span count and reused on each scroll.
     */
    private int[] lastVisiblePositions;
    /**
     * Holds the sourceDir of the last entry buildAppInfo resolved.
     */
    public String lastApkPath;
    public MainActivity activity;

    /**
     * Returns the largest entry. The array needs at least one element because index 0 seeds the
     * maximum; for spans reporting {7, 9, 8} it returns 9.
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

    @SuppressLint("HandlerLeak")
    private class AppHandler extends Handler {
        private WeakReference<AppFragment> fragmentRef;

        public AppHandler(AppFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AppFragment fragment = fragmentRef.get();
            // Drops the message when the fragment has been collected or its activity is gone or
            // finishing, since the views below would then be stale.
            if (null == fragment || null == fragment.getActivity() || fragment.getActivity().isFinishing()) {
                return;
            }

            switch (msg.what) {

                case 1:
                    appList.clear();
                    // Copies the finished list into appList instead of replacing the reference,
                    // because the adapter holds that same appList object.
                    appList.addAll(new ArrayList<>(allApps));
                    emptyLayout = (LinearLayout) rootView.findViewById(R.id.fragment_app_ll);
                    loadingBar = (ProgressBar) rootView.findViewById(R.id.fragment_app_loading);
                    // An empty list shows the empty placeholder, and either way the loading
                    // spinner is hidden once loading is done.
                    if (appList.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                        loadingBar.setVisibility(View.INVISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.INVISIBLE);
                        loadingBar.setVisibility(View.INVISIBLE);
                    }
                    fragment.adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

    }

    //获取图标名字路径，还有包名
    private AppInfo buildAppInfo(ApplicationInfo pkg) {
        // Builds a list entry from an installed package, or returns null when its APK path is
        // null, its package can no longer be found, or the file reports a length of zero or less.
        // The label gets ".apk" appended so it reads as a file name.
        AppInfo appInfo = new AppInfo();
        appInfo.appLabel = DeviceUtils.cleanName(pkg.loadLabel(packageManager).toString()) + ".apk";
        appInfo.appIcon = pkg.loadIcon(packageManager);
        appInfo.pkgName = pkg.packageName;
        appInfo.show = "true";

        String appFile = null;
        try {
            appFile = activity
                    .getPackageManager()
                    .getApplicationInfo(pkg.packageName, 0)
                    .sourceDir;
            if (appFile == null)
                return null;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        appInfo.appFilePath = appFile;
        // Side effect: remembers the path of the most recent entry built, overwritten on each
        // successful lookup.
        lastApkPath = appFile;

        File file = new File(appFile);
        long size = file.length();
        if (size <= 0) {
            return null;
        }
        appInfo.appSize = AppUtils.formatFileSize(size);

        return appInfo;
    }

    /**
     * 取消Button click事件
     * 第一点：当选中的个数为0，隐藏掉底部的发送栏
     * 第二点：想当某个app点中后取消时，变成了默认的值，取消了记忆状态
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clearing the shared selection affects every tab, so the first and third fragments
            // held by the activity are asked to redraw their own selection state too.
            SelectedFileList.selectedFiles.clear();
            sendButton.setText(String.format(getResources().getString(R.string.send),
                    SelectedFileList.selectedFiles.size()));
            adapter.notifyDataSetChanged();
            bottomBar.setVisibility(View.GONE);
            if (activity.fragments.get(0) != null) {
                ((SearcFragment) activity.fragments.get(0)).refreshSelection();
            }

            if (activity.fragments.get(2) != null) {
                ((MusicFragment) activity.fragments.get(2)).refresh();
            }
        }
    };

    @Override
    public void initData() {
        // Restores the send bar when a selection made in another tab exists. adapter is assigned
        // after bottomBar in onCreateView, so a non-null adapter means the bar has been found.
        if (SelectedFileList.selectedFiles.size() != 0) {
            if (adapter != null) {
                bottomBar.setVisibility(View.VISIBLE);
            }
            if (sendButton != null) {
                sendButton.setText(String.format(getResources().getString(R.string.send),
                        SelectedFileList.selectedFiles.size()));
            }
        }
    }


    @Override
    public void onItemClick(View view, int position) {
        activity.hideAdContainer();
        AppInfo file = null;
        try {
            file = adapter.getItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Builds a transfer record from the tapped entry, with the size read from the APK file at
        // tap time. A new object is built on every tap, so whether contains and remove find the
        // earlier record depends on how P2PFileInfo defines equality.
        P2PFileInfo p2pFileInfo = new P2PFileInfo();
        p2pFileInfo.name = file.getFileName();
        p2pFileInfo.type = 0;
        p2pFileInfo.size = new File(file.getFilePath()).length();
        p2pFileInfo.path = file.getFilePath();
        //如果已经在这个里边
        if (SelectedFileList.selectedFiles.contains(p2pFileInfo)) {
            SelectedFileList.selectedFiles.remove(p2pFileInfo);
        } else {
            SelectedFileList.selectedFiles.add(p2pFileInfo);
        }

        // The bar stays visible while anything is selected in any tab, not just apps.
        if (SelectedFileList.selectedFiles.size() != 0) {
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            bottomBar.setVisibility(View.GONE);
        }

        cancelButton.setOnClickListener(cancelClickListener);
        adapter.notifyDataSetChanged();
        sendButton.setText(String.format(getResources().getString(R.string.send),
                SelectedFileList.selectedFiles.size()));
    }

    //获取MainActivity
    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    public int resumeCount = 0;

    //刷新sendButton
    public void refreshSendBar() {
        // The first call, from the first onResume, is skipped because onCreateView has just set
        // the bar. For example, a count of 0 skips and becomes 1, and every later resume
        // refreshes.
        if (resumeCount++ != 0) {
            if (SelectedFileList.selectedFiles.size() != 0) {
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.VISIBLE);
                }
                if (sendButton != null) {
                    sendButton.setText(String.format(getResources().getString(R.string.send),
                            SelectedFileList.selectedFiles.size()));
                }
            } else {
                if (bottomBar != null) {
                    bottomBar.setVisibility(View.GONE);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (MainActivity) context;
        //统计用户选择view
        EventTracker.trackEvent(activity, "AppFragment", "The file type->app");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_app_share:
                // Sending needs at least one selected file; otherwise a toast asks the user to
                // pick one.
                if (SelectedFileList.selectedFiles.size() > 0) {
                    //统计点击事件
                    EventTracker.trackEvent(activity, "I want to send", "app", "send");
                    startActivity(new Intent(getContext(), SendActivity.class));
                } else {
                    Toast.makeText(getContext(), R.string.please_select_file, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is kept across view recreation, so the views, adapter and loader thread
        // are set up only on the first call, and later calls return the same view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_app, container, false);
            handler = new AppHandler(this);
            recyclerView = (RecyclerView) rootView
                    .findViewById(R.id.fragment_app_recycleview);

            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    //定义上滑到了什么地方才会显示出banner
                    boolean isSignificantDelta = Math.abs(dy) > 4;
                    if (isSignificantDelta) {
                        // dy > 0 means the content moves up. The container reappears only if the
                        // list has not settled at its end since the last downward scroll.
                        if (dy > 0) {  //上滑的时候
                            if (toolbarVisible) {
                                activity.showAdContainer();
                            }
                        } else {
                            //下滑隐藏
                            toolbarVisible = true;
                            activity.hideAdContainer();
                        }
                    }
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutType == null) {
                        // GridLayoutManager extends LinearLayoutManager, so the grid set in
                        // onCreateView is classified LINEAR here.
                        if (layoutManager instanceof LinearLayoutManager) {
                            layoutType = LayoutType.LINEAR;
                        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                            layoutType = LayoutType.STAGGERED_GRID;
                        } else {
                            // Any other layout manager is rejected on the first scroll.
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
                            if (lastVisiblePositions == null) {
                                lastVisiblePositions = new int[staggeredGridLayoutManager.getSpanCount()];
                            }
                            staggeredGridLayoutManager
                                    .findLastVisibleItemPositions(lastVisiblePositions);
                            lastVisiblePosition = findMax(lastVisiblePositions);
                            break;
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    scrollState = newState;
                    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                    int visibleItemCount = lm.getChildCount();
                    int totalItemCount = lm.getItemCount();

                    // When scrolling stops with the last item visible, the container is hidden and
                    // stays hidden until a downward scroll. For example, with 40 items and
                    // position 39 visible, 39 >= 39 holds.
                    if (visibleItemCount > 0
                            && scrollState == RecyclerView.SCROLL_STATE_IDLE
                            && lastVisiblePosition >= totalItemCount - 1) {
                        toolbarVisible = false;
                        activity.hideAdContainer();
                    }
                }
            });
            recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
            bottomBar = rootView.findViewById(R.id.fs);

            //单独开辟线程来获取所有的app
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    loadInstalledApps();
                    Message msg = Message.obtain();
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            });
            thread.start();

            // The adapter starts with the still-empty appList and is refreshed when the handler
            // message arrives.
            adapter = new AppListAdapter(activity, appList);
            recyclerView.setAdapter(adapter);
            adapter.setListener(this);

            searchInput = (EditText) rootView.findViewById(R.id.action_searc);

            sendButton = (TextView) rootView.findViewById(R.id.fragment_app_share);
            cancelButton = (TextView) rootView.findViewById(R.id.fragment_app_cancle);
            cancelButton.setOnClickListener(cancelClickListener);

            sendButton.setText(String.format(getResources().getString(R.string.send),
                    SelectedFileList.selectedFiles.size()));
            sendButton.setOnClickListener(this);
        }

        //放在前边会为空！！！
        setupSearchListeners();

        return rootView;
    }

    /**
     * 添加了所有的监听事件
     */

    private void setupSearchListeners() {
        // Runs on every onCreateView call, after the block above has assigned searchInput.
        searchInput.setOnEditorActionListener(this);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //得到被监视的对象
                searchText = searchInput.getText().toString();
                // Only an emptied field acts here: it restores the full list, hides the
                // placeholder and closes the keyboard. Typed text filters nothing until the search
                // key is pressed.
                if (searchText.length() == 0) {
                    if (emptyLayout != null) {
                        emptyLayout.setVisibility(View.GONE);
                    }
                    //隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) activity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
                    //文本清空时还原完整列表
                    adapter.apps = appList;
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }


    //加载上面的所有包
    private void loadInstalledApps() {

        List<ApplicationInfo> appInfos;
        AppInfo appInfo;
        // Stores the application's package manager in the field that buildAppInfo reads labels and
        // icons through.
        packageManager = MyApplication.getInstance().getPackageManager();
        //拿到手机上所有的apk文件
        appInfos = packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

        allApps = new ArrayList<>();
        allApps.clear();

        for (ApplicationInfo app : appInfos) {
            // FLAG_SYSTEM is a single positive bit, so the masked value is zero exactly for apps
            // not marked as system apps, and only those are listed.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                appInfo = buildAppInfo(app);
                // Duplicates are dropped by AppInfo equality, and file names containing ':' are
                // skipped, the same exclusion the search applies.
                if (appInfo != null && !allApps.contains(appInfo)) {
                    //拿到名字
                    String fileName = appInfo.getFileName();
                    if (!fileName.contains(":")) {
                        allApps.add(appInfo);
                    }
                }
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionID, KeyEvent event) {
        //当点击完搜索键后会执行此方法
        boolean isHandled = false;
        // Other editor actions return false so their default handling still runs.
        if (actionID == EditorInfo.IME_ACTION_SEARCH) {
            //隐藏输入法
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(),0);
            //清空搜索的结果
            searchResults.clear();

            for (int i = 0; i < appList.size(); i++) {
                // Case-insensitive substring match of the typed text against each file name; for
                // example, "note" matches "My Notes.apk".
                if (appList.get(i).getFileName().toLowerCase().contains(view.getText().toString().toLowerCase()) && !appList.get(i).getFileName().contains(":")) {
                    searchResults.add(appList.get(i));
                }
            }

            // Both branches show searchResults. An empty result adds the empty layout, and a
            // found one hides it.
            if (searchResults.size() > 0) {
                adapter.apps = searchResults;
                adapter.notifyDataSetChanged();
                if (emptyLayout != null) {
                    emptyLayout.setVisibility(View.GONE);
                }
            } else {
                adapter.apps = searchResults;
                adapter.notifyDataSetChanged();
                if (emptyLayout != null) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }
            }
            isHandled = true;
        }

        return isHandled;

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshSendBar();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A page change with search results present restores appList in the adapter and clears the
        // results. The typed text is left in the field.
        if (searchResults.size() > 0) {
            if (adapter != null && appList != null) {
                adapter.apps = appList;
                adapter.notifyDataSetChanged();
                //还原后直接清空
                searchResults.clear();
            }

            //统计搜索状态
            EventTracker.trackEvent(activity, "Search page", "Sliding behavior",
                    "AppFragment");
        }
    }
}
