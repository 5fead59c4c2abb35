// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.auth;

public class KakaoSDK {
    private static KakaoAdapter sAdapter;

    public static void init(KakaoAdapter adapter) {
        sAdapter = adapter;
    }
}
