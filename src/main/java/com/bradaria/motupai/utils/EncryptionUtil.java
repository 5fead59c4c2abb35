/*
 * Declares only two constants, the HmacSHA1 algorithm name and the UTF-8 encoding name.
 */
package com.bradaria.motupai.utils;

public class EncryptionUtil {
    private static final String MAC_NAME = "HmacSHA1";
    private static final String ENCODING = "UTF-8";

}
