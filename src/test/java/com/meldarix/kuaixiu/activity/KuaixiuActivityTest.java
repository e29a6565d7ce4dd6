/*
 * Checks the home screen as it starts. With no location fix it falls back to Chengdu and shows
 * that city's repair types and banners, and a cached type list is fetched again. A fix in
 * Chongqing switches the city, while a fix in an unserved city shows a dialog listing the open
 * cities and then falls back. The city row lets the user choose a city, and the menu rows lead to
 * login when logged out and to their own screens once a token and mobile are saved. Loads are
 * asynchronous, so tests wait on callables that search the view tree for a type's name.
 */
package com.meldarix.kuaixiu.activity;

import static com.meldarix.kuaixiu.TestSupport.fixAt;
import static com.meldarix.kuaixiu.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldarix.kuaixiu.TestSupport;
import com.meldarix.kuaixiu.User;
import com.litesuits.common.cache.XmlCache;

import cn.galletor.kuaixiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/**
 * The start: the home screen with the located city's repair types, the city choice and the menu.
 */
@RunWith(RobolectricTestRunner.class)
public class KuaixiuActivityTest {

    private Activity start() {
        ActivityController<KuaixiuActivity> controller = Robolectric.buildActivity(KuaixiuActivity.class).setup();
        return controller.get();
    }

    private static String city(Activity activity) {
        return ((TextView) activity.findViewById(R.id.label_address)).getText().toString();
    }

    /**
     * The container is read again on every call, so types added after the load are seen.
     */
    private static Callable<Boolean> typesShown(final Activity activity, final String typeName) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return contains(activity.findViewById(R.id.container_types), typeName);
            }
        };
    }

    /**
     * Matches only whole text, compared as a string, anywhere under the given view.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startWithoutFixShowsChengduTypesAndBanner() {
        final Activity activity = start();
        // The Chengdu type "管道疏通" appearing marks the end of the load.
        waitFor(typesShown(activity, "管道疏通"));
        assertEquals("成都市", city(activity));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // At least one banner page must be present.
        assertTrue(pager.getAdapter().getCount() > 0);
    }

    @Test
    public void cachedTypesWithoutBannersAreShownThenRefetched() {
        // Caches a Chengdu entry with timestamp "0", one old type and no banners; the test passes
        // only if the fetched types replace it.
        XmlCache.getInstance().putString("成都市", "{\"timestamp\":\"0\",\"repair\":[{\"id\":9,\"name\":\"旧的类型\"}]}");
        final Activity activity = start();
        waitFor(typesShown(activity, "管道疏通"));
    }

    @Test
    @Config(shadows = TestSupport.CityGeocoder.class)
    public void fixInChongqingShowsChongqingTypes() {
        // With the CityGeocoder shadow active, the fix at Chongqing's coordinates is expected to
        // resolve to that city.
        fixAt("重庆市", 29.56, 106.55);
        final Activity activity = start();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The test needs both the city label and a type from the Chongqing list, because
                // the label alone can change before the types arrive.
                return "重庆市".equals(city(activity)) && typesShown(activity, "开锁换锁").call();
            }
        });
    }

    @Test
    @Config(shadows = TestSupport.CityGeocoder.class)
    public void fixInUnservedCityListsOpenCitiesAndFallsBackToChengdu() {
        fixAt("北京市", 39.9, 116.4);
        final Activity activity = start();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Requiring label_city picks out the city notice rather than any other dialog.
                return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.label_city) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        String cities = ((TextView) dialog.findViewById(R.id.label_city)).getText().toString();
        // Passing the text as the message shows the listed cities if the check fails.
        assertTrue(cities, cities.contains("成都市") && cities.contains("重庆市"));
        // Dismissing the notice moves on to Chengdu.
        dialog.findViewById(R.id.click_know).performClick();
        waitFor(typesShown(activity, "管道疏通"));
        assertEquals("成都市", city(activity));
    }

    @Test
    public void cityRowChoosesChongqing() {
        final Activity activity = start();
        waitFor(typesShown(activity, "管道疏通"));
        activity.findViewById(R.id.click_address).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CityListActivity.class.getName(), started.getComponent().getClassName());

        final Activity cityList = Robolectric.buildActivity(CityListActivity.class, started).setup().get();
        final ListView list = (ListView) cityList.findViewById(R.id.list_city);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list holds the two served cities once it has loaded.
                return list.getAdapter().getCount() == 2;
            }
        });
        // Row order is not assumed; whichever row shows "重庆市" is the one clicked.
        int chongqing = contains(list.getAdapter().getView(0, null, list), "重庆市") ? 0 : 1;
        list.performItemClick(null, chongqing, chongqing);
        // Choosing a row finishes the list screen immediately.
        assertTrue(cityList.isFinishing());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, shadowOf(cityList).getResultIntent());
        waitFor(typesShown(activity, "开锁换锁"));
        assertEquals("重庆市", city(activity));
    }

    private static String opened(Activity activity, int row) {
        activity.findViewById(row).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Drops everything up to the last dot, so both ".activity.X" and fully qualified names
        // reduce to the bare class name.
        return intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
    }

    @Test
    public void menuOpensItsScreensAndAsksForLoginFirst() {
        Activity activity = start();
        activity.findViewById(R.id.menu).performClick();
        assertTrue(((KuaixiuActivity) activity).getSlidingMenu().isMenuShowing());

        // While logged out, every row except About leads to the login screen.
        assertEquals("LoginNewActivity", opened(activity, R.id.menu_avatar_layout));
        assertEquals("LoginNewActivity", opened(activity, R.id.menu_wallet));
        assertEquals("LoginNewActivity", opened(activity, R.id.menu_notification));
        assertEquals("LoginNewActivity", opened(activity, R.id.menu_share));
        assertEquals("SettingsActivity", opened(activity, R.id.menu_about));

        // Saving a token and a mobile is enough for the menu to count the user as logged in; each
        // click reads the stored user again.
        User user = User.load(User.class);
        user.setToken("token");
        user.setMobile("13900000000");
        user.save();
        assertEquals("AccountActivity", opened(activity, R.id.menu_avatar_layout));
        assertEquals("CouponListActivity", opened(activity, R.id.menu_wallet));
        assertEquals("NotificationListActivity", opened(activity, R.id.menu_notification));
        assertEquals("ShareActivity", opened(activity, R.id.menu_share));
    }
}
