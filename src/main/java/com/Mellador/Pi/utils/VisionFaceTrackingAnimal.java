/*
 * Holds one int icon value, set by the constructor or the setter, and zero after the no-argument
 * constructor.
 */
package com.Mellador.Pi.utils;

public class VisionFaceTrackingAnimal {
    private int aIcon;

    public VisionFaceTrackingAnimal() {
    }

    public VisionFaceTrackingAnimal(int aIcon) {
        this.aIcon = aIcon;
    }

    public int getaIcon() {
        return aIcon;
    }

    public void setaIcon(int aIcon) {
        this.aIcon = aIcon;
    }
}
