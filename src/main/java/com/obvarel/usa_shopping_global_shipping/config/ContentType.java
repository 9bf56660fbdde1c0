package com.obvarel.usa_shopping_global_shipping.config;

/**
 * Kind of an uploaded file; only UNKNOWN has no upload folder.
 */
public enum ContentType {
    IMAGE,
    PDF_REPORT,
    AUDIO,
    VIDEO,
    UNKNOWN
}
