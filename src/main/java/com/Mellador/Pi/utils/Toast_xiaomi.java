/*
 * Shows short toasts through one shared Toast: new text replaces the message at once, while the
 * same text is shown again only when more than a second has passed since the previous call.
 * setToast resolves a string resource first.
 */
package com.Mellador.Pi.utils;

import android.content.Context;
import android.widget.Toast;

public class Toast_xiaomi {


    private static Toast toast;
    private static long oneTime;
    private static long twoTime;
    private static String oldMsg;//上一次显示的内容文字

    public static void showToast1(Context context, String s) {
        if (toast == null) {//首次显示
            toast = Toast.makeText(context, s, Toast.LENGTH_SHORT);
            toast.show();
            oldMsg = s;
            twoTime = oneTime = System.currentTimeMillis();
        } else {
            twoTime = System.currentTimeMillis();
            if (s.equals(oldMsg)) {//显示内容一样
                if (twoTime - oneTime > 1000L) {//如果大于出现的时间就立即显示
                    toast.show();
                }
            } else {//显示内容不一样
                oldMsg = s;
                toast.setText(s);
                toast.show();
            }
        }
        // oneTime records the previous call, not the previous show, so the same text sent at 0,
        // 800 and 1600 ms is shown only at 0.
        oneTime = twoTime;
    }

    public static void setToast(Context context, int stringId) {
        showToast1(context, context.getString(stringId));
    }
}
