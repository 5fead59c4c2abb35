package com.bradaria.motupai.event;

/**
 * Names a view by tag and gives its four edge offsets.
 */
public class HideIconEvent {
	public String tag;
	public int left; // 距离左偏移量
	public int top; // 距离上偏移量
	public int right;// 距离右偏移量
	public int bottom; // 距离底部偏移量
}
