/*
 * Reports whether a string is null or has length zero, returning a boxed Boolean.
 */
package com.brinevex.time.notifications.utils;

public class StringUtils {
    public static Boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
