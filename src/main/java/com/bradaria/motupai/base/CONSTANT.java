/*
 * Shared constants: list load modes, crop ratios as width divided by height, orientation codes,
 * and the crop ratio keys as strings.
 */
package com.bradaria.motupai.base;

/**
 * @ClassName: CONSTANT
 * @Description: 全局常量
 */
public class CONSTANT {

    /**
     * 列表加载方式：首次、下拉刷新、加载更多
     */
    public enum LoadType {
        load_first, load_refresh, load_more
    }

    /**
     * 裁剪比例（宽 / 高）
     */
    public static final float scale_1_1 = 1f;
    /**
     * 3 wide by 4 high gives 0.75; scale_4_3 is about 1.333.
     */
    public static final float scale_3_4 = 3f / 4f;
    public static final float scale_4_3 = 4f / 3f;

    /**
     * 图片方向：竖图、方图、横图
     */
    public static final int MODE_PORTRAIT = 1;
    public static final int MODE_SQUARE = 2;
    public static final int MODE_LANDSCAPE = 3;

    public static final String SCALE_TYPE_FREE = "free";
    public static final String SCALE_TYPE_SRC = "src";
    public static final String SCALE_TYPE_1_1 = "1:1";
    public static final String SCALE_TYPE_4_3 = "4:3";
    public static final String SCALE_TYPE_3_4 = "3:4";
}
