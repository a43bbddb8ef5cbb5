package com.ebay.redlaser.location;

/**
 * Exception used to indicate that a required parameter is missing.
 */
public class MissingParameterException extends Exception {
    /**
     * Checked, so callers must catch or declare it.
     */
    public MissingParameterException(String detailMessage) {
        super(detailMessage);
    }
}
