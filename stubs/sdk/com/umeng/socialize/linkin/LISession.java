// Stand-in for the Umeng social SDK (LinkedIn module), written for this project's build (not the vendor's code).
package com.umeng.socialize.linkin;

public class LISession {
    /** An access token: its value and the epoch ms it expires at. */
    public static class AccessToken {
        private final String mValue;
        private final long mExpiresOn;

        public AccessToken(String value, long expiresOn) {
            mValue = value;
            mExpiresOn = expiresOn;
        }

        public String getValue() {
            return mValue;
        }

        public long getExpiresOn() {
            return mExpiresOn;
        }
    }

    private AccessToken mAccessToken;

    public AccessToken getAccessToken() {
        return mAccessToken;
    }

    void setAccessToken(AccessToken token) {
        mAccessToken = token;
    }

    public boolean isValid() {
        return mAccessToken != null && mAccessToken.getExpiresOn() > System.currentTimeMillis();
    }
}
