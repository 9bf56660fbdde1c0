/*
 * Holds a control's top, left, width and height as doubles, with setters so code can move or
 * resize a frame in place. Frames are Serializable, so they can travel inside serialized objects.
 */
package com.obvarel.usa_shopping_global_shipping.config.controls;

import java.io.Serializable;

/**
 * Position and size of a control in pixels, already scaled. A width or height of -1 means
 * "match the parent".
 */
public class SnappiiFrame implements Serializable {

    private double top;
    private double left;
    private double width;
    private double height;

    /**
     * Every value is 0 until a setter runs.
     */
    public SnappiiFrame() {
    }

    /**
     * Top and left stay 0, so the frame sits at its parent's origin; for example SnappiiFrame(-1,
     * 40) fills the parent's width and is 40 pixels high.
     */
    public SnappiiFrame(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public SnappiiFrame(double top, double left, double width, double height) {
        this.top = top;
        this.left = left;
        this.width = width;
        this.height = height;
    }

    public double getTop() {
        return top;
    }

    public void setTop(double top) {
        this.top = top;
    }

    public double getLeft() {
        return left;
    }

    public void setLeft(double left) {
        this.left = left;
    }

    public double getWidth() {
        return width;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }
}
