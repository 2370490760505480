/*
 * Test helpers that stand in for the device: one runs the main looper while polling a condition,
 * one turns uncaught exceptions on other threads into test failures, one catches System.exit
 * through a SecurityManager and returns its status, and one hands a broadcast to registered
 * receivers directly.
 */
package com.mivevik.wifi;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.security.Permission;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The parts of a phone the tests play: the passing of time on the main thread, and system
 * broadcasts.
 */
final class Host {

    /**
     * No instances; every helper is static.
     */
    private Host() {
    }

    /**
     * Runs the main thread's due work until the condition holds, for at most 20 seconds.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // idle() runs what is queued on the main looper, so work posted to it, such as
            // callbacks, is delivered between checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The short sleep gives background threads time to progress; the deadline is checked
            // before each round.
            Thread.sleep(20);
        }
        fail("condition not reached in 20 s");
    }

    /**
     * Hands the uncaught exceptions of the test's threads to the test instead of the app's crash
     * handler, which would end the test JVM: the first one fails the test.
     */
    static TestRule threadDeathFailsTheTest() {
        return (base, description) -> new Statement() {
            @Override
            public void evaluate() throws Throwable {
                AtomicReference<Throwable> died = new AtomicReference<>();
                // Kept to restore afterwards, normally the app's crash handler.
                Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
                // compareAndSet keeps only the first error; later ones are dropped.
                Thread.setDefaultUncaughtExceptionHandler((thread, error) -> died.compareAndSet(null, error));
                try {
                    base.evaluate();
                } catch (Throwable failure) {
                    // When a thread died, its error is thrown in place of the test body's own
                    // failure.
                    throw died.get() != null ? died.get() : failure;
                } finally {
                    // Restored on every path so the next test sees the usual handler.
                    Thread.setDefaultUncaughtExceptionHandler(crashHandler);
                }
                // A test body that passed still fails when a thread died during it.
                if (died.get() != null) {
                    throw died.get();
                }
            }
        };
    }

    /**
     * Runs the action, which must end the process as the app does to restart or after a crash,
     * and returns the exit status; the process itself goes on.
     */
    static int exitStatusOf(Runnable action) {
        final AtomicInteger status = new AtomicInteger(-1);
        // checkExit records the first status and throws, so System.exit returns to the caller
        // instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                status.compareAndSet(-1, code);
                throw new SecurityException("exit " + code);
            }

            // Allowing every other permission keeps the test working, including the
            // setSecurityManager(null) in finally.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            action.run();
        } catch (SecurityException exit) {
            // The process would have ended here.
        } finally {
            // Removed in finally so later code runs without it.
            System.setSecurityManager(null);
        }
        // -1 means checkExit was never reached.
        assertNotEquals("the process did not end", -1, status.get());
        return status.get();
    }

    /**
     * Delivers a system broadcast once to each receiver registered for it, on the main thread,
     * skipping a receiver that an earlier one unregistered, as Android does.
     */
    static void deliver(Intent intent) {
        // Collected first, in registration order and without duplicates, because an onReceive may
        // unregister receivers and change the list being walked.
        Set<BroadcastReceiver> receivers = new LinkedHashSet<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().matchAction(intent.getAction())) {
                receivers.add(wrapper.getBroadcastReceiver());
            }
        }
        for (BroadcastReceiver receiver : receivers) {
            if (registered(receiver)) {
                // Called synchronously, with the application as context.
                receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
            }
        }
    }

    /**
     * Compares by identity: the very same receiver object must still be registered.
     */
    private static boolean registered(BroadcastReceiver receiver) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() == receiver) {
                return true;
            }
        }
        return false;
    }
}
