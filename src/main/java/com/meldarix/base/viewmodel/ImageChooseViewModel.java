/*
 * Keeps the chosen picture URIs and rebuilds the row from them whenever they change. fill clears
 * the container, adds one thumbnail per URI, and then adds the add tile while there is room. The
 * add tile asks ActivityBase for a picture; its callback appends the URI and calls fill again. The
 * list is therefore the only source the row is drawn from.
 */
package com.meldarix.base.viewmodel;

import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.galletor.kuaixiu.R;

import com.meldarix.base.activity.ActivityBase;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the `images` row of a form: an add tile opens the camera-or-album choice, and each chosen
 * picture shows as a thumbnail in front of it. At most four pictures; the add tile goes away at
 * four.
 */
public class ImageChooseViewModel {

    private static final int MAX_IMAGES = 4;

    private final ActivityBase activity;
    private final ViewGroup container;
    /**
     * Kept in the order of choosing, and never longer than MAX_IMAGES because onImage drops any
     * extra URI.
     */
    private final List<Uri> imageUris = new ArrayList<>();
    private final int tileSize;
    private final int gap;

    private final ActivityBase.ImageCallBack imageCallBack = new ActivityBase.ImageCallBack() {
        @Override
        public void onImage(Uri uri) {
            // A null URI, or one that arrives when four are already kept, leaves both the list and
            // the row unchanged.
            if (uri != null && imageUris.size() < MAX_IMAGES) {
                imageUris.add(uri);
                fill();
            }
        }
    };

    private final View.OnClickListener addClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.showPictureMethodDialog(imageCallBack);
        }
    };

    public ImageChooseViewModel(ActivityBase activity) {
        this.activity = activity;
        container = (ViewGroup) activity.findViewById(R.id.images);
        gap = activity.getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
        int edge = activity.getResources().getDimensionPixelSize(R.dimen.edge_horizon);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        // Four square tiles across the row, with three gaps between them and an edge on each side.
        tileSize = (int) ((width - edge * 2 - gap * 3) / 4.0f);
        // Builds the first row, which holds only the add tile while nothing is chosen.
        fill();
    }

    /**
     * The chosen pictures, in the order they were chosen.
     */
    public List<Uri> getImageUris() {
        // Returns a copy, so callers cannot change the list that fill draws from.
        return new ArrayList<>(imageUris);
    }

    private void fill() {
        // The row is rebuilt from scratch each time, so tile order and left margins always match
        // imageUris.
        container.removeAllViews();
        for (Uri uri : imageUris) {
            // The current child count is the new tile's position, so only the first child goes
            // without a left gap.
            ImageView thumbnail = tile(container.getChildCount());
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageLoader.getInstance().displayImage(uri.toString(), thumbnail);
            container.addView(thumbnail);
        }
        // With four pictures the add tile is left out, so no further choice can start.
        if (imageUris.size() < MAX_IMAGES) {
            ImageView add = tile(container.getChildCount());
            add.setScaleType(ImageView.ScaleType.CENTER);
            add.setBackgroundColor(Color.parseColor("#EEEEEE"));
            add.setImageResource(android.R.drawable.ic_input_add);
            add.setOnClickListener(addClick);
            container.addView(add);
        }
    }

    /**
     * A square tile; every tile but the first keeps a gap on its left.
     */
    private ImageView tile(int index) {
        ImageView imageView = new ImageView(activity);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(tileSize, tileSize);
        if (index > 0) {
            params.leftMargin = gap;
        }
        imageView.setLayoutParams(params);
        return imageView;
    }
}
