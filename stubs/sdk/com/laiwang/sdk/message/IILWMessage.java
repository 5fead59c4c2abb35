// Stand-in for the Laiwang share SDK, written for this project's build (not the vendor's code).
package com.laiwang.sdk.message;

/** A message handed to the Laiwang client. */
public class IILWMessage {
    public final boolean toDynamic;
    public final String title;
    public final String content;
    public final String linkUrl;
    public final String imageUrl;
    public final String messageFrom;
    private String messageActivity;

    public IILWMessage(boolean toDynamic, String title, String content, String linkUrl, String imageUrl, String messageFrom) {
        this.toDynamic = toDynamic;
        this.title = title;
        this.content = content;
        this.linkUrl = linkUrl;
        this.imageUrl = imageUrl;
        this.messageFrom = messageFrom;
    }

    public void setMessageActiviy(String activity) {
        this.messageActivity = activity;
    }
}
