/*
 * Observable holder of zoom offsets, a minimum scale and a size divisor, from which it derives a
 * width and height against a Viewport. Setters mark the state changed only when the value differs.
 * Observers hear of a change only when a caller invokes notifyObservers.
 */
package com.lornelix.mapsdk.map;

import java.util.Observable;

class ZoomState extends Observable {

    private float offsetX;
    private float offsetY;
    private float minScale;
    private float sizeDivisor = 4f;

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getMinScale() {
        return minScale;
    }


    public float computeWidth(Viewport viewport) {
        // For example, minScale 1, aspect 2, content 1000 wide in a 500-wide view and divisor 4
        // give scale min(1, 2) = 1, ratio 2 and width 0.5.
        float scale = Math.min(minScale, minScale * viewport.getAspect());
        float aspectRatio = getAspectRatio(viewport);
        return scale * aspectRatio / sizeDivisor;
    }

    private float getAspectRatio(Viewport viewport) {
        // The ratio comes from widths when the aspect exceeds 1, and from heights otherwise.
        return viewport.getAspect() > 1 ?  viewport.getContentWidth() / viewport.getViewWidth() : viewport.getContentHeight() / viewport.getViewHeight();
    }

    public float computeHeight(Viewport viewport) {
        // With the same numbers, the scale is min(1, 0.5) = 0.5, so the height is 0.25.
        float scale = Math.min(minScale, minScale / viewport.getAspect());
        float aspectRatio = getAspectRatio(viewport);
        return scale * aspectRatio / sizeDivisor;
    }

    public void setOffsetX(float offsetX) {
        if (offsetX != this.offsetX) {
            this.offsetX = offsetX;
            setChanged();
        }

    }

    public void setOffsetY(float offsetY) {
        if (offsetY != this.offsetY) {
            this.offsetY = offsetY;
            setChanged();
        }
    }

    public void setMinScale(float minScale) {
        if (minScale != this.minScale) {
            this.minScale = minScale;
            setChanged();
        }
    }

    public void setSizeDivisor(float sizeDivisor) {
        if (sizeDivisor != this.sizeDivisor) {
            this.sizeDivisor = sizeDivisor;
            setChanged();
        }
    }

    public float getSizeDivisor() {
        return sizeDivisor;
    }
}
