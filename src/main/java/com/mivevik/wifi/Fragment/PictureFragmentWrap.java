/*
 * Hosts two tabs, one for camera shots and one for all pictures, and swaps a child fragment into
 * the fragment_images_viewpager container when a tab is tapped. On first view creation it builds
 * both children, shows the camera child and starts a background count of JPEG files. The worker
 * thread writes pictureCount and cameraCount, then posts message 0 to the handler, which writes
 * them into the tab labels. selectedTab records which child is shown, so initData and
 * refreshCurrent forward only to that child.
 */
package com.mivevik.wifi.Fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mivevik.wifi.R;
import com.mivevik.wifi.activity.BaseFragment;
import com.mivevik.wifi.activity.MainActivity;
import com.mivevik.wifi.utils.EventTracker;

import java.io.File;

public class PictureFragmentWrap extends BaseFragment implements View.OnClickListener{

    /**
     * Set by setContext and again by onAttach; countFiles needs it for the content resolver, so it
     * must be non-null before onCreateView runs.
     */
    private Context context;
    private View rootView = null;
    /**
     * Begun in onCreateView and committed by showCameraFragment; onClick begins its own
     * transaction.
     */
    private FragmentTransaction transaction;

    public BaseFragment cameraFragment;
    public BaseFragment pictureFragment;

    private LinearLayout cameraTab;
    private LinearLayout pictureTab;
    private TextView cameraTabText;
    private TextView pictureTabText;
    private ImageView cameraTabIcon;
    private ImageView pictureTabIcon;

    private int pendingTab = 0;
    public int selectedTab = 0;//当前页面展示的 0代表拍照 1代表照片

    private int cameraCount;
    private int pictureCount;

    public void setContext(MainActivity context) {
        this.context = context;
    }

    /**
     * Both children exist from the first view creation, so onClick only needs its lazy creation if
     * a field is later set to null.
     */
    private void createFragments() {
        cameraFragment = new CameraFileFragment2();
        pictureFragment = new PictureFileFragment();
    }

    private void bindViews() {
        cameraTab = rootView.findViewById(R.id.view_picture_tab_camera);
        pictureTab = rootView.findViewById(R.id.view_picture_tab_picture);
        cameraTabText = rootView.findViewById(R.id.view_picture_tab_camera_tv);
        pictureTabText = rootView.findViewById(R.id.view_picture_tab_picture_tv);
        cameraTabIcon = rootView.findViewById(R.id.view_picture_tab_camera_iv);
        pictureTabIcon = rootView.findViewById(R.id.view_picture_tab_picture_iv);
        cameraTab.setOnClickListener(this);
        pictureTab.setOnClickListener(this);
    }

    /**
     * Replaces the camera child made by createFragments with a new instance and commits the
     * transaction begun in onCreateView, so it can run only once per begun transaction.
     */
    private void showCameraFragment() {
        cameraFragment = new CameraFileFragment2();
        transaction.replace(R.id.fragment_images_viewpager, cameraFragment);
        transaction.commit();
    }

    /**
     * Passes initData on to the visible child only; a null child is skipped.
     */
    @Override
    public void initData() {
        super.initData();
        if (selectedTab == 0) {
            if (cameraFragment != null) {
                cameraFragment.initData();
            }
        } else {
            if (pictureFragment != null) {
                pictureFragment.initData();
            }
        }
    }

    /**
     * Built with the looper of the thread that constructs the fragment, so handleMessage runs
     * there and may touch the tab labels that the worker thread in countFiles cannot.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Fills both labels in parentheses, e.g. 12 camera files and 340 pictures give
                    // "(12)" and "(340)".
                    cameraTabText.setText("(" + cameraCount + ")");
                    pictureTabText.setText("(" + pictureCount + ")");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs entirely on a new thread and reports back only through message 0, so the labels change
     * once both counts are finished.
     */
    public void countFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //统计照片数量
                String[] STORE_IMAGES = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DISPLAY_NAME,
                        MediaStore.Images.Media.DATA,  // path
                        MediaStore.Images.Media.TITLE,
                        MediaStore.Images.Media.SIZE,
                        MediaStore.MediaColumns.DATE_MODIFIED
                };
                String[]  selectionArgs = { "image/jpeg" };
                int temp = 0;
                // Asks MediaStore for external images whose mime_type is exactly image/jpeg,
                // newest modified first; a null cursor leaves the count at 0.
                Cursor cursor = context.getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES,
                        "mime_type=?", selectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " desc");
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Index 3 of the projection is TITLE; a row whose title contains a colon
                        // is skipped and not counted.
                        if (cursor.getString(3) != null && cursor.getString(3).contains(":")) {
                            continue;
                        }
                        temp++;
                    }
                }

                pictureCount = temp;

                //统计拍照所得的数量
                // 拍照路径
                String cameraPath = Environment.getExternalStorageDirectory()+File.separator+ "DCIM" + File.separator + "Camera" + File.separator;
                File cameraFile = new File(cameraPath);
                if (!cameraFile.exists()) {
                    cameraPath = Environment.getExternalStorageDirectory()+File.separator+ "DCIM" + File.separator + "100MEDIA" + File.separator;
                    cameraFile = new File(cameraPath);
                }

                if (cameraFile.exists()) {
                    File[] files = cameraFile.listFiles();
                    // listFiles returns null on an I/O error or when the path is not a directory,
                    // so an empty array is looped over in that case.
                    for (File file : files != null ? files : new File[0]) {
                        // The suffix check is case-sensitive, so only names ending in lowercase
                        // "jpg" count, and names containing a colon are skipped as in the picture
                        // count.
                        if (file.isFile() && file.getName().endsWith("jpg") && !file.getName().contains(":")) {
                            cameraCount++;
                        }
                    }
                }
                Message message = Message.obtain();
                message.what = 0;
                handler.sendMessage(message);
                // The cursor is closed only after the message is posted, since it stays open
                // through the whole count.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }).start();
    }

    /**
     * The casts assume the fields still hold CameraFileFragment2 and PictureFileFragment; any
     * other BaseFragment stored in these public fields would throw ClassCastException.
     */
    public void refreshCurrent() {
        if (selectedTab == 0) {
            if (cameraFragment != null) {
                ((CameraFileFragment2)cameraFragment).refreshSelectionState();
            }
        } else {
            if (pictureFragment != null) {
                ((PictureFileFragment)pictureFragment).refresh();
            }
        }
    }

    /**
     * Overwrites any context given through setContext with the one the fragment is attached to,
     * and logs a tracking event on each attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        EventTracker.trackEvent(context, "PictureFragmentWrap", "The file type->Picture");
    }

    @Override
    public void onClick(View view) {
        // Each click starts a new transaction, which is committed after the switch even when the
        // id matches neither tab.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        switch (view.getId()) {
            // Camera tab: white icon and text on the selected background, blue styling on the
            // picture tab, then the camera child replaces whatever is in the container.
            case R.id.view_picture_tab_camera:
                cameraTab.setBackgroundResource(R.drawable.corners_f);
                cameraTabIcon.setImageResource(R.drawable.iconfont_camera_white);
                cameraTabText.setTextColor(getResources().getColor(R.color.white));
                pictureTab.setBackgroundResource(R.drawable.corners_g);
                pictureTabIcon.setImageResource(R.drawable.iconfont_tupian_blue);
                pictureTabText.setTextColor(getResources().getColor(R.color.colorPrimary));
                if (cameraFragment == null) {
                    cameraFragment = new CameraFileFragment2();
                }
                selectedTab = 0;
                transaction.replace(R.id.fragment_images_viewpager, cameraFragment);
                break;
            case R.id.view_picture_tab_picture:
                // Picture tab: the same styling swap in reverse before the picture child is shown.
                cameraTab.setBackgroundResource(R.drawable.corners_h);
                cameraTabIcon.setImageResource(R.drawable.iconfont_camera_blue);
                cameraTabText.setTextColor(getResources().getColor(R.color.colorPrimary));
                pictureTab.setBackgroundResource(R.drawable.corners_i);
                pictureTabIcon.setImageResource(R.drawable.iconfont_tupian_white);
                pictureTabText.setTextColor(getResources().getColor(R.color.white));

                if (pictureFragment == null) {
                    pictureFragment = new PictureFileFragment();
                }
                selectedTab = 1;
                transaction.replace(R.id.fragment_images_viewpager, pictureFragment);
                break;
        }
        transaction.commit();
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null. This will be called between {@link #onCreate(Bundle)} and {@link #onActivityCreated(Bundle)}.
     * <p> Any saved state will be available in savedInstanceState. Note that this state is not the state of the fragment's view hierarchy: it is previously saved state as originally defined by the fragment in {@link #onSaveInstanceState(Bundle)}.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.  The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A transaction is begun on every call, but only the first call, when rootView is still
        // null, builds the view and commits it through showCameraFragment.
        transaction = getFragmentManager().beginTransaction();
        MainActivity.pendingTab = 0;
        // Later calls return the cached view, so the children and counts are set up once per
        // fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_image_wrap, container, false);
            bindViews();
            createFragments();
            showCameraFragment();
            countFiles();
        }
        return rootView;
    }

    /**
     * Resyncs the visible child's selection state each time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshCurrent();
    }
}
