package com.Mellador.Pi.component.colorpicker;

/**
 * Receives the colours picked on a ColorPickerView.
 */
public interface ColorObserver {

  /**
   * @param color    the picked colour as opaque ARGB
   * @param fromUser true for a touch, false for the colour given by setInitialColor
   */
  void onColor(int color, boolean fromUser);
}
