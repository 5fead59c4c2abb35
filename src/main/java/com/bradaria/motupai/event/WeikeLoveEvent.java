/*
 * Data holder for an item position with its like flag and collect flag.
 */
package com.bradaria.motupai.event;

public class WeikeLoveEvent {
	public int position;
	/** 
	 *  0：没有赞
	 *  1；已经赞
	 * */
	public int isPrised;
	public boolean isCollect;	// 是否收藏
}
