package com.Mellador.Pi.utils;

import android.content.Context;

/**
 * Density-independent pixel conversion.
 */
public class DensityUtil {
    /**
     * Converts dp to whole pixels for the context's screen density, rounding to nearest.
     */
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
