package com.litesuits.android.widget.sidemenu.app;

import android.view.View;
import android.view.ViewGroup;

import com.litesuits.android.widget.sidemenu.SlidingMenu;

/**
 * Contract for an activity hosting a SlidingMenu: it sets the behind view content and shows or
 * hides the menus.
 */
public interface SlidingActivityBase {

	/**
	 * Sets the behind view from a layout resource id.
	 */
	void setBehindContentView(int id);
	
	/**
	 * Set the behind view content to an explicit view.
	 * @param view The desired content to display.
	 * @param layoutParams Layout parameters for the view.
	 */
	void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);
	
	/**
	 * Set the behind view content to an explicit view.
	 * @param view The desired content to display.
	 */
	void setBehindContentView(View view);
	
	/**
	 * Exposes the SlidingMenu for further configuration.
	 */
	SlidingMenu getSlidingMenu();

	void toggle();
	
	/**
	 * Opens the secondary menu
	 */
	void showSecondaryMenu();
	
	/**
	 * Opens the sliding menu
	 */
	void showMenu();

    /**
     * Show the content view.
     */
    void showContent();
	
	/**
     * @param slidingActionBarEnabled true if the SlidingMenu should be attached to the ActionBar
     */
    void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);
    
}
