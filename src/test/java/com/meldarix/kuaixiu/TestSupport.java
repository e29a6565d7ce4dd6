/*
 * Test helpers that drive the app from outside. waitFor turns the Robolectric main looper while
 * background work runs. backend and backendAs GET paths under config_url_base. login and loginOn
 * create a fresh member on each call through newMobile. dragUp, offline, footer and fixAt stage
 * gestures, a refused network and a GPS fix with a shadowed Geocoder.
 */
package com.meldarix.kuaixiu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import cn.galletor.kuaixiu.R;

import com.alibaba.fastjson.JSON;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared by the tests: waits on the main looper for the backend's answers, and talks to the
 * backend stand-in's control paths.
 */
public final class TestSupport {

    /**
     * Seeded from the clock, so numbers differ between runs. Being atomic, they also differ
     * between calls in one run.
     */
    private static final AtomicLong NEXT_MOBILE = new AtomicLong(System.currentTimeMillis() % 100000000L);

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline is wall time, because network answers come from other threads.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Runs the main-thread messages that are due, where answers are delivered.
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is not an Exception, so the catch below
                    // lets it through.
                    fail("condition not reached in time");
                }
                // The pause gives background threads time to deliver before the next check.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown by the condition itself fails the test, wrapped as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    /**
     * A mobile number no other test uses, so each test has its own member on the shared backend.
     */
    public static String newMobile() {
        // Always eleven digits: "139" plus the counter mod 10^8, zero-padded. A counter of 43
        // gives "13900000043".
        return "139" + String.format("%08d", NEXT_MOBILE.incrementAndGet() % 100000000L);
    }

    /**
     * GETs a path of the backend stand-in (base of config_url_base) and returns the body.
     */
    public static String backend(String path, String... params) throws Exception {
        return backendAs(null, path, params);
    }

    /**
     * The same with the member's token header, for the backend's /oauth/ paths.
     */
    public static String backendAs(String token, String path, String... params) throws Exception {
        String base = RuntimeEnvironment.getApplication().getString(R.string.config_url_base);
        StringBuilder url = new StringBuilder(base).append(path);
        // params holds name and value pairs. Only the values are URL-encoded. The first pair
        // starts the query with ?.
        for (int i = 0; i < params.length; i += 2) {
            url.append(i == 0 ? '?' : '&').append(params[i]).append('=')
                    .append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // A non-2xx answer makes getInputStream throw, so a backend error fails the calling test.
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        if (token != null) {
            connection.setRequestProperty("token", token);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Logs a new member in at the backend (captcha, the SMS text, login) and saves it as the
     * app's User, as LoginNewActivity does.
     */
    public static User login() throws Exception {
        String mobile = newMobile();
        backend("api/system/captcha", "mobile", mobile);
        String text = JSON.parseObject(backend("stub/sms", "mobile", mobile)).getJSONObject("data").getString("text");
        // Every non-digit is dropped, so the SMS text must hold no digits other than the code's.
        String code = text.replaceAll("\\D", "");
        User user = JSON.parseObject(backend("api/member/login", "mobile", mobile, "captcha", code, "deviceId", "test"))
                .getObject("data", User.class);
        // Saved the same way the login screen saves it, so later view-model requests find the
        // member.
        user.save();
        return user;
    }

    /**
     * Logs a new member in on an open LoginNewActivity as a user does: mobile, 获取验证码, the
     * code from the SMS, 登录; returns the mobile once the screen finishes.
     */
    public static String loginOn(Activity loginScreen) throws Exception {
        String mobile = newMobile();
        ((TextView) loginScreen.findViewById(R.id.input_phone)).setText(mobile);
        loginScreen.findViewById(R.id.click_code).performClick();
        // The toast shows the backend has taken the captcha request, so the SMS is ready to be
        // read.
        waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        String sms = JSON.parseObject(backend("stub/sms", "mobile", mobile)).getJSONObject("data").getString("text");
        ((TextView) loginScreen.findViewById(R.id.input_code)).setText(sms.replaceAll("\\D", ""));
        loginScreen.findViewById(R.id.title_bar_text_action).performClick();
        // The screen finishing marks the end of a successful login.
        waitFor(loginScreen::isFinishing);
        return mobile;
    }

    /**
     * Slow upward drags over the list, as a finger would make them, while the condition holds
     * (at most a hundred).
     */
    public static void dragUpWhile(ListView list, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each drag, so a condition that is already false makes no
        // drag.
        for (int i = 0; i < 100 && condition.call(); i++) {
            dragUp(list);
        }
    }

    /** One slow upward drag over the list. */
    public static void dragUp(ListView list) throws Exception {
        // All events share one down time, and their event times are 100 ms apart, which keeps the
        // gesture slow.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() * 3 / 4f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            // Each move goes up by y/15, so the tenth ends at y/3. With an 800 px list, y starts
            // at 600, steps 40 px and ends at 200, where the lift happens.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 100, MotionEvent.ACTION_MOVE, x, y - step * y / 15, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, x, y / 3, 0));
        // Lets the list handle what the gesture posted before the next step.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }

    /**
     * With the network down (each connection goes to a proxy that refuses it), repeats the step
     * until a request is made, then waits until the app has handled its failure.
     */
    public static void offline(Step step, Callable<Boolean> handled) throws Exception {
        // Counts proxy lookups, which are made for each URL connection, so a count above 0 means
        // the app has tried the network.
        AtomicInteger refused = new AtomicInteger();
        ProxySelector normal = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                refused.incrementAndGet();
                // Port 1 on the loopback address is expected to refuse, so every connection fails
                // quickly.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // The step is repeated at most 100 times, and only until the first request happens.
            for (int i = 0; i < 100 && refused.get() == 0; i++) {
                step.run();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            waitFor(() -> refused.get() > 0 && handled.call());
        } finally {
            // The normal selector is restored even when the step or the wait fails, so later tests
            // get a working network.
            ProxySelector.setDefault(normal);
        }
    }

    /** A step of a test, such as a gesture. */
    public interface Step {
        void run() throws Exception;
    }

    /** The text of the list's last footer: the load-more footer's state. */
    public static String footer(ListView list) {
        // The ListView's count includes headers and footers, so the last position is the last
        // footer. Its view must be a TextView.
        return ((TextView) list.getAdapter().getView(list.getCount() - 1, null, list)).getText().toString();
    }

    /**
     * Geocoder that places every fix in the city of {@link #fixAt}; tests that need the city
     * name it with {@code @Config(shadows = TestSupport.CityGeocoder.class)}.
     */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Static and set by fixAt, so one city applies to every Geocoder until the next call.
         */
        static String city;

        @Implementation
        protected static boolean isPresent() {
            // Tells the app a Geocoder is available, so it uses one.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setLocality(city);
            return Collections.singletonList(address);
        }
    }

    /**
     * Gives the GPS provider a last known fix at the place, in the named city.
     */
    public static void fixAt(String cityName, double latitude, double longitude) {
        CityGeocoder.city = cityName;
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The provider must be enabled so the app does not treat GPS as off.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A current time makes the fix look fresh.
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }
}
