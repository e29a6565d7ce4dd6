/*
 * Supplies the seven-entry day wheel: relative names for the first two entries, then day-of-month
 * labels counted from a start time. The constructor builds every label once. getItem returns those
 * labels only when a format was given, and otherwise returns the number minValue plus index.
 */
package com.meldarix.kuaixiu.pickerview.lib;

import com.litesuits.common.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Day wheel adapter.
 */
public class DayAdapter implements WheelAdapter {
	/** The default max value */
	public static final int DEFAULT_MAX_VALUE = 9;

	// Values

	private static final int DEFAULT_MIN_VALUE=0;
	private int minValue;
	private int maxValue;

	// format
	private String format;

	List<String> dayLabels;

	/**
	 * Default constructor
	 */
	public DayAdapter() {
		this(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
	}

	/**
	 * Constructor
	 *
	 * @param minValue
	 *            the wheel min value
	 * @param maxValue
	 *            the wheel max value
	 */
	public DayAdapter(int minValue, int maxValue) {
		this(minValue, maxValue, null,0);
	}

	/**
	 * Constructor
	 *
	 * @param minValue
	 *            the wheel min value
	 * @param maxValue
	 *            the wheel max value
	 */
	public DayAdapter(int minValue, int maxValue, String format,long startTime) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
		dayLabels=new ArrayList<String>();
		Calendar calendar = Calendar.getInstance();
		int workTime = TimeUtil.inWorkTime(startTime);
		boolean today = workTime < 1;//今天是否可预约
		for (int i = 0; i <7 ; i++) {
			// When today cannot be booked, the first two labels move forward to tomorrow and the
			// day after.
			if(i==0){
				if(today){
					dayLabels.add("今天");
				}else{
					dayLabels.add("明天");
				}

			}else if(i==1){
				if(today){
					dayLabels.add("明天");
				}else{
					dayLabels.add("后天");
				}
			}else {
				// Resetting to startTime on each pass keeps add from piling up, so index i is
				// labelled with the day of month i days after startTime, e.g. 5日 when that date is
				// the 5th.
				calendar.setTimeInMillis(startTime);
				calendar.add(Calendar.DAY_OF_YEAR,i);
				dayLabels.add(calendar.get(Calendar.DATE)+"日");
			}
		}



	}

	@Override
	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			return format != null ? dayLabels.get(index) : Integer.toString(value);
		}
		return null;
	}

	@Override
	public int getItemsCount() {

		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// Counts the digits of the larger magnitude and adds one for a minus sign, e.g. -5..12
		// gives 3.
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int maxLen = Integer.toString(max).length();
		if (minValue < 0) {
			maxLen++;
		}
		return maxLen;
	}
}
