/*
 * Callbacks for a dragged view entering, leaving or passing over an area.
 */
package com.Mellador.Pi.utils;

import android.view.View;

public interface DragInInterface {
    void dragInArea(View dragObject);

    void dragOutArea(View dragObject);

    void dragOver(View dragObject);
}
