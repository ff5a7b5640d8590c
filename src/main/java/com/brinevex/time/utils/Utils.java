/*
 * Converts dp to pixels by the context's display density; at density 2, 4 dp gives 8 px.
 */
package com.brinevex.time.utils;

import android.content.Context;
import android.util.TypedValue;

public class Utils {
    public static float convertDpToPixel(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
