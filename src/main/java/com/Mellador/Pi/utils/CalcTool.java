/*
 * Static helpers that format a numbered point as text, check strings for digits, read camera width
 * and height from an underscore-separated device name, and linearly rescale a value between two
 * ranges.
 */
package com.Mellador.Pi.utils;

public class CalcTool {
    /**
     * message格式：
     * order,[x,y]
     *
     * @param order 顺序
     * @param x     x坐标
     * @param y     y坐标
     */

    public static String generateColorSendPointStr(int order, double x, double y) {
        // Builds the text by appending each piece. For example, order 3, x 1.5 and y 2.0 give
        // "3,[1.5,2.0]", because String.valueOf always prints a double with a decimal part.
        String str = "";
        str += String.valueOf(order);
        str += ",[";//,[x,y]"
        str += String.valueOf(x);
        str += ",";
        str += String.valueOf(y);
        str += "]";
        return str;
    }

    public static boolean isNumeric(String str) {
        // Only one or more ASCII digits pass, so null, "", "-5", " 7" and "1.5" are all false.
        return str != null && str.matches("[0-9]+");
    }

    public static int getDeviceCameraWidth(String deviceName) {
        String[] split;
        // The text from the last colon onward is dropped, and a name with no colon gives -1. For
        // example, "cam_usb_640_480:0" becomes "cam_usb_640_480" and splits into four parts, and
        // the second-to-last part gives width 640. At least three parts are needed.
        int index = deviceName.lastIndexOf(":");
        if (index==-1){
            return -1;
        }
        split = deviceName.substring(0, index).split("_");
        if (split.length < 3) return -1;
        if (isNumeric(split[split.length - 2])) {
            return Integer.parseInt(split[split.length - 2]);
        }
        return -1;
    }

    public static int getDeviceCameraHeight(String deviceName) {
        String[] split;
        int index = deviceName.lastIndexOf(":");
        if (index==-1){
            return -1;
        }
        split = deviceName.substring(0, index).split("_");
        if (split.length < 3) return -1;
        // Uses the last part, so the same example gives height 480.
        if (isNumeric(split[split.length - 1])) {
            return Integer.parseInt(split[split.length - 1]);
        }
        return -1;
    }

    public static double map(double x, double in_min, double in_max, double out_min, double out_max) {
        // For example, x 5 in 0..10 maps to 0..100 as (5-0)*100/10+0 = 50. Inputs outside the
        // range are extrapolated, and equal in_min and in_max give Infinity or NaN.
        return (x - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
    }
}
