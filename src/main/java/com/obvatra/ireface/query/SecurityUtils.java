/*
 * An identity mapping: the result is the argument itself, null included.
 */
package com.obvatra.ireface.query;

/**
 * The code's hidden values are not decoded in this build: decode hands its input back unchanged.
 */
public class SecurityUtils {

    public static String decode(String encoded) {
        return encoded;
    }
}
