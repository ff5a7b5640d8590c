/*
 * Unboxes a nullable Boolean and treats null as false, so callers never hit an unboxing
 * NullPointerException.
 */
package com.brinevex.time.notifications.utils;

public class BooleanUtils {
    public static boolean getValue(Boolean value){
        return value != null && value;
    }
}
