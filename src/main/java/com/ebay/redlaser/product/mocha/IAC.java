/*
 * Five levels, NONE through FOUR, each carrying int code 0–4 returned by index().
 */
package com.ebay.redlaser.product.mocha;

public enum IAC {
    NONE(0),
    ONE(1),
    TWO(2),
    THREE(3),
    FOUR(4);

    private final int index;

    private IAC(int index) {
        this.index = index;
    }

    public int index() {
        return index;
    }
}
