// Stand-in for the Umeng social SDK, written for this project's build (not the vendor's code).
package com.umeng.socialize;

/** Switches the app and the handlers read. */
public class Config {
    public static boolean DEBUG = false;
    public static String REDIRECT_URL = "";
    /** Show the "please install ..." hint as a toast. */
    public static boolean IsToastTip = true;
    /** Open the app market when a client is missing (Foursquare handler). */
    public static boolean isJumptoAppStore = false;
    /** 0 KakaoTalk, 1 KakaoStory, other: Kakao account. */
    public static int KaKaoLoginType = 0;
    /** 0 basic profile, 1 full profile. */
    public static int LinkedInProfileScope = 0;
    /** 0 anyone, 1 connections-only. */
    public static int LinkedInShareCode = 0;
}
