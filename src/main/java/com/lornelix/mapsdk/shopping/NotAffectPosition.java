package com.lornelix.mapsdk.shopping;

/**
 * Marks an overlay whose items are not counted when pins at the same point are stacked.
 */
public interface NotAffectPosition {
}
