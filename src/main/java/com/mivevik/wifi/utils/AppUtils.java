/*
 * Keeps the app's settings and counters in one private SharedPreferences file and offers small
 * helpers used across screens. Every getter reads its own key with a default, and every setter
 * writes one key with commit, which blocks until the value is stored. Peers are kept as a single
 * JSON string written by saveInfoAsJson and read back by loadInfoFromJson. The remaining methods
 * format sizes and dates, size dialog windows, and start outside activities for the market,
 * feedback mail and sharing.
 */
package com.mivevik.wifi.utils;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.mivevik.wifi.R;
import com.mivevik.wifi.activity.ShareAppActivity;
import com.mivevik.wifi.model.EquipmentInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's saved choices and counters, and small app-wide actions.
 */
public class AppUtils {

    /**
     * Every key below lives in this one file, so changing its name would leave all saved values
     * behind.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("AllShare", Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        // commit returns only after the write, so a read right after it sees the new value.
        prefs(context).edit().putString(key, value).commit();
    }

    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static String getSavedName(Context context) {
        // The empty string until saveName has been called.
        return prefs(context).getString("name", "");
    }

    public static void saveName(Context context, String name) {
        putString(context, "name", name);
    }

    /**
     * Index into the head icons; 20 while the user has not registered.
     */
    public static int getSavedIcon(Context context) {
        return prefs(context).getInt("icon", 20);
    }

    public static void saveIcon(Context context, int icon) {
        putInt(context, "icon", icon);
    }

    public static String getWifiName(Context context) {
        return prefs(context).getString("wifiName", "");
    }

    public static void saveWifiName(Context context, String wifiName) {
        putString(context, "wifiName", wifiName);
    }

    public static String getLanguage(Context context) {
        return prefs(context).getString("language", "");
    }

    public static void saveLanguage(Context context, String language) {
        putString(context, "language", language);
    }

    public static int getTime(Context context) {
        // 0 until saveTime is called; interval and flow start at 0 the same way.
        return prefs(context).getInt("time", 0);
    }

    public static void saveTime(Context context, int time) {
        putInt(context, "time", time);
    }

    public static int getInterval(Context context) {
        return prefs(context).getInt("interval", 0);
    }

    public static void saveInterval(Context context, int interval) {
        putInt(context, "interval", interval);
    }

    /**
     * Adds to the bytes sent so far.
     */
    public static void addFlow(Context context, int bytes) {
        // The new total is the stored one plus bytes: 1000 stored plus 500 gives 1500.
        putInt(context, "flow", getFlow(context) + bytes);
    }

    public static int getFlow(Context context) {
        return prefs(context).getInt("flow", 0);
    }

    /**
     * Picks the first unit the size stays below, dividing by 1024 per step with two decimals: 1536
     * is under 1048576, so it prints 1536/1024 = 1.50KB, while 500 prints 500B with no decimals.
     */
    public static String formatFileSize(long size) {
        DecimalFormat format = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024f) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            // 1024 * 1024 * 1024 still fits in an int, so this comparison is exact.
            return format.format(size / 1024f / 1024f) + "MB";
        }
        // Everything from one gigabyte up is shown in GB, however large.
        return format.format(size / 1024f / 1024f / 1024f) + "GB";
    }

    public static String getCurrentDate() {
        // Uses the device's default time zone and locale, to the minute.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    /**
     * Stores the peers as one JSON array, in list order.
     */
    public static void saveInfoAsJson(Context context, List<EquipmentInfo> infos) {
        // The stored array is replaced as a whole, so callers must pass the full list, not just
        // new peers.
        JSONArray array = new JSONArray();
        try {
            for (EquipmentInfo info : infos) {
                array.put(new JSONObject().put("icon", info.getIcon()).put("name", info.getName())
                        .put("time", info.getTime()));
            }
        } catch (JSONException e) {
            // An entry that fails to build ends the loop; the entries put before it are still
            // saved below.
            Logger.error("AppUtils", "peer not saved: " + e);
        }
        putString(context, "equipments", array.toString());
    }

    /**
     * The peers saveInfoAsJson stored, in their saved order.
     */
    public static List<EquipmentInfo> loadInfoFromJson(Context context) {
        List<EquipmentInfo> infos = new ArrayList<>();
        try {
            // A missing key reads as an empty array, so a first launch gives an empty list.
            JSONArray array = new JSONArray(prefs(context).getString("equipments", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                infos.add(new EquipmentInfo(object.getInt("icon"), object.getString("name"),
                        object.getString("time")));
            }
        } catch (JSONException e) {
            // A bad entry ends the read; the peers before it are still returned.
            Logger.error("AppUtils", "saved peers unreadable: " + e);
        }
        return infos;
    }

    /**
     * Opens the app's page in the market app, or on the web when no market app is installed.
     */
    public static void openMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // NEW_TASK lets a context that is not an activity start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent is reused with only its data swapped, so it keeps the NEW_TASK flag.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    public static void sendFeedbackEmail(Context context) {
        // SENDTO with a mailto URI offers only mail apps; the address comes from a string
        // resource.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + context.getString(R.string.feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without a mail app the user gets a toast instead of a crash.
            ToastUtils.showToast(context, R.string.no_email_app);
        }
    }

    public static void shareApp(Context context) {
        context.startActivity(new Intent(context, ShareAppActivity.class));
    }

    /**
     * Sizes the dialog's window to the given share of the screen width.
     */
    public static Dialog setDialogWidth(Dialog dialog, WindowManager windowManager, float ratio) {
        // Only the width changes; the other window attributes are written back as they were. A
        // 1080-pixel-wide screen with ratio 0.8 gives an 864-pixel dialog.
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = (int) (metrics.widthPixels * ratio);
        dialog.getWindow().setAttributes(params);
        return dialog;
    }
}
