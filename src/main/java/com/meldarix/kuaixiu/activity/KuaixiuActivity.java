/*
 * Builds the main screen at run time: a SlidingMenu whose content frame holds MainFragment and
 * whose behind frame holds MenuFragment, both added in one transaction. On create it checks for a
 * newer version and offers the download through a confirm dialog, and it marks itself alive in
 * XmlCache for its lifetime. Menu rows are wired in onPostCreate. Rows that need a login open
 * LoginNewActivity for a result; most of them then open their own screen when the login returns
 * RESULT_OK. Every SlidingActivityBase method forwards to the one SlidingMenu.
 */
package com.meldarix.kuaixiu.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.litesuits.android.widget.sidemenu.SlidingMenu;
import com.litesuits.android.widget.sidemenu.app.SlidingActivityBase;
import com.litesuits.common.cache.XmlCache;
import com.meldarix.base.activity.ActivityBase;
import com.meldarix.base.activity.fragment.MenuFragment;
import com.meldarix.kuaixiu.User;
import com.meldarix.kuaixiu.activity.fragment.MainFragment;
import com.meldarix.kuaixiu.model.CheckUpdateViewModel;

/**
 * The launcher: the home screen (MainFragment) above the sliding menu (MenuFragment). The menu
 * opens the screens that nothing else opens; the wallet, notification and share rows ask for a
 * login first.
 */
public class KuaixiuActivity extends KuaixiuActivityBase implements SlidingActivityBase {

    /**
     * XmlCache key: true while this screen exists.
     */
    public static final String ALIVE = KuaixiuActivity.class.getName() + ".ALIVE";
    private SlidingMenu slidingMenu;
    private MainFragment mainFragment;
    private CheckUpdateViewModel checkUpdateViewModel;
    /**
     * The screen to open after a login started by openLoggedIn; null when only the login itself
     * was wanted.
     */
    private Class<?> afterLogin;

    private View.OnClickListener menuClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.menu_avatar_layout) {
                openLoggedIn(AccountActivity.class, false);
            } else if (id == R.id.menu_wallet) {
                openLoggedIn(CouponListActivity.class, true);
            } else if (id == R.id.menu_notification) {
                openLoggedIn(NotificationListActivity.class, true);
            } else if (id == R.id.menu_share) {
                openLoggedIn(ShareActivity.class, true);
            } else if (id == R.id.menu_about) {
                go.name(SettingsActivity.class).go();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XmlCache.getInstance().putBoolean(ALIVE, true);
        slidingMenu = new SlidingMenu(this);
        FrameLayout content = new FrameLayout(this);
        // Generated ids let the fragment transaction below find these frames, since no layout file
        // declares them.
        content.setId(View.generateViewId());
        slidingMenu.setContent(content);
        FrameLayout menu = new FrameLayout(this);
        menu.setId(View.generateViewId());
        // This goes through the override below, which hands the frame to slidingMenu, so
        // slidingMenu must be created first.
        setBehindContentView(menu);
        slidingMenu.setOnToggleListener(new SlidingMenu.OnToggleListener() {
            @Override
            public void onToggle(boolean menuShowing) {
                // Lets the home screen react to the menu opening or closing.
                mainFragment.onDrawerOpen(menuShowing);
            }
        });
        // A quarter of the screen width, 270 px on a 1080 px screen, becomes the behind offset.
        slidingMenu.setBehindOffset(getResources().getDisplayMetrics().widthPixels / 4);
        setContentView(slidingMenu);

        mainFragment = new MainFragment();
        // When MainFragment asks for the menu, the sliding menu toggles open or closed.
        mainFragment.setReportListener(new MainFragment.ReportListener() {
            @Override
            public void menu() {
                toggle();
            }
        });
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().add(content.getId(), mainFragment)
                .add(menu.getId(), new MenuFragment()).commit();

        checkUpdateViewModel = new CheckUpdateViewModel(this);
        // Compares against the config_version_name resource; hasNew asks before downloading, and
        // noNew does nothing.
        checkUpdateViewModel.checkUpdate(getString(R.string.config_version_name), new CheckUpdateViewModel.UpdateResponse() {
            @Override
            public void hasNew() {
                notice(new ActivityBase.CallBack() {
                    @Override
                    public void call() {
                        checkUpdateViewModel.download();
                    }
                }, "发现新版本，是否更新？");
            }

            @Override
            public void noNew() {
            }
        });
    }

    /**
     * The fragments' views exist from here on.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        for (int id : new int[]{R.id.menu_avatar_layout, R.id.menu_wallet, R.id.menu_notification,
                R.id.menu_share, R.id.menu_about}) {
            // findViewById searches the whole window, so the activity reaches the rows inside
            // MenuFragment's layout directly.
            findViewById(id).setOnClickListener(menuClick);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The user is reloaded on each resume, so a login or profile change made on another screen
        // shows on return.
        User user = User.load(User.class);
        String name = user.getNickname();
        // The nickname comes first, then the mobile number; with neither, as when logged out, the
        // row shows the login prompt.
        if (TextUtils.isEmpty(name)) {
            name = user.getMobile();
        }
        ((TextView) findViewById(R.id.menu_username)).setText(TextUtils.isEmpty(name) ? "登录" : name);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so ALIVE already reads false while the screen is going
        // away.
        XmlCache.getInstance().putBoolean(ALIVE, false);
        checkUpdateViewModel.tearDown();
        super.onDestroy();
    }

    /**
     * Opens the screen when logged in. Logged out, the avatar row opens the login screen, and the
     * other rows open it first and their screen after a successful login.
     */
    private void openLoggedIn(Class<?> screen, boolean thenScreen) {
        if (User.load(User.class).loggedIn()) {
            go.name(screen).go();
        } else {
            // Overwrites any earlier pending screen, so only the row tapped last opens after the
            // login.
            afterLogin = thenScreen ? screen : null;
            Intent intent = new Intent(context, LoginNewActivity.class);
            intent.putExtra("login", "login");
            // 8973 is the request code that onActivityResult checks for.
            startActivityForResult(intent, 8973);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled login, or one started from the avatar row, opens nothing further.
        if (requestCode == 8973 && resultCode == RESULT_OK && afterLogin != null) {
            go.name(afterLogin).go();
        }
    }

    @Override
    public void setBehindContentView(int id) {
        // Inflated with no parent, so layout params from the root tag are not applied.
        setBehindContentView(LayoutInflater.from(this).inflate(id, null));
    }

    @Override
    public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
        view.setLayoutParams(layoutParams);
        setBehindContentView(view);
    }

    @Override
    public void setBehindContentView(View view) {
        slidingMenu.setMenu(view);
    }

    @Override
    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    @Override
    public void toggle() {
        slidingMenu.toggle();
    }

    @Override
    public void showSecondaryMenu() {
        showMenu();
    }

    @Override
    public void showMenu() {
        slidingMenu.showMenu();
    }

    @Override
    public void showContent() {
        slidingMenu.showContent();
    }

    /**
     * Left empty, so the action bar never slides with the menu.
     */
    @Override
    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
    }
}
