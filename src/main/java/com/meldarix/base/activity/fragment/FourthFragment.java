/*
 * Builds a fragment whose view is inflated from fragment_two only while the inherited layout field
 * is null and is reused on later onCreateView calls; refresh does nothing.
 */
package com.meldarix.base.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galletor.kuaixiu.R;

public class FourthFragment extends FragmentBase{


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);


        if (layout != null) {

            // A view can have only one parent, so the reused view is detached from its old
            // container before being returned.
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

}
