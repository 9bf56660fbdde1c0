/*
 * Network error codes: NONE for no error, TOKEN_EXPIRED for an expired token.
 */
package com.obvarel.usa_shopping_global_shipping.network;

public enum ErrorCode {
    NONE, TOKEN_EXPIRED
}
