/*
 * Singleton that makes views drop targets for plain-text drags and reports each drag that ends
 * inside a view to one registered DragStatus callback. bindDragInZone gives each view its own
 * MyDragListener. The listener tracks whether the drag is inside that view, and on drag end it
 * passes the view and a MIME-type string from the clip description to the shared callback. The
 * callback is skipped while impl is null, so setDragStatusImpl must run before a drag ends.
 */
package com.Mellador.Pi.utils;

import android.content.ClipDescription;
import android.content.Context;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.View;

public class DragUtils {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile DragUtils instance;
    private DragStatus impl;

    private DragUtils() {
    }

    /**
     * One callback serves every bound view, and a later call replaces the earlier one.
     */
    public void setDragStatusImpl(DragStatus impl) {
        this.impl = impl;
    }

    public static DragUtils getInstance() {
        if (instance == null) {
            synchronized (DragUtils.class) {
                if (instance == null) {
                    instance = new DragUtils();
                    return instance;
                }
            }
        }
        return instance;
    }

    public void bindDragInZone(View... views) {
        for (View view : views) {
            // Each view gets a new listener, so the inside flag and text of one view never mix
            // with those of another.
            view.setOnDragListener(new MyDragListener());
        }
    }

    private class MyDragListener implements View.OnDragListener {
        final boolean[] isIn = new boolean[]{false};
        final int[] dragPoint = new int[2];
        String text = "";

        @Override
        public boolean onDrag(View v, DragEvent event) {
            final int action = event.getAction();
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED: {
                    // Takes the second MIME type of the clip description, not the dragged content,
                    // so the description must carry at least two types.
                    text = event.getClipDescription().getMimeType(1);
                    // Determines if this View can accept the dragged data
                    if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        return true;
                    } else {
                        return false;
                    }
                }
                case DragEvent.ACTION_DRAG_ENTERED: {
                    isIn[0] = true;
                    return true;
                }
                case DragEvent.ACTION_DRAG_LOCATION: {
                    return true;
                }
                case DragEvent.ACTION_DRAG_EXITED: {
                    isIn[0] = false;
                    return true;
                }
                // Stores the drop position relative to this view. The break falls through to the
                // final return true, which accepts the drop.
                case DragEvent.ACTION_DROP: {
                    dragPoint[0] = (int) event.getX();
                    dragPoint[1] = (int) event.getY();
                    break;
                }
                case DragEvent.ACTION_DRAG_ENDED:
                    // Completion is decided at drag end, using the flag that ENTERED and EXITED
                    // keep, and only when the stored text is non-empty. The flag is then cleared,
                    // so the next drag starts as outside.
                    if (isIn[0]) {
                        if (impl != null && !TextUtils.isEmpty(text)) {
                            impl.complete(v, text);
                        }
                    }
                    isIn[0] = false;
                    return true;
                default:
                    return false;
            }
            return true;
        }
    }

    public static int getResource(Context context, String name) {
        // A null or empty name returns 0 without any lookup. Otherwise the drawable id is looked
        // up by name in the app's own package, and getIdentifier also gives 0 when no such
        // resource exists.
        if (TextUtils.isEmpty(name))
            return 0;
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public interface DragStatus {
        void complete(View dragInView, String dragInText);
    }
}
