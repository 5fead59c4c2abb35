// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
// The sign-in stand-ins answer with the identity the Java system property "umeng.identity"
// holds, read at call time: "id,nickname,avatar_url" (nickname and avatar_url may be left out;
// split at the first two commas). Unset or empty means the user cancels the sign-in.
package com.umeng.socialize.utils;

public class StandInIdentity {
    public static final String PROPERTY = "umeng.identity";

    /** {id, nickname, avatarUrl} (missing parts are null), or null when no identity is set. */
    public static String[] get() {
        String value = System.getProperty(PROPERTY);
        if (value == null || value.trim().length() == 0) {
            return null;
        }
        String[] parts = value.split(",", 3);
        String[] identity = new String[3];
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            identity[i] = part.length() == 0 ? null : part;
        }
        return identity;
    }
}
