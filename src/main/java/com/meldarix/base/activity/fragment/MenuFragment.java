/*
 * Gives the menu fragment its view: fragment_menu is inflated while the inherited layout field is
 * null, and that view is reused afterwards; refresh is empty.
 */
package com.meldarix.base.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.galletor.kuaixiu.R;

public class MenuFragment extends FragmentBase{


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);


        if (null != layout) {

            // Android lets a view sit in one parent only, so the kept view leaves its previous
            // container first.
            ViewGroup mViewGroup = (ViewGroup) layout.getParent();

            if (null != mViewGroup) {

                mViewGroup.removeView(layout);
            }
        } else {
            layout = inflater.inflate(R.layout.fragment_menu, container,false);


        }
        return layout;
    }
    @Override
    public void refresh() {

    }

}
