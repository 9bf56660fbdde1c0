package com.obvarel.usa_shopping_global_shipping.network;

/**
 * Thrown when authentication token is expired
 */
public class AuthenticationTokenExpiredException extends RuntimeException {
}
