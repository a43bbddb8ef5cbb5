/*
 * Callback notified when an image has finished loading.
 */
package com.ebay.redlaser.history.cache;

public interface ImageSerializerInterface {
    public void onImageLoaded();
}
