package com.lornelix.mapsdk.map;

import java.util.Observable;

/**
 * A viewport that observers can watch. refresh brings the aspect up to date with the sizes.
 */
abstract class ViewAspect extends Observable implements Viewport {

    public abstract void refresh();
}
