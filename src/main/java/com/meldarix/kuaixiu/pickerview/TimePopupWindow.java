/*
 * Declares the picker layout types; WheelTime gives its wheels a screen-based text size only for
 * WEEKDAY_HOUR_MIN and DAY_HOUR.
 */
package com.meldarix.kuaixiu.pickerview;

import android.widget.PopupWindow;

public class TimePopupWindow extends PopupWindow  {

	public enum Type {
		ALL, YEAR_MONTH_DAY, HOURS_MINS, MONTH_DAY_HOUR_MIN,WEEKDAY_HOUR_MIN,DAY_HOUR
	}

}
