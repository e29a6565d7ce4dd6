/*
 * Serves a given list of slot labels to a wheel, keeping the caller's list itself rather than a
 * copy; the width is fixed at 5, the length of a label such as 20:30.
 */
package com.meldarix.kuaixiu.pickerview.lib;

import java.util.List;

/**
 * Hour wheel adapter.
 */
public class HourAdapter implements WheelAdapter {



	List<String> hours;

	/**
	 * Constructor
	 *
	 * @param hours the hour labels
	 */
	public HourAdapter(List<String> hours) {
		this.hours = hours;
	}

	@Override
	public String getItem(int index) {
		return hours.get(index);
	}

	@Override
	public int getItemsCount() {

		return hours.size();
	}

	@Override
	public int getMaximumLength() {

		return 5;
	}
}
