// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize.media;

public interface UMediaObject {
    String toUrl();

    boolean isUrlMedia();
}
