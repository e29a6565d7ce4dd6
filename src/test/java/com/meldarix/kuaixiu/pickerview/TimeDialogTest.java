/*
 * Checks TimeDialog's day and slot wheels at four fixed times on one day, and the Date that its
 * submit button hands to the listener. Each dialog is built on a plain Activity and shown. A wheel
 * is read by drawing it onto a canvas and collecting the text it drew. submit clicks the button
 * and formats the Date that the listener stored. A second test builds WheelTime straight from the
 * dialog layout, with no start time.
 */
package com.meldarix.kuaixiu.pickerview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import cn.galletor.kuaixiu.R;

import com.meldarix.kuaixiu.pickerview.lib.WheelTime;
import com.meldarix.kuaixiu.pickerview.lib.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * The wheel's rules: today's slots (9:00 to 21:00 by half hours, those within half an hour of now
 * left out), the day labels, and the time a choice gives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TimeDialogTest {

    /**
     * Holds the Date the listener received last; submit reads it right after its click.
     */
    private final Date[] chosen = new Date[1];

    /** A shown dialog whose "now" is that time of 29 April 2026. */
    private TimeDialog dialog(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        now.set(2026, Calendar.APRIL, 29, hour, minute, 0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimeDialog dialog = new TimeDialog(activity, R.style.DialogSlideAnim, TimePopupWindow.Type.WEEKDAY_HOUR_MIN,
                true, now.getTimeInMillis());
        dialog.setOnTimeSelectListener(date -> chosen[0] = date);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The rows a wheel shows, top to bottom (the chosen one in the middle). */
    private static String rows(TimeDialog dialog, int wheel) {
        // Under LEGACY graphics mode the canvas is a ShadowLegacyCanvas that records drawText
        // calls, which is what lets a wheel's rows be read back as text.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888));
        dialog.findViewById(wheel).draw(canvas);
        ShadowLegacyCanvas shadow = (ShadowLegacyCanvas) shadowOf(canvas);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            rows.append(i == 0 ? "" : " ").append(shadow.getDrawnTextEvent(i).text);
        }
        return rows.toString();
    }

    private String submit(TimeDialog dialog) {
        dialog.findViewById(R.id.btnSubmit).performClick();
        // SimpleDateFormat uses the default time zone, as Calendar.getInstance did, so the printed
        // fields match the ones set.
        return new SimpleDateFormat("MM-dd HH:mm").format(chosen[0]);
    }

    @Test
    public void slotsAndDayLabels() {
        TimeDialog early = dialog(8, 0);
        // The day wheel wraps around. At 8:00 on 29 April the days run 今天, 明天, 1日, 2日, 3日, 4日, 5日,
        // so the last three, 3日 to 5日, appear above today.
        assertEquals("3日 4日 5日 今天 明天 1日 2日", rows(early, R.id.day));
        assertEquals("20:00 20:30 21:00 9:00 9:30 10:00 10:30", rows(early, R.id.hour));

        TimeDialog afternoon = dialog(14, 10);
        // At 14:10, 14:30 is within half an hour and dropped, so 15:00 is the first slot and the
        // wrapped list puts 20:00 to 21:00 above it.
        assertEquals("20:00 20:30 21:00 15:00 15:30 16:00 16:30", rows(afternoon, R.id.hour));
        assertEquals("04-29 15:00", submit(afternoon));
        ((WheelView) afternoon.findViewById(R.id.day)).setCurrentItem(1);
        // Moving the day wheel to tomorrow brings back the full list from 9:00.
        assertEquals("20:00 20:30 21:00 9:00 9:30 10:00 10:30", rows(afternoon, R.id.hour));
        assertEquals("04-30 09:00", submit(afternoon));

        TimeDialog lastSlot = dialog(20, 29);
        // At 20:29 only 21:00 is more than half an hour away, so every row of the one-item wheel
        // shows it.
        assertEquals("21:00 21:00 21:00 21:00 21:00 21:00 21:00", rows(lastSlot, R.id.hour));
        assertEquals("04-29 21:00", submit(lastSlot));

        TimeDialog late = dialog(20, 30);
        // At 20:30 no slot is left today, so the wheel starts at tomorrow and every label shifts
        // by a day.
        assertEquals("4日 5日 6日 明天 后天 2日 3日", rows(late, R.id.day));
        assertEquals("20:00 20:30 21:00 9:00 9:30 10:00 10:30", rows(late, R.id.hour));
        assertEquals("04-30 09:00", submit(late));
    }

    @Test
    public void wheelBuiltWithoutAStartTimeStartsNow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View root = LayoutInflater.from(activity).inflate(R.layout.dialog_time, null);
        WheelTime wheelTime = new WheelTime(root.findViewById(R.id.timepicker), TimePopupWindow.Type.WEEKDAY_HOUR_MIN);
        wheelTime.setPicker();
        // Checks only that the picker's time lies within a day of the real clock, not which slot
        // it chose.
        assertTrue(Math.abs(wheelTime.getTimeInMillis() - System.currentTimeMillis()) < 24 * 3600 * 1000L);
    }
}
