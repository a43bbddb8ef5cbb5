package com.lornelix.mapsdk.map;

/**
 * Sizes of a view and of the content shown in it, in pixels, and their aspect: the content's
 * width-to-height ratio divided by the view's.
 */
interface Viewport {

    float getAspect();

    float getContentWidth();

    float getContentHeight();

    float getViewWidth();

    float getViewHeight();
}
