// Stand-in for the Kakao SDK, written for this project's build (not the vendor's code).
package com.kakao.kakaostory.request;

public class PostRequest {
    public enum StoryPermission { PUBLIC, FRIEND, ONLY_ME }
}
