/*
 * Runs the main screen: a drawer of menu entries, a toolbar, and a ViewPager of six fragment tabs,
 * plus dialogs for version updates and rating. onCreate sends users without a saved profile to
 * registration and queues any file shared in through ACTION_SEND into SelectedFileList before
 * opening the send screen. It then builds the views and fragments in that order, because
 * initFragments needs the tab layout and pager that initViews looks up. Version checks run on
 * background threads that store the parsed flag in hasUpdate and post to updateHandler, which
 * shows dialogs on the main thread. currentPage, kept by the pager listener, decides which
 * fragment onResume refreshes.
 */
package com.mivevik.wifi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.atwal.wakeup.service.WakeupService;
import com.selrilio.duoduo.p2pmanager.p2pentity.P2PFileInfo;
import com.mivevik.wifi.Fragment.AppFragment;
import com.mivevik.wifi.Fragment.FileFragment;
import com.mivevik.wifi.Fragment.MusicFragment;
import com.mivevik.wifi.Fragment.PictureFragmentWrap;
import com.mivevik.wifi.Fragment.SearcFragment;
import com.mivevik.wifi.Fragment.VideoFragment;
import com.mivevik.wifi.MyApplication;
import com.mivevik.wifi.R;
import com.mivevik.wifi.adapter.FragmentAdapter;
import com.mivevik.wifi.base.BaseActivity;
import com.mivevik.wifi.transfer.SelectedFileList;
import com.mivevik.wifi.utils.AppUtils;
import com.mivevik.wifi.utils.EventTracker;
import com.mivevik.wifi.utils.FileCopier;
import com.mivevik.wifi.utils.Logger;
import com.mivevik.wifi.utils.MainThreadToast;
import com.mivevik.wifi.utils.VersionFetcher;
import com.mivevik.wifi.utils.WifiUtils;
import com.mivevik.wifi.view.CircleImageView;
import com.mivevik.wifi.view.SmileBar;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so the two-second double-press window is shared by every instance of this activity
     * and survives recreation while the process lives.
     */
    private static Boolean backPressed = false;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * The order of this list fixes the page indices used elsewhere: 0 search, 1 apps, 2 music, 3
     * pictures, 4 video, 5 files. onResume and the image tab rely on these indices.
     */
    public List<Fragment> fragments;
    private List<String> tabTitles;

    private FragmentAdapter pagerAdapter;
    private DrawerLayout drawerLayout;

    /**
     * Updated only by onPageSelected and starts at 0, so onResume refreshes no fragment until the
     * user moves off the first page.
     */
    public int currentPage;
    private String[] menuItems;
    private NavigationView navigationView;

    private AlertDialog versionDialog;

    //Header
    private CircleImageView headerIcon;
    private TextView headerName;
    public TextView acceptedFileItem;
    public TextView shareItem;
    public TextView commentItem;
    public TextView feedbackItem;
    public TextView userGuideItem;
    public TextView settingItem;
    public TextView updateItem;
    public TextView settingButton;
    private SmileBar ratingBar;
    private TextView ratingDescription;
    /**
     * Set to 6 by onResume when the files page is showing.
     */
    public static int pendingTab;
    /**
     * Read and cleared only in onResume; while it stays false, the rating counters stored through
     * AppUtils do not move.
     */
    public static boolean ratingPending = false;
    /**
     * Holds the path resolved from an incoming share; it stays null when the intent carries no
     * usable stream.
     */
    private String sharedFilePath;

    private TextView appShareButton;

    private CircleImageView searchIcon;

    public SearcFragment searchFragment;
    public AppFragment appFragment;
    public MusicFragment musicFragment;
    public PictureFragmentWrap pictureFragment;
    public VideoFragment videoFragment;
    public FileFragment fileFragment;

    private LinearLayout sendReceiveLayout;
    private TextView sendReceiveHint;
    private RelativeLayout adContainer;
    private TextView imageTab;
    private TextView acceptButton;

    private AlertDialog progressDialog;
    /**
     * Holds the text cut from the version reply; only the exact string "true" counts as an
     * available update.
     */
    private String hasUpdate;

    /**
     * Resolved when the activity is constructed; onResume indexes it with the saved icon number,
     * so that number must stay within its bounds.
     */
    private int[] avatarIcons = MyApplication.getInstance().getHeadIcons();

    // Set once the drawer is fully closed, so the keyboard is hidden only once per slide
    private boolean drawerClosed = true;

    /**
     * Uses commit, so the write finishes before the method returns. In this class it is only
     * called from showUpdateDialog, so the stored check time moves only when an update dialog is
     * shown.
     */
    private void saveCheckDate(String date) {
        SharedPreferences sp = getSharedPreferences("DateCount", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("isCurrentCount", date);
            editor.commit();
        }
    }

    // Looks for a new version when the last check is at least three days away
    private void checkUpdateInterval() {
        // The same pattern is used when saving, so stored strings parse back exactly.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        String date = simpleDateFormat.format(new java.util.Date());
        try {
            Date lastCheckTime = simpleDateFormat
                    .parse(loadCheckDate());
            Date nowTime = simpleDateFormat.parse(date);
            // Integer division truncates to whole days: a gap of 71 hours gives 2, so no fetch
            // happens. Math.abs also lets a stored time in the future count toward the threshold.
            long beteen = Math.abs(nowTime.getTime() - lastCheckTime.getTime())
                    / (1000 * 60 * 60 * 24);
            if (beteen >= 3) {
                // Because the date is saved only when the dialog appears, a check that finds no
                // update leaves the old date in place, and the next launch checks again.
                fetchUpdateInfo();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the fallback string when no check time was ever saved.
     */
    private String loadCheckDate() {
        SharedPreferences sp = getSharedPreferences("DateCount", MODE_PRIVATE);
        String date = sp.getString("isCurrentCount", "0000-00-00 00:00:00");
        return date;
    }

    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                // The automatic check stays silent unless an update exists.
                case 0:

                    if ("true".equals(hasUpdate)) {
                        showUpdateDialog();
                    }
                    break;
                case 1:
                    // The manual check always closes the progress dialog that onClick opened
                    // before calling checkForUpdate. It then shows either the update dialog or an
                    // "already up to date" toast.
                    if ("true".equals(hasUpdate)) {
                        progressDialog.dismiss();
                        showUpdateDialog();
                    } else {
                        progressDialog.dismiss();
                        Toast.makeText(MainActivity.this,
                                getString(R.string.already), Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
            }
        }
    };

    /**
     * Runs the network call off the main thread. Only the handler touches UI, which is why the
     * result goes through hasUpdate and a message.
     */
    private void fetchUpdateInfo() {
        new Thread() {

            public void run() {

                try {
                    VersionFetcher fetcher = new VersionFetcher(
                            MainActivity.this);
                    String info = fetcher.fetchVersionInfo();
                    if (info != null && info.length() != 0) {
                        // Takes the text between the last ':' and the final character. For a reply
                        // ending in ":true}" this gives "true". With no ':' at all, lastIndexOf
                        // returns -1, so the cut starts at index 0.
                        String ver = info.substring(info.lastIndexOf(":") + 1,
                                info.length() - 1);
                        hasUpdate = ver;
                    }
                    // Sent even when the reply is empty, so the handler then acts on whatever
                    // hasUpdate already held.
                    updateHandler.sendEmptyMessage(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Records the current time first, which restarts the three-day wait read by
     * checkUpdateInterval.
     */
    private void showUpdateDialog() {
        saveCheckDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new java.util.Date()));
        versionDialog = new AlertDialog.Builder(this).create();
        // The dialog is shown before its content view is set, and the button lookups below need
        // that layout to be in the window.
        versionDialog.show();
        versionDialog.getWindow().setContentView(
                R.layout.update_version_dialog);
        versionDialog.getWindow()
                .findViewById(R.id.dialog_select_cancle)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        versionDialog.dismiss();
                    }
                });
        versionDialog.getWindow()
                .findViewById(R.id.dialog_select_confirm)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Confirming opens this app's store page through AppUtils before closing
                        // the dialog.
                        AppUtils.openMarket(MainActivity.this, getPackageName());
                        versionDialog.dismiss();
                    }
                });

    }

    private void checkRegistration() {

        // An empty saved name or a saved icon index of 20 means no profile yet, and the
        // registration screen opens instead of the update check.
        if (AppUtils.getSavedName(this).equals("") || AppUtils.getSavedIcon(this) == 20) {
            startActivity(new Intent(this, RegisteredActivity.class));
            EventTracker.trackEvent(this, "Open the application for the first time", "To_register_for_the_first_time");
            // finish only schedules the activity to close, so onCreate still goes on to the
            // remaining setup after this returns.
            finish();
        } else {
            checkUpdateInterval();
        }
    }

    /**
     * Looks up the drawer entries and routes them to this activity's onClick. Other controls get
     * their own listeners here.
     */
    private void initViews() {


        acceptedFileItem = (TextView) findViewById(R.id.action_menu_accepted_file);
        shareItem = (TextView) findViewById(R.id.action_menu_Share);
        commentItem = (TextView) findViewById(R.id.action_menu_Comment);
        feedbackItem = (TextView) findViewById(R.id.action_feedback);
        userGuideItem = (TextView) findViewById(R.id.action_userguide);
        settingItem = (TextView) findViewById(R.id.action_setting);
        updateItem = (TextView) findViewById(R.id.action_update);
        settingButton = (TextView) findViewById(R.id.setting);
        acceptedFileItem.setOnClickListener(this);
        shareItem.setOnClickListener(this);
        commentItem.setOnClickListener(this);
        feedbackItem.setOnClickListener(this);
        userGuideItem.setOnClickListener(this);
        settingItem.setOnClickListener(this);
        updateItem.setOnClickListener(this);
        settingButton.setOnClickListener(this);
        adContainer = (RelativeLayout) findViewById(R.id.adViewContainer);

        sendReceiveLayout = (LinearLayout) findViewById(R.id.activity_see_sendReceive);
        sendReceiveHint = (TextView) findViewById(R.id.action_see_tv);
        acceptButton = (TextView) findViewById(R.id.accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AcceptActivity.class));
                finish();
            }
        });

        imageTab = (TextView) findViewById(R.id.imageView);
        imageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 1 is the apps fragment. A scroll position of 0 with offset 1.0 puts the tab
                // indicator fully on tab 1 to match.
                getViewPager().setCurrentItem(1, true);
                getTabLayout().setScrollPosition(0, 1.0f, true);
                setSendReceiveVisible(false);
            }
        });

        headerIcon = (CircleImageView) findViewById(R.id.activity_header_icon);
        headerName = (TextView) findViewById(R.id.activity_header_name);

        tabLayout = (TabLayout) findViewById(R.id.action_tablayout_type);
        viewPager = (ViewPager) findViewById(R.id.activity_file_viewpager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each selection triggers that fragment's initData, so data loads when a page is
                // first shown rather than when it is created.
                currentPage = position;
                ((BaseFragment) fragments.get(position)).initData();
                // The send/receive panel shows only on page 0; other pages show the hint text in
                // its place.
                setSendReceiveVisible(position == 0);
                // Hides any open keyboard, for example one opened on the search page, when the
                // page changes.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        appShareButton = (TextView) findViewById(R.id.fragment_app_share);

        searchIcon = (CircleImageView) findViewById(R.id.action_see_icon);

        // The home button is enabled here, and the drawer toggle set up in onCreate draws on it.
        // The empty title leaves the toolbar for the custom views.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }
    }

    /**
     * Needs tabLayout and viewPager from initViews, so it must run after it.
     */
    private void initFragments() {
        String[] temp = getResources().getStringArray(
                R.array.transmission_type);
        tabTitles = new ArrayList<String>();
        fragments = new ArrayList<Fragment>();
        for (int i = 0; i < temp.length; i++) {
            tabTitles.add(temp[i]);
            // These tabs come from the string array. setupWithViewPager below then ties the tabs
            // to the adapter and its titles.
            tabLayout.addTab(tabLayout.newTab().setText(tabTitles.get(i)));
        }


        // If any constructor or setter throws, the list keeps only the fragments added before the
        // failure, and the index-based casts elsewhere would then hit missing pages.
        try {
            searchFragment = new SearcFragment();
            appFragment = new AppFragment();
            // Each fragment except search receives this activity through its setter so it can
            // reach back into it.
            appFragment.setActivity(this);
            musicFragment = new MusicFragment();
            musicFragment.setMainActivity(this);
            pictureFragment = new PictureFragmentWrap();
            pictureFragment.setContext(this);
            videoFragment = new VideoFragment();
            videoFragment.setMainActivity(this);
            fileFragment = new FileFragment();
            fileFragment.setMainActivity(this);
            fragments.add(searchFragment);
            fragments.add(appFragment);
            fragments.add(musicFragment);
            fragments.add(pictureFragment);
            fragments.add(videoFragment);
            fragments.add(fileFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }

        pagerAdapter = new FragmentAdapter(getSupportFragmentManager(),
                fragments, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);
        // Loaded here but not read anywhere in this class.
        menuItems = this.getResources().getStringArray(R.array.item);
    }

    /**
     * The header icon in the drawer and the search icon both open the icon editor. They differ
     * only in the tracked event.
     */
    private void setupHeaderClicks() {
        headerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.trackEvent(MainActivity.this, "The sidebar", "icon");
                startActivity(new Intent(MainActivity.this, ModifyIconActivity.class));
            }
        });
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.trackEvent(MainActivity.this, "Search page", "icon");
                startActivity(new Intent(MainActivity.this, ModifyIconActivity.class));
            }
        });
    }

    // A second back press within two seconds exits the app
    private void handleBackPress() {
        // The first press arms the flag and shows the hint. A timer thread clears the flag after
        // 2000 ms, so only a second press inside that window reaches the exit branch.
        if (!backPressed) {
            backPressed = true;
            Toast.makeText(this, R.string.the_exit, Toast.LENGTH_SHORT).show();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    backPressed = false;
                }
            }, 2000);
        } else {
            finish();
            // Ends the whole process after finishing, so static state such as SelectedFileList is
            // dropped too.
            System.exit(0);
        }
    }

    /**
     * Resolves a content URI to a file path by reading MediaStore's DATA column from the first
     * row. It returns null when no cursor is available, the column is absent, or the query returns
     * no rows.
     */
    public String getPathFromUri(Activity activity, Uri uri) {
        String result = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.managedQuery(uri, proj, null,
                null, null);
        // managedQuery can return null, in which case the query is repeated through the
        // ContentResolver.
        if (cursor == null) {
            cursor = activity.getContentResolver().query(uri, proj, null, null, null);
        }
        if (cursor != null) {
            try {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
                // DATA column; the catch then leaves the result null.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    result = cursor.getString(column_index);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * The manual counterpart of fetchUpdateInfo. It expects progressDialog to be created already,
     * as onClick does before calling it.
     */
    public void checkForUpdate() {
        new Thread() {
            @Override
            public void run() {
                try {
                    VersionFetcher fetcher = new VersionFetcher(MainActivity.this);
                    String info = fetcher.fetchVersionInfo();
                    // An empty or null reply is treated as no network: the progress dialog closes
                    // and a toast is shown through MainThreadToast.
                    if (TextUtils.isEmpty(info)) {
                        progressDialog.dismiss();
                        MainThreadToast.showToast(MainActivity.this, getString(R.string.no_network));
                    } else {
                        String ver = info.substring(info.lastIndexOf(":") + 1, info.length() - 1);
                        hasUpdate = ver;
                        // The cut works the same way as in fetchUpdateInfo; message 1 makes the
                        // handler close the progress dialog either way.
                        updateHandler.sendEmptyMessage(1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }


    /**
     * The two views are always swapped together: true shows the panel and hides the hint, false
     * does the reverse. Nothing happens before initViews has found them.
     */
    public void setSendReceiveVisible(boolean v) {
        if (v) {
            if (sendReceiveLayout != null && sendReceiveHint != null) {
                sendReceiveLayout.setVisibility(View.VISIBLE);
                sendReceiveHint.setVisibility(View.GONE);
            }
        } else {
            if (sendReceiveLayout != null && sendReceiveHint != null) {
                sendReceiveHint.setVisibility(View.VISIBLE);
                sendReceiveLayout.setVisibility(View.GONE);
            }
        }
    }

    // Adds a file shared from another app to the selection and opens the send screen
    public void handleSharedIntent() {
        Intent intent = this.getIntent();
        if (null != intent) {
            Bundle extras = intent.getExtras();
            if (Intent.ACTION_SEND.equals(intent.getAction()) && null != extras) {
                if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        // APK URIs keep their raw path, while other types are resolved through
                        // MediaStore, which may give null.
                        if (!uri.getPath().endsWith("apk")) {
                            sharedFilePath = this.getPathFromUri(this, uri);
                        } else {
                            sharedFilePath = uri.getPath();
                        }
                    }
                    // The send screen opens whenever a path was resolved, even if the file check
                    // below rejects it and nothing new is selected.
                    if (!TextUtils.isEmpty(sharedFilePath)) {
                        File pendingFileToSend = null;
                        try {
                            pendingFileToSend = new File(sharedFilePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Only a regular file outside this app's own data directory is queued.
                        if (null != pendingFileToSend && pendingFileToSend.isFile()
                                && !isInAppDataDir(pendingFileToSend)) {
                            P2PFileInfo fileInfo = new P2PFileInfo();
                            fileInfo.name = pendingFileToSend.getName();
                            // Shared files are always queued with type 4, whatever their real
                            // kind.
                            fileInfo.type = 4;
                            fileInfo.size = pendingFileToSend.length();
                            fileInfo.path = pendingFileToSend.getAbsolutePath();
                            // Acts as a toggle: contains and remove use P2PFileInfo's equals, so
                            // sharing an entry that is already selected removes it instead of
                            // adding it twice.
                            if (SelectedFileList.selectedFiles.contains(fileInfo)) {
                                SelectedFileList.selectedFiles.remove(fileInfo);
                            } else {
                                SelectedFileList.selectedFiles.add(fileInfo);
                            }
                        }

                        Intent intent2 = new Intent(this, SendActivity.class);
                        startActivity(intent2);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links. A path that climbs
     * out and back in through ".." is still caught.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Adding the separator keeps a sibling such as "<dataDir>2/x" from matching just
            // because it shares the prefix.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as inside, so handleSharedIntent then refuses
            // to queue it.
            return true;
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    /**
     * A fresh layout is inflated on each call, and the fields point at the newest dialog's bar and
     * text.
     */
    protected void showRatingDialog() {
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_comments, null);
        ratingBar = (SmileBar) dialogLayout.findViewById(R.id.ratingBar);
        ratingDescription = (TextView) dialogLayout.findViewById(R.id.diglog_describe);
        ratingBar.setOnRatingSliderChangeListener(new SmileBar.RatingListener() {
            @Override
            public void onRatingStart() {
            }

            @Override
            public void onPendingRating(int i) {
                Logger.info("MainActivity", "\u5927\u5c0fonPendingRating" + i);
            }

            @Override
            public void onRatingChanged(int progress) {
                // Only the top score of 5 shows the "love" tip; any lower score asks for feedback.
                if (progress == 5) {
                    ratingDescription.setText(R.string.cleanit_about_rate_tips_love);
                } else {
                    ratingDescription.setText(R.string.cleanit_about_rate_tips_feedback);
                }
            }
        });
        new AlertDialog.Builder(this).setView(dialogLayout)
                .setPositiveButton(R.string.cleanit_about_content_item_marking, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A score of 5 opens the store page; anything else opens the feedback
                        // email instead.
                        if (ratingBar.getRating() == 5) {
                            AppUtils.openMarket(MainActivity.this, getPackageName());
                        } else {
                            AppUtils.sendFeedbackEmail(MainActivity.this);
                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.next, new DialogInterface.OnClickListener() {

                    // The "next" button has no action of its own, and the dialog simply closes.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();

    }

    /**
     * The ad area stays hidden while any file is selected, even when this is called.
     */
    public void showAdContainer() {
        if (SelectedFileList.selectedFiles.size() > 0)
            return;
        if (adContainer != null && adContainer.getVisibility() == View.GONE) {
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only changes the view when it is currently visible, so repeated calls do nothing.
     */
    public void hideAdContainer() {
        if (adContainer != null && adContainer.getVisibility() == View.VISIBLE) {
            adContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_menu_accepted_file:
                EventTracker.trackEvent(this, "The sidebar", "Have accepted file");
                FileBrowseActivity.selectMode = false;
                startActivity(new Intent(this, FileBrowseActivity.class));
                break;
            case R.id.action_menu_Share:
                EventTracker.trackEvent(this, "The sidebar", "Share");
                AppUtils.shareApp(this);
                break;
            case R.id.action_menu_Comment:
                EventTracker.trackEvent(this, "The sidebar", "Comment");
                showRatingDialog();
                break;
            case R.id.action_feedback:
                EventTracker.trackEvent(this, "The sidebar", "feedback");
                AppUtils.sendFeedbackEmail(MainActivity.this);
                break;
            case R.id.action_userguide:
                EventTracker.trackEvent(this, "The sidebar", "userguide");
                startActivity(new Intent(MainActivity.this, UserGuiderActivity.class));
                break;
            case R.id.action_setting:
                EventTracker.trackEvent(this, "The sidebar", "setting");
                startActivity(new Intent(MainActivity.this, AboutUsActivity.class));
                break;
            case R.id.action_update:
                EventTracker.trackEvent(this, "The sidebar", "update");
                // The progress dialog is created before the network test because checkForUpdate
                // and the handler both dismiss it later.
                progressDialog = new AlertDialog.Builder(this).create();
                progressDialog.show();
                progressDialog.getWindow().setContentView(R.layout.progress_custom);
                TextView msg = (TextView) progressDialog.getWindow()
                        .findViewById(R.id.message);
                msg.setText(getString(R.string.updating));
                // Without a connection the dialog closes at once and no thread starts.
                if (WifiUtils.isNetworkConnected(this)) {
                    checkForUpdate();
                } else {
                    progressDialog.dismiss();
                    Toast.makeText(this, getString(R.string.no_network),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.setting:
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
                break;
            case R.id.fragment_app_share:
                // The send screen opens only when at least one file is selected; otherwise a long
                // toast asks for a selection.
                if (SelectedFileList.selectedFiles.size() > 0) {
                    startActivity(new Intent(this, SendActivity.class));
                } else {
                    Toast.makeText(this, R.string.please_select_file, Toast.LENGTH_LONG).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Starts the wakeup service on every creation of this activity.
        startService(new Intent(this, WakeupService.class));
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        MyApplication.launchCount = findViewById(R.id.see).getHeight();

        setSupportActionBar(toolbar);

        navigationView = (NavigationView) findViewById(R.id.activity_main_left);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);


        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerClosed = true;
            }

            // Hides the keyboard once as soon as the drawer starts to slide open
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                if (slideOffset > 0 && drawerClosed) {
                    drawerClosed = false;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.
                            INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        };

        // syncState sets the toggle's icon to match whether the drawer is open or closed.
        drawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
        // Registration runs before the shared intent is handled, and both run before initViews, so
        // this activity's views are not yet looked up at this point.
        checkRegistration();
        handleSharedIntent();
        initViews();
        initFragments();
        setupHeaderClicks();

        // Copies the contents of "Share_apps" into "AllShare" on external storage on a separate
        // thread, so the copy does not hold up the UI.
        Runnable r = new Runnable() {
            public void run() {

                FileCopier.copyFiles(Environment.getExternalStorageDirectory() + File.separator + "Share_apps" + File.separator,
                        Environment.getExternalStorageDirectory() + File.separator + "AllShare" + File.separator);

            }
        };
        Thread t = new Thread(r);
        t.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key goes to the double-press handler. The method returns false for every key and
     * does not call super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBackPress();
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the saved avatar and name on each resume, so changes made in the icon editor
        // appear when the user returns.
        headerIcon.setImageResource(avatarIcons[AppUtils.getSavedIcon(MainActivity.this)]);
        searchIcon.setImageResource(avatarIcons[AppUtils.getSavedIcon(MainActivity.this)]);
        headerName.setText(AppUtils.getSavedName(MainActivity.this));

        // The rating dialog shows on the 2nd, 4th and 6th count, then pauses for 10 rounds
        if (ratingPending) {
            // Counting from a stored time of 0: resumes move it to 1, then 2 shows the dialog and
            // stores 3; 4 shows and stores 5; 6 shows and resets the time to 0 with an interval of
            // 10. The next ten flagged resumes only count the interval down, and after that the
            // cycle starts again.
            ratingPending = false;
            int times = AppUtils.getTime(this);
            int intervalCount = AppUtils.getInterval(this);
            if (intervalCount == 0) {
                if (times == 2 || times == 4 || times == 6) {
                    showRatingDialog();
                    if (times == 6) {
                        AppUtils.saveTime(this, 0);
                        AppUtils.saveInterval(this, 10);
                    } else {
                        times += 1;
                        AppUtils.saveTime(this, times);
                    }
                } else {
                    times += 1;
                    AppUtils.saveTime(this, times);
                }
            } else {
                intervalCount -= 1;
                AppUtils.saveInterval(this, intervalCount);
            }
        }

        // Refreshes only the visible page, using the fixed order from initFragments; page 0 has no
        // refresh step.
        if (currentPage == 1) {
            ((AppFragment) fragments.get(1)).refreshSendBar();
        } else if (currentPage == 2) {
            ((MusicFragment) fragments.get(2)).refresh();
        } else if (currentPage == 3) {
            ((PictureFragmentWrap) fragments.get(currentPage)).refreshCurrent();
        } else if (currentPage == 4) {
            ((VideoFragment) fragments.get(4)).refreshOnShow();
        } else if (currentPage == 5) {
            // Set before the file fragment refreshes and reloads.
            pendingTab = 6;
            FileFragment ff = (FileFragment) fragments.get(5);
            ff.refresh();
            ff.initData();
        }
    }

}
