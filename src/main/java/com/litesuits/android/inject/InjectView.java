/*
 * The annotation is read by reflection at runtime, which is why it keeps RUNTIME retention and
 * applies only to fields.
 */
package com.litesuits.android.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a view field for Injector. Without a value the view id is the one named like the field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
    /**
     * 0 is the value Injector checks for before it looks the id up by the field's name.
     */
    int value() default 0;
}
