/*
 * Declares an empty class in the share package, with no members.
 */
package com.bradaria.motupai.share;

public class FacebookUtil {
}
