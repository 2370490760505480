/*
 * Lets the user change the saved nickname and head icon. onCreate sets up the toolbar, then
 * initViews fills the icon view and name field from AppUtils' saved values, and loadPreferences
 * copies the same values into iconIndex and nickname. iconClick changes iconIndex and the shown
 * picture as one of eight icon views is tapped. The OK menu item reads the name field and, when it
 * is non-empty, saves the name, the icon index and a derived share name before finishing. The home
 * button only hides the keyboard and goes back without saving.
 */
package com.mivevik.wifi.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.mivevik.wifi.MyApplication;
import com.mivevik.wifi.R;
import com.mivevik.wifi.base.BaseActivity;
import com.mivevik.wifi.utils.AppUtils;
import com.mivevik.wifi.utils.EventTracker;
import com.mivevik.wifi.utils.ToastUtils;

import java.util.Random;

/**
 * 用来修改用户名和头像
 */

public class ModifyIconActivity extends BaseActivity {

    /**
     * Set from the saved value in loadPreferences and to 0..7 by iconClick; whatever it holds is
     * saved when OK is pressed.
     */
    private int iconIndex = 0;
    private ImageView iconView;
    private String nickname;
    private EditText nameEdit;
    private Random random = new Random();
    /**
     * Resolved once, when the activity object is constructed, from the application singleton.
     * initViews indexes it with the saved icon index, so that index must lie inside the array.
     */
    private int[] iconResources = MyApplication.getInstance().getHeadIcons();

    private void initViews() {
        nameEdit = (EditText) findViewById(R.id.activity_regixtered_names);
        iconView = (ImageView) findViewById(R.id.activity_regixtered_icon);
        //初始化头像的显示
        iconView.setImageResource(iconResources[AppUtils.getSavedIcon(this)]);
        // An empty saved name leaves the field with whatever the layout gives it.
        String name = AppUtils.getSavedName(this);
        if (!name.isEmpty()) {
            nameEdit.setText(name);
        }
    }

    /**
     * Runs after initViews in onCreate. Without it, pressing OK with no icon tap would store index
     * 0 instead of the user's previous choice.
     */
    private void loadPreferences() {
        iconIndex = AppUtils.getSavedIcon(this);
        nickname = AppUtils.getSavedName(this);
    }

    /**
     * Joins the prefix, the nickname, an underscore, a random 0..99 and iconIndex as text. For
     * example, nickname Tom, random 42 and icon 3 give SHARE_Tom_423.
     */
    public String generateShareName() {
        String temp = "SHARE_" + nickname + "_" + random.nextInt(100) + iconIndex;
        return temp;
    }

    /**
     * Takes the tapped View's id. Each known id records its index and shows the matching picture
     * at once, but nothing is saved until OK is pressed.
     */
    public void iconClick(View view) {
        int[] icons = MyApplication.getInstance().getHeadIcons();
        switch (view.getId()) {
            case R.id.a:
                iconIndex = 0;
                iconView.setImageResource(icons[0]);
                break;
            case R.id.b:
                iconIndex = 1;
                iconView.setImageResource(icons[1]);
                break;
            case R.id.c:
                iconIndex = 2;
                iconView.setImageResource(icons[2]);
                break;
            case R.id.d:
                iconIndex = 3;
                iconView.setImageResource(icons[3]);
                break;
            case R.id.e:
                iconIndex = 4;
                iconView.setImageResource(icons[4]);
                break;
            case R.id.f:
                iconIndex = 5;
                iconView.setImageResource(icons[5]);
                break;
            case R.id.g:
                iconIndex = 6;
                iconView.setImageResource(icons[6]);
                break;
            case R.id.h:
                iconIndex = 7;
                iconView.setImageResource(icons[7]);
                break;
            // Any other id only records an analytics event; iconIndex and the picture stay as they
            // were.
            default:
                EventTracker.trackEvent(ModifyIconActivity.this, "Search page", "icon", "Modify the picture");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_icon);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.modify);
        }
        MyApplication.getInstance().addActivity(this);
        // Must follow setContentView, because it looks up views in that layout.
        initViews();
        loadPreferences();
    }

    /**
     * Only delegates to the superclass. The platform calls this overload only for activities set
     * to persist across reboots, so all setup lives in the one-argument onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the keyboard before leaving, so it does not stay open over the previous screen.
        // Nothing is saved on this path.
        if (item.getItemId() == android.R.id.home) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
            onBackPressed();
        }
        if (item.getItemId() == R.id.action_ok) {
            //隐藏软键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
            // The edited field text, not the saved name, becomes nickname, so the share name built
            // below uses the new value.
            nickname = nameEdit.getText().toString();
            // An empty name keeps this screen open and saves nothing.
            if (nickname.isEmpty()) {
                //显示请输入用户名,并且显示不退出本页面
                ToastUtils.showToast(this, R.string.enter_nickname);
            } else {
                EventTracker.trackEvent(ModifyIconActivity.this, "Search page", "icon", "start");
                // Name and icon are saved first; the share name that follows is derived from both
                // fields.
                AppUtils.saveName(this, nickname);
                AppUtils.saveIcon(this, iconIndex);
                AppUtils.saveWifiName(this, generateShareName());
                this.finish();
            }
        }
        // Handled ids still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }
}
