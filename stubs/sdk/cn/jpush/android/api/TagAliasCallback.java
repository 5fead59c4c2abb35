// Stand-in for the JPush client SDK, written for this project's build (not the vendor's code).
package cn.jpush.android.api;

import java.util.Set;

/** Result of JPushInterface.setAliasAndTags; responseCode 0 means success. */
public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
