package com.lornelix.mapsdk.shopping;

/**
 * Kind of a product on the store map.
 */
public enum ProductType {
    GENERIC
}
