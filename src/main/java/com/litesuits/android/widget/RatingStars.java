/*
 * Turns a float rating into a count of half stars and sets the image of each of the five views in
 * the star row. Children already in the row are reused, and any that are missing are added.
 */
package com.litesuits.android.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.galletor.kuaixiu.R;

/**
 * Shows a rating out of five as whole, half and empty stars in a `stars` row.
 */
public class RatingStars {

    private static final int STAR_COUNT = 5;

    /**
     * Fills the row with five stars for the rating, rounded to the nearest half star: 4.5 gives
     * four whole stars, one half star; 3.2 gives three whole and two empty ones.
     *
     * @param view the `stars` row itself or a view that contains it
     * @param star rating from 0 to 5
     */
    public static void rate(View view, float star) {
        ViewGroup row = (ViewGroup) view.findViewById(R.id.stars);
        // Works in half-star units: 3.7 * 2 = 7.4 rounds to 7. The clamp keeps out-of-range
        // ratings within 0..10 halves, so 6.0 shows five whole stars and -1 five empty ones.
        int halves = Math.max(0, Math.min(STAR_COUNT * 2, Math.round(star * 2)));
        for (int i = 0; i < STAR_COUNT; i++) {
            ImageView starView;
            if (i < row.getChildCount() && row.getChildAt(i) instanceof ImageView) {
                starView = (ImageView) row.getChildAt(i);
            } else {
                // The row may be declared empty; the missing stars are created here.
                starView = new ImageView(row.getContext());
                row.addView(starView, i);
            }
            // left is the number of half stars still due at this position. With 7 halves, i = 3
            // leaves 1 and gets the half star, and i = 4 leaves -1 and gets an empty one.
            int left = halves - i * 2;
            if (left >= 2) {
                starView.setImageResource(R.drawable.ui_star_solid);
            } else if (left == 1) {
                starView.setImageResource(R.drawable.ui_star_half);
            } else {
                starView.setImageResource(R.drawable.ui_star_stroke);
            }
        }
    }
}
