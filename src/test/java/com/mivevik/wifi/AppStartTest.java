/*
 * Robolectric tests of the app's start: first-run registration leading to the six-tab main screen,
 * editing the profile from the header icon, the back-press prompt, and the crash handler writing a
 * log and ending the process. startRegistered saves a name and icon so MainActivity opens without
 * registration; iconOf reads which drawable resource an ImageView was created from.
 */
package com.mivevik.wifi;

import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivevik.wifi.activity.MainActivity;
import com.mivevik.wifi.activity.ModifyIconActivity;
import com.mivevik.wifi.activity.RegisteredActivity;
import com.mivevik.wifi.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Saves the profile that the first test only reaches by going through RegisteredActivity.
     */
    static MainActivity startRegistered(String name, int icon) {
        AppUtils.saveName(RuntimeEnvironment.getApplication(), name);
        AppUtils.saveIcon(RuntimeEnvironment.getApplication(), icon);
        // setup() runs create, start and resume, unlike create() in the first test, so the
        // activity is visible and its views are laid out.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static int iconOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartRegistersNicknameAndIconThenShowsTheSixTabs() {
        // Only create(): without a saved profile the activity must send the user to registration
        // and finish.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent register = shadowOf(first).getNextStartedActivity();
        assertEquals(RegisteredActivity.class.getName(), register.getComponent().getClassName());
        assertTrue(first.isFinishing());

        RegisteredActivity registered = Robolectric.buildActivity(RegisteredActivity.class, register).setup().get();
        EditText name = registered.findViewById(R.id.activity_regixtered_names);
        // An empty nickname must only give the enter_nickname toast and start nothing.
        name.setText("");
        registered.findViewById(R.id.activity_regixtered_ok).performClick();
        assertEquals(registered.getString(R.string.enter_nickname), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(registered).getNextStartedActivity());

        name.setText("Ann");
        // R.id.c is clicked before confirming; the header below must then show icon_head03.
        registered.findViewById(R.id.c).performClick();
        registered.findViewById(R.id.activity_regixtered_ok).performClick();
        Intent next = shadowOf(registered).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The Wi-Fi name must be SHARE_Ann_ followed by one or more digits and then 2.
        assertTrue(AppUtils.getWifiName(registered).matches("SHARE_Ann_\\d+2"));

        // The intent RegisteredActivity started is replayed to open the main screen as the system
        // would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = main.findViewById(R.id.action_tablayout_type);
        String[] titles = main.getResources().getStringArray(R.array.transmission_type);
        assertEquals(6, tabs.getTabCount());
        // Compares every title the array holds, so a wrong order or text fails.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        }
        assertEquals("Ann", ((TextView) main.findViewById(R.id.activity_header_name)).getText().toString());
        assertEquals(R.drawable.icon_head03, iconOf((ImageView) main.findViewById(R.id.activity_header_icon)));

        // The send/receive bar shows on the first tab only, also after coming back to it.
        View bar = main.findViewById(R.id.activity_see_sendReceive);
        assertEquals(View.VISIBLE, bar.getVisibility());
        tabs.getTabAt(2).select();
        assertEquals(View.GONE, bar.getVisibility());
        tabs.getTabAt(0).select();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    @Test
    public void headerIconOpensProfileEditingThatRefusesAnEmptyName() {
        MainActivity main = startRegistered("Ann", 2);
        // The header icon must start the profile editor, prefilled with the saved name.
        main.findViewById(R.id.activity_header_icon).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        ModifyIconActivity modify = Robolectric.buildActivity(ModifyIconActivity.class, edit).setup().get();
        EditText name = modify.findViewById(R.id.activity_regixtered_names);
        assertEquals("Ann", name.getText().toString());

        name.setText("");
        // Confirming goes through the options menu item action_ok.
        shadowOf(modify).clickMenuItem(R.id.action_ok);
        assertEquals(modify.getString(R.string.enter_nickname), ShadowToast.getTextOfLatestToast());
        assertFalse(modify.isFinishing());

        name.setText("Bob");
        // R.id.e is clicked before confirming; the saved icon must then read 4.
        modify.findViewById(R.id.e).performClick();
        shadowOf(modify).clickMenuItem(R.id.action_ok);
        assertTrue(modify.isFinishing());
        assertEquals("Bob", AppUtils.getSavedName(modify));
        assertEquals(4, AppUtils.getSavedIcon(modify));
    }

    @Test
    public void firstBackPressAsksForASecondOne() {
        MainActivity main = startRegistered("Ann", 2);
        // Only a back key down is dispatched; the first press must show the_exit toast and leave
        // the activity running.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(main.getString(R.string.the_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void crashWritesItsStackTraceToALogAndEndsTheApp() throws Exception {
        // Mounted storage lets the handler write its log under the external storage folder crash.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The app's crash handler is expected to be the default one by now; it is called directly
        // on the test thread.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // exitStatusOf turns the handler's process exit into a return value; the crash must exit
        // with status 1.
        assertEquals(1, Host.exitStatusOf(() -> handler.uncaughtException(Thread.currentThread(),
                new IllegalStateException("broken on purpose"))));
        File[] logs = new File(Environment.getExternalStorageDirectory(), "crash").listFiles();
        // Exactly one log, named allshare-crash-..., holding the exception's message.
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith("allshare-crash-"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("broken on purpose"));

        // Without storage to write the log to, the app still ends.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Status 1 again: the handler must reach the exit although writing the log cannot succeed.
        assertEquals(1, Host.exitStatusOf(() -> handler.uncaughtException(Thread.currentThread(),
                new IllegalStateException("broken again"))));
    }
}
