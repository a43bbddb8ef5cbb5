package com.lornelix.mapsdk.map;

/**
 * Holds the view and content sizes of the map image. The state is marked changed when the aspect
 * changes; calling notifyObservers is left to callers.
 */
class ViewState extends ViewAspect {

    private int viewWidth;
    private int viewHeight;
    private int contentWidth;
    private int contentHeight;
    private float aspect = 1f;

    /**
     * Marks the state changed when any size differs from before.
     */
    public void setDimensions(int viewWidth, int viewHeight, int contentWidth, int contentHeight) {
        if (viewWidth != this.viewWidth || viewHeight != this.viewHeight || contentWidth != this.contentWidth || contentHeight != this.contentHeight) {
            setChanged();
        }
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        refresh();
    }

    /**
     * Content 1000 x 500 in a view of 500 x 500 gives 2. Until all sizes are known (before
     * layout the view is 0 x 0) the aspect stays as it was.
     */
    @Override
    public void refresh() {
        if (viewWidth > 0 && viewHeight > 0 && contentWidth > 0 && contentHeight > 0) {
            float newAspect = ((float) contentWidth / contentHeight) / ((float) viewWidth / viewHeight);
            if (newAspect != aspect) {
                aspect = newAspect;
                setChanged();
            }
        }
    }

    @Override
    public float getAspect() {
        return aspect;
    }

    @Override
    public float getContentWidth() {
        return contentWidth;
    }

    @Override
    public float getContentHeight() {
        return contentHeight;
    }

    @Override
    public float getViewWidth() {
        return viewWidth;
    }

    @Override
    public float getViewHeight() {
        return viewHeight;
    }
}
