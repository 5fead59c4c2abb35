/*
 * Plain data holder pairing an integer index with a new string value.
 */
package com.bradaria.motupai.event;

public class FontEditEvent {
	public int index;		// 唯一id
	public String value;	// 变化值
}
