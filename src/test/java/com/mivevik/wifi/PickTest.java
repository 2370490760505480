/*
 * Tests the file-picking tabs of the main screen under Robolectric. Each test first seeds fake
 * storage: real files under the external storage directory through file, rows in
 * MediaStoreProvider through add, and packages through install. It then starts the main screen
 * with AppStartTest.startRegistered. showTab turns the pager to a page and waits for its list,
 * item and settle drain the main looper so rows get laid out, and assertSendBar checks the static
 * SelectedFileList.selectedFiles that all tabs share. The pager positions used are 0 search, 1
 * apps, 2 music, 3 pictures, 4 videos and 5 files.
 */
package com.mivevik.wifi;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevik.wifi.activity.FileBrowseActivity;
import com.mivevik.wifi.activity.MainActivity;
import com.mivevik.wifi.activity.SendActivity;
import com.mivevik.wifi.adapter.FileListAdapter;
import com.mivevik.wifi.transfer.SelectedFileList;
import com.selrilio.duoduo.p2pmanager.p2pcore.P2PManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickTest {

    @Rule
    public final TestRule threadDeaths = Host.threadDeathFailsTheTest();

    /**
     * Each test sets this after seeding storage, because the tabs list what exists when the screen
     * starts.
     */
    private MainActivity main;

    @Before
    public void setUp() {
        // The selection list and the fake media rows are static and would carry over from an
        // earlier test. The provider is registered under the media store authority so that the
        // app's media queries reach MediaStoreProvider.
        SelectedFileList.selectedFiles.clear();
        MediaStoreProvider.ROWS.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private static void settle() {
        // Runs main-looper tasks due within the next 50 ms of Robolectric's clock, which lets
        // posted layout and adapter work finish before views are read.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /**
     * Shows the tab and waits until its list, found by id, holds the given number of items.
     */
    private RecyclerView showTab(int tab, int listId, int items) throws Exception {
        main.getViewPager().setCurrentItem(tab);
        settle();
        // main.fragments is indexed like the pager, so tab picks both the page shown and the
        // fragment whose view holds the list.
        RecyclerView list = main.fragments.get(tab).getView().findViewById(listId);
        Host.waitUntil(() -> list.getAdapter().getItemCount() == items);
        // The second settle lays out the rows that have just arrived, so that item can find their
        // holders.
        settle();
        return list;
    }

    private static View item(RecyclerView list, int position) {
        settle();
        // Only laid-out positions have a holder here; a row off screen must be scrolled to first,
        // as the file tab test does.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The tab's send bar: hidden, or shown with the selected count on its send button.
     */
    private void assertSendBar(int tab, int barId, int count) {
        View page = main.fragments.get(tab).getView();
        // The bar is visible exactly when something is selected. The count comes from the shared
        // list, so a selection made in another tab counts too.
        assertEquals(count > 0, page.findViewById(barId).getVisibility() == View.VISIBLE);
        assertEquals(count, SelectedFileList.selectedFiles.size());
        if (count > 0) {
            // The button text is checked only when there is a selection; for example, two chosen
            // files must read "Send (2)".
            assertEquals("Send (" + count + ")", ((TextView) page.findViewById(R.id.fragment_app_share)).getText().toString());
        }
    }

    private static int mark(View item, int markId) {
        // Returns the drawable resource shown by the mark; the tests compare it with icon_selected
        // for chosen and icon_selected02 for not chosen.
        return AppStartTest.iconOf((ImageView) item.findViewById(markId));
    }

    private static File file(String path, int size) throws Exception {
        // The path is relative to external storage. Missing parent folders are created and size
        // zero bytes are written, so the file's length equals size and an existing file is
        // overwritten.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[size]);
        return file;
    }

    @Test
    public void appTabListsInstalledAppsFindsThemByNameAndSelectsThem() throws Exception {
        // Of these three packages, the one flagged FLAG_SYSTEM is not listed. The Maps label is a
        // SpannableString rather than a String.
        install("com.example.maps", new SpannableString("Maps"), file("apps/maps.apk", 5000), 0);
        install("com.example.notes", "Notes", file("apps/notes.apk", 6000), 0);
        install("com.example.system", "System", file("apps/system.apk", 7000), ApplicationInfo.FLAG_SYSTEM);
        main = AppStartTest.startRegistered("Ann", 2);
        // This app itself is installed and not a system app either.
        RecyclerView apps = showTab(1, R.id.fragment_app_recycleview, 3);

        EditText search = main.fragments.get(1).getView().findViewById(R.id.action_searc);
        // Searching "MAP" in capitals still finds Maps, so the match ignores case; the row shows
        // the label with ".apk" appended.
        search.setText("MAP");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(1, apps.getAdapter().getItemCount());
        assertEquals("Maps.apk", ((TextView) item(apps, 0).findViewById(R.id.AppName)).getText().toString());

        // Each click toggles the row: the first selects it and shows app_choice, and the second
        // clears the selection and hides the bar.
        item(apps, 0).performClick();
        assertSendBar(1, R.id.fs, 1);
        assertEquals(View.VISIBLE, item(apps, 0).findViewById(R.id.app_choice).getVisibility());
        item(apps, 0).performClick();
        assertSendBar(1, R.id.fs, 0);
    }

    private static void install(String packageName, CharSequence label, File apk, int flags) {
        // sourceDir points at the written file, so the app sees a real file; flags carries
        // FLAG_SYSTEM or 0.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void musicTabListsSongsAndSelectsThem() throws Exception {
        File song = file("Music/song.mp3", 3000);
        // The _data column names the real file, and _id 1 also creates the item URI ending in
        // "/1".
        MediaStoreProvider.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id", 1, "_display_name", "song.mp3",
                "title", "Song", "artist", "Singer", "mime_type", "audio/mpeg", "_size", 3000, "_data", song.getPath());
        main = AppStartTest.startRegistered("Ann", 2);
        RecyclerView songs = showTab(2, R.id.fragment_music_listview, 1);
        assertEquals("Singer", ((TextView) item(songs, 0).findViewById(R.id.music_item_singer)).getText().toString());

        item(songs, 0).performClick();
        assertSendBar(2, R.id.fragment_music_view, 1);
        // The mark follows each toggle: icon_selected when chosen, icon_selected02 after the
        // second click.
        assertEquals(R.drawable.icon_selected, mark(item(songs, 0), R.id.music_item_selected));
        item(songs, 0).performClick();
        assertSendBar(2, R.id.fragment_music_view, 0);
        assertEquals(R.drawable.icon_selected02, mark(item(songs, 0), R.id.music_item_selected));
    }

    @Test
    public void videoTabListsVideosAndSelectsThem() throws Exception {
        File video = file("Movies/clip.mp4", 4000);
        MediaStoreProvider.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", 2, "_display_name", "clip.mp4",
                "title", "Clip", "_size", 4000, "_data", video.getPath());
        // Videos of 1 GB or more are left out, this one of 3 GB too.
        MediaStoreProvider.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id", 5, "_display_name", "film.mp4",
                "title", "Film", "_size", 3000000000L, "_data", file("Movies/film.mp4", 10).getPath());
        main = AppStartTest.startRegistered("Ann", 2);
        RecyclerView videos = showTab(4, R.id.fragment_video_listview, 1);
        assertEquals("Clip", ((TextView) item(videos, 0).findViewById(R.id.viedeo_item_name)).getText().toString());

        item(videos, 0).performClick();
        assertSendBar(4, R.id.voideo_view, 1);
        // The list shows the title Clip, while the selected entry is named clip.mp4.
        assertEquals("clip.mp4", SelectedFileList.selectedFiles.get(0).name);
        assertEquals(R.drawable.icon_selected, mark(item(videos, 0), R.id.viedeo_item_selected));
        item(videos, 0).performClick();
        assertSendBar(4, R.id.voideo_view, 0);
    }

    @Test
    public void pictureTabGroupsCameraShotsByDayAndListsAllPictures() throws Exception {
        // shot2 to shot7 are dated 2 to 7 seconds before shot1, so all fall on shot1's day, and
        // old.jpg falls three days earlier. The day list therefore has two groups: seven shots and
        // old.jpg.
        File shot = file("DCIM/Camera/shot1.jpg", 2000);
        File last = shot;
        for (int i = 2; i <= 7; i++) {
            last = file("DCIM/Camera/shot" + i + ".jpg", 2100);
            last.setLastModified(shot.lastModified() - i * 1000);
        }
        File older = file("DCIM/Camera/old.jpg", 2200);
        // 3 * 24 * 3600 * 1000L is three days in milliseconds; the L keeps the multiplication in
        // long arithmetic.
        older.setLastModified(shot.lastModified() - 3 * 24 * 3600 * 1000L);
        // Only two media-store rows exist, shot7 and scan.jpg, which gives the picture count of
        // (2). The camera count of (8) matches the eight files in DCIM/Camera.
        MediaStoreProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", 3, "_display_name", "shot7.jpg",
                "title", "shot7", "_size", 2100, "_data", last.getPath(), "date_modified", 1);
        // A picture without a title is counted and listed too.
        MediaStoreProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", 4, "_display_name", "scan.jpg",
                "_size", 900, "_data", file("Pictures/scan.jpg", 900).getPath(), "date_modified", 1);
        main = AppStartTest.startRegistered("Ann", 2);
        RecyclerView days = showTab(3, R.id.fragment_camera_recyclerview, 2);
        View wrap = main.fragments.get(3).getView();
        Host.waitUntil(() -> "(8)".contentEquals(((TextView) wrap.findViewById(R.id.view_picture_tab_camera_tv)).getText()));
        assertEquals("(2)", ((TextView) wrap.findViewById(R.id.view_picture_tab_picture_tv)).getText().toString());

        // Seven shots take three grid rows; each is laid out, and the last one can be tapped.
        GridView today = item(days, 0).findViewById(R.id.view_pic_item_gv);
        // Within a day the newest comes first, so shot1 is at index 0 and shot7, the oldest, is at
        // index 6; that is why clicking child 6 selects last.
        assertEquals(7, today.getAdapter().getCount());
        assertEquals(7, today.getChildCount());
        today.getChildAt(6).performClick();
        assertSendBar(3, R.id.camera_image_view, 1);
        assertEquals(last.getPath(), SelectedFileList.selectedFiles.get(0).path);

        // The picture view lists the two media-store rows. The first one shows as chosen because
        // it has the same path as shot7, selected above, so clicking it brings the selection back
        // to zero.
        wrap.findViewById(R.id.view_picture_tab_picture).performClick();
        settle();
        RecyclerView pictures = wrap.findViewById(R.id.fragment_app_recyclerview);
        Host.waitUntil(() -> pictures.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, item(pictures, 0).findViewById(R.id.pic_choice).getVisibility());
        item(pictures, 0).performClick();
        assertEquals(0, SelectedFileList.selectedFiles.size());
    }

    @Test
    public void pictureTabCountsWhenTheCameraFolderCannotBeListed() throws Exception {
        // A file stands where the camera folder should be.
        file("DCIM/Camera", 10);
        // The test passes once the camera count reads (0), even though the folder's place is taken
        // by a plain file.
        main = AppStartTest.startRegistered("Ann", 2);
        main.getViewPager().setCurrentItem(3);
        settle();
        View wrap = main.fragments.get(3).getView();
        Host.waitUntil(() -> "(0)".contentEquals(((TextView) wrap.findViewById(R.id.view_picture_tab_camera_tv)).getText()));
    }

    @Test
    public void searchTabFindsFilesByPartOfTheirNamesAndSelectsThem() throws Exception {
        file("Documents/Holiday-Photo.JPG", 100);
        file("Notes/holiday plan.txt", 200);
        file("Notes/shopping.txt", 300);
        main = AppStartTest.startRegistered("Ann", 2);
        // The list is empty before any search, so showTab waits for 0 items.
        RecyclerView results = showTab(0, R.id.fragment_searc_recyclerview, 0);
        View page = main.fragments.get(0).getView();
        EditText search = page.findViewById(R.id.action_searc);

        // "HOLIDAY" matches Holiday-Photo.JPG and holiday plan.txt but not shopping.txt, so the
        // search matches part of a name and ignores case.
        search.setText("HOLIDAY");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitUntil(() -> results.getAdapter().getItemCount() == 2);
        item(results, 0).performClick();
        assertSendBar(0, R.id.searc_view, 1);
        assertEquals(R.drawable.icon_selected, mark(item(results, 0), R.id.seek_item_selected));

        search.setText("nothing-like-this");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A search with no hits empties the list and shows fragment_searc_ll.
        Host.waitUntil(() -> results.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_searc_ll).getVisibility());
    }

    @Test
    public void fileTabWalksIntoAFolderAndBackAndSendsTheSelection() throws Exception {
        File report = file("Docs/report.pdf", 500);
        // The root then holds Docs, Folder10 to Folder21 and note10.txt to note21.txt, 25 entries,
        // which with row 0 make 26 rows. Each note's size equals its number; for example,
        // note15.txt has 15 bytes.
        for (int i = 10; i < 22; i++) {
            file("Folder" + i + "/a.txt", 10);
            file("note" + i + ".txt", i);
        }
        main = AppStartTest.startRegistered("Ann", 2);
        RecyclerView files = showTab(5, R.id.fragment_file_recyclerview, 26);
        // Row 0 stays in the list but is hidden at the top folder. Inside a folder it is the row
        // that leads back, as item(folder, 0) shows below.
        assertEquals(View.GONE, item(files, 0).getVisibility());
        // Longer than the screen: rows are reused on the way down and back up.
        for (int i = 1; i < 50; i++) {
            // Positions run from 1 to 25 and then back down: i = 30 gives 50 - 30 = 20, and i = 49
            // gives 1.
            int position = i < 26 ? i : 50 - i;
            files.scrollToPosition(position);
            View row = item(files, position);
            File entry = ((FileListAdapter) files.getAdapter()).getItem(position);
            assertEquals(View.VISIBLE, row.getVisibility());
            assertEquals(entry.getName(), ((TextView) row.findViewById(R.id.file_item_file_name)).getText().toString());
            TextView size = row.findViewById(R.id.file_item_file_size);
            // Only files show a size, written as the length followed by "B", for example "15B".
            assertEquals(entry.isFile(), size.getVisibility() == View.VISIBLE);
            if (entry.isFile()) {
                assertEquals(entry.length() + "B", size.getText().toString());
            }
        }
        files.scrollToPosition(0);

        // With nothing selected, the send button only shows the please_select_file toast.
        main.fragments.get(5).getView().findViewById(R.id.fragment_app_share).performClick();
        assertEquals(main.getString(R.string.please_select_file), ShadowToast.getTextOfLatestToast());

        // Row 1 at the root is Docs. Opening it lists row 0 and report.pdf.
        item(files, 1).performClick();
        RecyclerView folder = showTab(5, R.id.fragment_file_recyclerview, 2);
        assertEquals("report.pdf", ((TextView) item(folder, 1).findViewById(R.id.file_item_file_name)).getText().toString());
        item(folder, 1).performClick();
        assertSendBar(5, R.id.file_view, 1);
        assertEquals(report.getPath(), SelectedFileList.selectedFiles.get(0).path);

        item(folder, 0).performClick();
        // Going back to the root keeps the selection, so the send button now starts SendActivity.
        RecyclerView back = showTab(5, R.id.fragment_file_recyclerview, 26);
        assertEquals("Docs", ((TextView) item(back, 1).findViewById(R.id.file_item_file_name)).getText().toString());
        main.fragments.get(5).getView().findViewById(R.id.fragment_app_share).performClick();
        assertEquals(SendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelInOneTabClearsTheSelectionMarksOfTheOthers() throws Exception {
        // The root holds only Docs, so both the root and Docs list two rows, and a.txt sits at row
        // 1 of Docs.
        file("Docs/a.txt", 10);
        main = AppStartTest.startRegistered("Ann", 2);
        RecyclerView files = showTab(5, R.id.fragment_file_recyclerview, 2);
        item(files, 1).performClick();
        RecyclerView folder = showTab(5, R.id.fragment_file_recyclerview, 2);
        item(folder, 1).performClick();

        RecyclerView results = showTab(0, R.id.fragment_searc_recyclerview, 0);
        EditText search = main.fragments.get(0).getView().findViewById(R.id.action_searc);
        search.setText("a.txt");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.waitUntil(() -> results.getAdapter().getItemCount() == 1);
        // The search row shows a.txt as chosen because marks follow the shared selection, not the
        // tab where the choice was made.
        assertEquals(R.drawable.icon_selected, mark(item(results, 0), R.id.seek_item_selected));

        // Cancel in the search tab clears the shared list and the marks in both tabs, including
        // the file-tab row clicked earlier.
        main.fragments.get(0).getView().findViewById(R.id.fragment_app_cancle).performClick();
        assertSendBar(0, R.id.searc_view, 0);
        assertEquals(R.drawable.icon_selected02, mark(item(results, 0), R.id.seek_item_selected));
        main.getViewPager().setCurrentItem(5);
        assertEquals(R.drawable.icon_selected02, mark(item(folder, 1), R.id.file_item_selected));
        assertSendBar(5, R.id.file_view, 0);
    }

    @Test
    public void receivedFilesScreenListsTheReceiveFolderAndOpensAFile() throws Exception {
        // photo.jpg goes into the receive folder given by getSavePath(1), which the browse screen
        // lists under the row named picture.
        File photo = new File(P2PManager.getSavePath(1), "photo.jpg");
        java.nio.file.Files.write(photo.toPath(), new byte[100]);
        FileBrowseActivity browse = Robolectric.buildActivity(FileBrowseActivity.class).setup().get();
        RecyclerView list = browse.findViewById(R.id.list);
        settle();
        View pictures = null;
        // Row 0 is skipped, as in the file tab.
        for (int i = 1; i < list.getAdapter().getItemCount(); i++) {
            if ("picture".contentEquals(((TextView) item(list, i).findViewById(R.id.file_item_file_name)).getText())) {
                pictures = item(list, i);
            }
        }
        pictures.performClick();
        settle();
        RecyclerView folder = browse.findViewById(R.id.list);
        // The folder lists row 0 and photo.jpg; clicking the photo starts an ACTION_VIEW for its
        // file URI.
        assertEquals(2, folder.getAdapter().getItemCount());
        item(folder, 1).performClick();
        Intent open = shadowOf(browse).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(photo), open.getData());
    }

    @Test
    public void fileSharedFromAnotherAppIsSelectedAndOpensTheSendScreen() throws Exception {
        File shared = file("Pictures/beach.png", 800);
        // With _id 9, the returned URI is the collection URI plus "/9", and its _data column holds
        // the path the selection should end up with.
        Uri item = MediaStoreProvider.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id", 9, "_data", shared.getPath());
        AppStartTest.startRegistered("Ann", 2);
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, item);
        // The share is handled by a fresh MainActivity: the stream URI is resolved to the _data
        // path, added to the selection, and SendActivity is started.
        main = Robolectric.buildActivity(MainActivity.class, share).setup().get();

        assertEquals(SendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, SelectedFileList.selectedFiles.size());
        assertEquals(shared.getPath(), SelectedFileList.selectedFiles.get(0).path);

        File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "own.apk");
        java.nio.file.Files.write(own.toPath(), new byte[10]);
        SelectedFileList.selectedFiles.clear();
        // putExtra replaces the stream on the same intent, so the type stays image/png; a file in
        // the app's own data folder is not selected.
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own));
        Robolectric.buildActivity(MainActivity.class, share).setup();
        assertTrue(SelectedFileList.selectedFiles.isEmpty());

        // A shared item the media store no longer holds is not sent.
        share.putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "404"));
        // The URI ends in "/404", which ROWS lacks, so the provider's query returns an empty
        // cursor.
        Robolectric.buildActivity(MainActivity.class, share).setup();
        assertTrue(SelectedFileList.selectedFiles.isEmpty());
    }
}
