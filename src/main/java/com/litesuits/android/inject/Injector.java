/*
 * Walks an activity's class chain by reflection and gives each annotated field the view found
 * under its id. A missing id is looked up from the field's name. The single shared instance holds
 * no state, so every activity can use it.
 */
package com.litesuits.android.inject;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Fills an activity's InjectView fields from its content view; call after setContentView.
 */
public class Injector {

    public static final Injector self = new Injector();

    private Injector() {
    }

    public void inject(Activity activity) {
        // Superclasses are visited too, so fields declared in a base activity also get filled; the
        // walk stops before Activity itself.
        for (Class<?> cls = activity.getClass(); cls != null && cls != Activity.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                InjectView injectView = field.getAnnotation(InjectView.class);
                if (injectView == null) {
                    continue;
                }
                int id = injectView.value();
                if (id == 0) {
                    // The field name must match the view id's resource name: a field named title
                    // looks up R.id.title.
                    id = activity.getResources().getIdentifier(field.getName(), "id", activity.getPackageName());
                }
                View view = activity.findViewById(id);
                // Needed for private fields; without it set throws IllegalAccessException.
                field.setAccessible(true);
                try {
                    // The view is written as found, with no null check.
                    field.set(activity, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("cannot inject " + field.getName(), e);
                }
            }
        }
    }
}
