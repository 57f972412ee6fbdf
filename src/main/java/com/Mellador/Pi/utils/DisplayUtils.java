package com.Mellador.Pi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.Mellador.Pi.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * View helpers: video snapshots and rounded backgrounds.
 */
public class DisplayUtils {
    /**
     * Saves what the video view currently shows as a JPEG in MainActivity.photofile_path, named
     * like the other snapshots, "IMG _NN  HH-mm-ss.jpg" with NN one above the highest number there.
     * Returns false when the view has no size yet or the file cannot be written.
     */
    public static boolean getBitmap(WebView view) {
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0
                || MainActivity.photofile_path == null) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File(MainActivity.photofile_path);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        String time = new SimpleDateFormat("HH-mm-ss", Locale.US).format(new Date());
        File file = new File(dir, String.format(Locale.US, "IMG _%02d  %s.jpg", nextPhotoNumber(dir), time));
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (Exception e) {
            Log.w("DisplayUtils", "snapshot not saved", e);
            return false;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * One above the highest number found between "_" and the double space of existing names.
     */
    public static int nextPhotoNumber(File dir) {
        int next = 1;
        File[] files = dir.listFiles();
        if (files == null) {
            return next;
        }
        for (File f : files) {
            String name = f.getName();
            int start = name.indexOf('_');
            int end = name.indexOf("  ");
            if (start < 0 || end <= start) {
                continue;
            }
            try {
                next = Math.max(next, Integer.parseInt(name.substring(start + 1, end)) + 1);
            } catch (NumberFormatException ignored) {
                // Not a snapshot name.
            }
        }
        return next;
    }

    /**
     * Replaces the view's background with one of the same colour (white when it has no plain
     * colour) whose corners are rounded by radiusDp.
     */
    public static void setCorner(Context context, View view, int radiusDp) {
        int color = Color.WHITE;
        Drawable old = view.getBackground();
        if (old instanceof ColorDrawable) {
            color = ((ColorDrawable) old).getColor();
        }
        GradientDrawable rounded = new GradientDrawable();
        rounded.setColor(color);
        rounded.setCornerRadius(DensityUtil.dip2px(context, radiusDp));
        view.setBackground(rounded);
    }
}
