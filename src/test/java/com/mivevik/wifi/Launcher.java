/*
 * Runs the app headless on the JVM and prints the screen its startup flow ends on. main hands the
 * nested Start test to JUnit so that Robolectric can host the app. start then follows one started
 * intent after another, letting launch drive each activity through its lifecycle. printTexts walks
 * the last activity's view tree. Only the intent and activity passed along the loop link these
 * steps.
 */
package com.mivevik.wifi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from the command line. Robolectric is the host: it creates MyApplication and
 * starts the launcher activity of the manifest as a phone does, then each activity that one
 * starts; the screen reached and its visible texts are printed.
 */
public class Launcher {

    public static void main(String[] args) {
        // The launch has to run as a Robolectric test, because that is what supplies the Android
        // environment; failure traces go to standard error.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves its main thread running, so the JVM is ended here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {

        @Test
        public void start() throws Exception {
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity activity = null;
            // After each launch the activity is asked which activity it started; the loop stops at
            // the first one that started none, and that one is the screen reached.
            while (intent != null) {
                activity = launch(intent);
                intent = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("Screen reached: " + activity.getClass().getSimpleName());
            printTexts(activity.getWindow().getDecorView());
        }

        /**
         * Starts the activity the intent names; one that finishes in onCreate goes no further.
         */
        static Activity launch(Intent intent) throws ClassNotFoundException {
            // The component's class name is loaded by reflection and must name an Activity
            // subclass, or asSubclass throws ClassCastException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            // An activity that called finish in onCreate gets no further lifecycle steps, but it
            // is still returned so the loop can read the intent it started before finishing.
            if (!controller.get().isFinishing()) {
                // visible() attaches the decor view to a window, and isShown in printTexts depends
                // on that attachment.
                controller.start().postCreate(null).resume().visible();
            }
            return controller.get();
        }

        private static void printTexts(View view) {
            // isShown is false when this view or any ancestor is not visible, so a hidden subtree
            // is skipped whole.
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                // An empty field falls back to its hint, so an EditText with nothing typed still
                // prints its prompt; a null or empty result prints nothing.
                CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
                if (shown != null && shown.length() > 0) {
                    System.out.println("  " + shown);
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
