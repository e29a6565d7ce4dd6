/*
 * Supplies a fragment view inflated from fragment_two while the inherited layout field is null and
 * reused afterwards; refresh is empty and onResume only defers to the superclass.
 */
package com.meldarix.base.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galletor.kuaixiu.R;

public class ThirdFragment extends FragmentBase{


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);


        if (layout != null) {

            // Reusing the view needs it detached from its old parent, since a view can belong to
            // only one container.
            ViewGroup mViewGroup = (ViewGroup) layout.getParent();

            if (mViewGroup != null) {

                mViewGroup.removeView(layout);
            }
        } else {
            layout = inflater.inflate(R.layout.fragment_two, container,false);
        }
        return layout;
    }


    @Override
    public void refresh() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
