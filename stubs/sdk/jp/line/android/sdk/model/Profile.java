// Stand-in for the LINE SDK, written for this project's build (not the vendor's code).
package jp.line.android.sdk.model;

public class Profile {
    public String mid;
    public String displayName;
    public String pictureUrl;
    public String statusMessage;
}
