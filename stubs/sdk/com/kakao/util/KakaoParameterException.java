// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.util;

public class KakaoParameterException extends Exception {
    public KakaoParameterException(String message) {
        super(message);
    }
}
