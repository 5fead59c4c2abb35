// Stand-in for the Umeng social SDK (LinkedIn module), written for this project's build (not the vendor's code).
package com.umeng.socialize.linkin.utils;

public class Scope {
    public static final LIPermission R_BASICPROFILE = new LIPermission("r_basicprofile");
    public static final LIPermission R_FULLPROFILE = new LIPermission("r_fullprofile");
    public static final LIPermission W_SHARE = new LIPermission("w_share");

    public static class LIPermission {
        public final String name;

        public LIPermission(String name) {
            this.name = name;
        }
    }

    private final String mValue;

    private Scope(String value) {
        mValue = value;
    }

    public static Scope build(LIPermission... permissions) {
        StringBuilder sb = new StringBuilder();
        for (LIPermission p : permissions) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(p.name);
        }
        return new Scope(sb.toString());
    }

    @Override
    public String toString() {
        return mValue;
    }
}
