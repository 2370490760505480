/*
 * Lets the user pick the app language from ten radio options and applies the choice by restarting
 * the app. onCreateDialog works out which code is current, checks the matching button and wires
 * each button to changeLanguage with its code. changeLanguage stores the code through AppUtils,
 * where BaseActivity.attachBaseContext reads it on the next start, then schedules MainActivity and
 * ends the process. Codes use Android resource style such as "zh-rTW", and the underscore forms
 * are also accepted when preselecting.
 */
package com.mivevik.wifi.dialog;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Toast;

import com.mivevik.wifi.R;
import com.mivevik.wifi.activity.MainActivity;
import com.mivevik.wifi.utils.AppUtils;

public class SelectLanguageDialog extends DialogFragment {
    // Saves the chosen language and restarts the app so it takes effect
    private void changeLanguage(String language) {
        // Stored before anything else, because the saved code is what carries the choice across
        // the restart.
        AppUtils.saveLanguage(getContext(), language);
        Toast.makeText(getContext(), getResources().getString(R.string.change_success), Toast.LENGTH_LONG).show();
        Intent mStartActivity = new Intent(getContext(), MainActivity.class);
        // Request code for the PendingIntent; with FLAG_CANCEL_CURRENT an earlier pending intent
        // with the same code and intent is cancelled and replaced, so repeated taps leave one
        // scheduled launch.
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent =
                PendingIntent.getActivity(getContext(), mPendingIntentId, mStartActivity,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr =
                (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        // RTC fires about 100 ms after now by wall-clock time without waking the device. The alarm
        // must be registered before the exit below, since only this system-held alarm relaunches
        // MainActivity once the process is gone.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        // Ending the process drops every activity and all static state, so the new process starts
        // fresh and attachBaseContext applies the saved language to each screen.
        System.exit(0);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view;
        AlertDialog.Builder dialog =
                new AlertDialog.Builder(getContext(), R.style.DialogTheme);
        view = View.inflate(getContext(), R.layout.fragment_select_language_dialog, null);
        // An empty string means nothing was saved; then the device locale's language code is used,
        // and "en" if even that is empty.
        String mCheckedLanguage = AppUtils.getLanguage(getContext());
        if (mCheckedLanguage.isEmpty()) {
            // getLanguage yields only the language part, for example "zh" for a Taiwan locale. The
            // two Chinese buttons are therefore preselected only from a saved code such as
            // "zh-rTW" or "zh_TW", and a device set to "de" checks no button.
            String language = getContext().getResources().getConfiguration().locale.getLanguage();
            if (language.isEmpty()) {
                language = "en";
            }
            mCheckedLanguage = language;
        }
        // Every option follows the same pattern: a click saves its code and restarts, and the
        // button starts checked when its code equals mCheckedLanguage. Tapping the option that is
        // already checked still restarts the app.
        view.findViewById(R.id.tvLanguageEnglish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage("en");
            }
        });
        if (mCheckedLanguage.equals("en")) {
            ((RadioButton) view.findViewById(R.id.tvLanguageEnglish)).setChecked(true);
        }
        view.findViewById(R.id.tvLanguageSpanish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage("es");
            }
        });
        if (mCheckedLanguage.equals("es")) {
            ((RadioButton) view.findViewById(R.id.tvLanguageSpanish)).setChecked(true);
        }
        view.findViewById(R.id.tvLanguagePortuguese).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage("pt");
            }
        });
        if (mCheckedLanguage.equals("pt")) {
            ((RadioButton) view.findViewById(R.id.tvLanguagePortuguese)).setChecked(true);
        }
        view.findViewById(R.id.tvLanguageRussian).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage("ru");
            }
        });
        if (mCheckedLanguage.equals("ru")) {
            ((RadioButton) view.findViewById(R.id.tvLanguageRussian)).setChecked(true);
        }
        view.findViewById(R.id.tvLanguageTurkish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage("tr");
            }
        });
        if (mCheckedLanguage.equals("tr")) {
            ((RadioButton) view.findViewById(R.id.tvLanguageTurkish)).setChecked(true);
        }
        view.findViewById(R.id.tvLanguageChinese).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage("zh-rTW");
            }
        });
        // Either spelling preselects this button; BaseActivity also accepts both when it builds
        // the Locale, splitting on "-r" or "_".
        if (mCheckedLanguage.equals("zh-rTW") || mCheckedLanguage.equals("zh_TW")) {
            ((RadioButton) view.findViewById(R.id.tvLanguageChinese)).setChecked(true);
        }


        view.findViewById(R.id.tvLanguageChineseSimple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage("zh-rCN");
            }
        });
        if (mCheckedLanguage.equals("zh-rCN") || mCheckedLanguage.equals("zh_CN")) {
            ((RadioButton) view.findViewById(R.id.tvLanguageChineseSimple)).setChecked(true);
        }
        view.findViewById(R.id.tvLanguagePolish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage("pl");
            }
        });
        if (mCheckedLanguage.equals("pl")) {
            ((RadioButton) view.findViewById(R.id.tvLanguagePolish)).setChecked(true);
        }
        view.findViewById(R.id.tvLanguageAr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage("ar");
            }
        });
        if (mCheckedLanguage.equals("ar")) {
            ((RadioButton) view.findViewById(R.id.tvLanguageAr)).setChecked(true);
        }
        view.findViewById(R.id.tvLanguageKo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage("ko");
            }
        });
        if (mCheckedLanguage.equals("ko")) {
            ((RadioButton) view.findViewById(R.id.tvLanguageKo)).setChecked(true);
        }
        view.findViewById(R.id.tvLanguageFr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage("fr");
            }
        });
        if (mCheckedLanguage.equals("fr")) {
            ((RadioButton) view.findViewById(R.id.tvLanguageFr)).setChecked(true);
        }
        dialog.setView(view);
        // The width is set through AppUtils.setDialogWidth with a factor of 0.9 and the activity's
        // window manager, so the fragment must be attached here.
        return AppUtils.setDialogWidth(dialog.create(), getActivity().getWindowManager(), .9f);
    }

}
