/*
 * Drives a two-wheel booking picker, with days on one wheel and half-hour slots from 9:00 to 21:00
 * on the other. The constructor builds the slot labels. setPicker must run next: it binds both
 * wheels from the view, installs their adapters and listeners, and sizes their text from
 * screenHeight, which must be set before it. Turning the day wheel rebuilds the hour adapter,
 * which drops slots that are too soon only when day zero is today. getTimeInMillis joins
 * startTime, the chosen day offset and the chosen slot.
 */
package com.meldarix.kuaixiu.pickerview.lib;

import android.view.View;

import cn.galletor.kuaixiu.R;

import com.meldarix.kuaixiu.pickerview.TimePopupWindow;
import com.litesuits.common.utils.TimeUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WheelTime {
    public static final int START_HOUR=9;
    public static final int END_HOUR=21;

	private View view;
	private WheelView wv_day;
	private WheelView wv_hours;
	private TimePopupWindow.Type type;
	public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
	private  static  int START_YEAR = 1990, END_YEAR = 2100;
	public  int  screenHeight;
	private long startTime;

	List<String> hours;

	private int currentHourIndex;
	/**
	 * Starts at 0, so the first hour list that setPicker builds is filtered as for today.
	 */
	private int currentDayIndex;

	private HourAdapter hourAdapter;


	
	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public  static  int getSTART_YEAR() {
		return START_YEAR;
	}

	public static  void setSTART_YEAR(int startYear) {
		START_YEAR = startYear;
	}

	public static  int getEND_YEAR() {
		return END_YEAR;
	}

	public  static  void setEND_YEAR(int endYear) {
		END_YEAR = endYear;
	}

	public WheelTime(View view) {
		this(view, TimePopupWindow.Type.ALL);
	}

	// Starts from now, and builds the hour slots that setPicker needs.
	public WheelTime(View view, TimePopupWindow.Type type) {
		this(view, type, System.currentTimeMillis());
	}

	public WheelTime(View view, TimePopupWindow.Type type, long startTime) {
		super();
		this.view = view;
		this.type = type;
		this.startTime=startTime;
		hours=new ArrayList<String>();
		// Half-hour slots from 9:00 to 20:30 plus a closing 21:00, 25 labels in all. The other
		// constructors build them through this one.
		for (int i=START_HOUR;i<END_HOUR;i++){
			hours.add(i+":00");
			hours.add(i+":30");
		}
		hours.add(END_HOUR+":00");
		setView(view);
	}

	public void setPicker() {

		// 时间选择器
		wv_day = (WheelView) view.findViewById(R.id.day);
		// 190000 to 190006 gives 7 items, one per label, and the non-null empty format makes
		// getItem return the day labels instead of numbers.
		wv_day.setAdapter(new DayAdapter(190000,190000+6, "",startTime));
		TimeUtil.dateDifference(startTime, startTime);
		wv_day.setCurrentItem(0);


		// 小时
		wv_hours = (WheelView) view.findViewById(R.id.hour);

		wv_hours.setCurrentItem(0);
		setHoursAdapter();


		// 添加"日"监听
		OnWheelChangedListener wheelListener_day = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				currentDayIndex=newValue;
				// Each day change replaces the hour adapter, so the slot list grows or shrinks
				// with the chosen day.
				setHoursAdapter();
			}
		};
		wv_day.addChangingListener(wheelListener_day);

		// 添加"小时"监听
		OnWheelChangedListener wheelListener_hour = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
                currentHourIndex=newValue;
            }
		};
		wv_hours.addChangingListener(wheelListener_hour);
		int textSize = 0;
		switch (type) {
		case WEEKDAY_HOUR_MIN:
            // Integer division comes first, e.g. a screenHeight of 1920 gives 19 * 4 = 76. Other
            // types leave 0. screenHeight must be set before this runs.
            textSize=screenHeight / 100 * 4;
			break;
		case DAY_HOUR:
            textSize=screenHeight / 100 * 4;
			break;
		}
		wv_day.TEXT_SIZE = textSize;
		wv_hours.TEXT_SIZE = textSize;
	}

	private void setHoursAdapter() {
		int workTime=TimeUtil.inWorkTime(startTime);
		List<String> initHours=new ArrayList<String>();
		// Filtering needs workTime to be exactly 0. DayAdapter labels day zero as today for any
		// value below 1, so in every other case all slots stay.
		if(currentDayIndex==0&&workTime==0){//如果是今天，并且可以预约，则去掉一些时间
			for( String slot:hours){
				if(isAvailable(slot)){
					initHours.add(slot);
				}
			}
		}else{
			initHours.addAll(hours);
		}

		hourAdapter=new HourAdapter(initHours);
		wv_hours.setAdapter(hourAdapter);
	}

	/**
	 * A slot is kept when its time on startTime's date, less 30 minutes, is strictly later than
	 * startTime. With startTime 10:10, the 10:30 slot gives 10:00 and is dropped, while 11:00
	 * gives 10:30 and stays. Seconds from startTime carry over, so a startTime of 10:00:30 also
	 * drops 10:30.
	 */
	private boolean isAvailable(String slot) {
		Calendar slotCalendar = Calendar.getInstance();
		slotCalendar.setTimeInMillis(startTime);
		String[] split = slot.split(":");

		slotCalendar.set(Calendar.HOUR_OF_DAY,Integer.parseInt(split[0]));
		slotCalendar.set(Calendar.MINUTE,Integer.parseInt(split[1]));
		slotCalendar.add(Calendar.MINUTE,-30);
		long between = slotCalendar.getTimeInMillis()-startTime;
		return between>0;
	}

	public void setCyclic(boolean cyclic) {
		wv_day.setCyclic(cyclic);
		wv_hours.setCyclic(cyclic);
	}

	/**
	 * Day labels are built in setPicker, so calling this afterwards changes slot filtering and
	 * getTimeInMillis but not the labels.
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * Needs setPicker first, since hourAdapter is only created there. The day index is added as
	 * days to startTime, and the slot label is split into hour and minute. For example, day 2 with
	 * 14:30 gives two days after startTime at 14:30:00.
	 */
	public long getTimeInMillis() {
		Calendar calendar=Calendar.getInstance();
		calendar.setTimeInMillis(startTime);
		int day = wv_day.getCurrentItem();
		calendar.add(Calendar.DAY_OF_YEAR,day);
		String item = hourAdapter.getItem(wv_hours.getCurrentItem());
		String[] split = item.split(":");
		int hour = Integer.valueOf(split[0]);
		int minute = Integer.valueOf(split[1]);
		calendar.set(Calendar.HOUR_OF_DAY,hour);
		calendar.set(Calendar.MINUTE,minute);
		calendar.set(Calendar.SECOND,0);
		return calendar.getTimeInMillis();
	}
}
