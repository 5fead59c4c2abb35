package com.bradaria.motupai.album;

/**
 * 相册列表的索引项（首页只把它用作列表元素类型）
 */
public class Idxe {
}
