/*
 * Mutable data holder with the same fields and accessors as CircleElement: tab, radius, node
 * length, two android Point positions and two angles. It is a separate class with no shared parent
 * or interface, so one type can't be passed where the other is expected.
 */
package com.Mellador.Pi.utils;

import android.graphics.Point;

public class CircleElement_FPV {
    private int tab;
    private int radius;
    private int nodeLength;
    /**
     * Stores the Point reference as given, so changes made to it through the caller or a getter
     * change this element.
     */
    private Point dotCoordinates;
    private Point initialCoordinates;
    private int beforeAngle;
    /**
     * Not set by the constructor, so it reads 0 until setAfterAngle is called.
     */
    private int afterAngle;

    /**
     * Fills every field except afterAngle. No argument is checked, so null Points and negative
     * numbers are stored as they are.
     */
    public CircleElement_FPV(int tab, int radius, int nodeLength, Point dotCoordinates, Point initialCoordinates, int beforeAngle) {
        this.tab = tab;
        this.radius = radius;
        this.nodeLength = nodeLength;
        this.dotCoordinates = dotCoordinates;
        this.initialCoordinates = initialCoordinates;
        this.beforeAngle = beforeAngle;
    }

    public int getTab() {
        return tab;
    }

    public void setTab(int tab) {
        this.tab = tab;
    }

    public int getNodeLength() {
        return nodeLength;
    }

    public void setNodeLength(int nodeLength) {
        this.nodeLength = nodeLength;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public Point getDotCoordinates() {
        return dotCoordinates;
    }

    public void setDotCoordinates(Point dotCoordinates) {
        this.dotCoordinates = dotCoordinates;
    }

    public Point getInitialCoordinates() {
        return initialCoordinates;
    }

    public void setInitialCoordinates(Point initialCoordinates) {
        this.initialCoordinates = initialCoordinates;
    }

    public int getBeforeAngle() {
        return beforeAngle;
    }

    public void setBeforeAngle(int beforeAngle) {
        this.beforeAngle = beforeAngle;
    }

    public int getAfterAngle() {
        return afterAngle;
    }

    public void setAfterAngle(int afterAngle) {
        this.afterAngle = afterAngle;
    }
}
