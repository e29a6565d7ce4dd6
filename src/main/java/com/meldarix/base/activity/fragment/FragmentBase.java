/*
 * Gives fragments one base that keeps the host activity, cast to ActivityBase when the fragment
 * attaches, and forwards view lookups to the kept layout and toasts and dialog dismissal to that
 * activity. Subclasses must set layout before findViewById is used, and must implement refresh.
 */
package com.meldarix.base.activity.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.meldarix.base.activity.ActivityBase;

/**
 * Base of the fragments: keeps the inflated layout and the ActivityBase it is attached to, and
 * hands toasts and the progress dialog on to that activity.
 */
public abstract class FragmentBase extends Fragment {

    /**
     * The fragment's view, inflated once by the subclass and reused.
     */
    protected View layout;
    protected ActivityBase activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not an ActivityBase, so every
        // fragment built on this base needs such a host.
        this.activity = (ActivityBase) activity;
    }

    public View findViewById(int id) {
        // layout is null until the subclass sets it, so calling this earlier throws
        // NullPointerException.
        return layout.findViewById(id);
    }

    public void toast(String text) {
        activity.toast(text);
    }

    public void dismissProgressDialog() {
        activity.dismissProgressDialog();
    }

    /**
     * Reloads what the fragment shows.
     */
    public abstract void refresh();
}
