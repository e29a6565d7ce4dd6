/*
 * Builds the bottom visit-time dialog from dialog_time, hands the timepicker view to WheelTime
 * with the first day it may offer, and wires cancel and submit. A caller sets the listener before
 * the user submits. Submit reads the time back from WheelTime in milliseconds.
 */
package com.meldarix.kuaixiu.pickerview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import cn.galletor.kuaixiu.R;

import com.litesuits.common.utils.TimeUtil;
import com.meldarix.kuaixiu.pickerview.lib.WheelTime;

import java.util.Date;

/**
 * A dialog at the bottom of the screen for choosing a visit time: a day wheel and an hour wheel
 * (driven by WheelTime), a cancel and a submit button. Submit hands the chosen time to the
 * OnTimeSelectListener and closes the dialog.
 */
public class TimeDialog extends Dialog {

    /**
     * Told the time chosen when the user submits.
     */
    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }

    private final WheelTime wheelTime;
    private OnTimeSelectListener timeSelectListener;

    /**
     * @param context   context of the showing activity
     * @param theme     dialog style
     * @param type      picker type, which decides the wheels' text size
     * @param cyclic    whether the wheels wrap around
     * @param startTime the earliest time, in ms; the day wheel starts on its day, or on the next
     *                  day once that day's last slot is gone (the wheel then reads 明天, 后天, ...)
     */
    public TimeDialog(Context context, int theme, TimePopupWindow.Type type, boolean cyclic, long startTime) {
        super(context, theme);
        // The feature request comes before setContentView, which Android requires for window
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The view is inflated with no parent, so the root's own layout size is not applied. The
        // window size is set at the end instead.
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_time, null);
        setContentView(root);

        // Only a positive result moves the start. Zero or less keeps startTime's own day as the
        // first day.
        if (TimeUtil.inWorkTime(startTime) > 0) {
            // WheelTime adds the day index to startTime's date, so the first day must be tomorrow.
            startTime += 24 * 3600 * 1000L;
        }
        // WheelTime gets its start and screenHeight before setPicker builds the wheels. Cyclic
        // mode is set only after the wheels exist.
        wheelTime = new WheelTime(root.findViewById(R.id.timepicker), type, startTime);
        wheelTime.screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        wheelTime.setPicker();
        wheelTime.setCyclic(cyclic);

        root.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, submit only closes the dialog.
                if (timeSelectListener != null) {
                    // The Date is made at submit time from whatever the wheels show then.
                    timeSelectListener.onTimeSelect(new Date(wheelTime.getTimeInMillis()));
                }
                dismiss();
            }
        });

        // Pinning to the bottom and matching the parent's width makes the dialog a full-width
        // sheet as tall as its content.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        timeSelectListener = listener;
    }
}
