/*
 * Plain data holder for a single string value to apply.
 */
package com.bradaria.motupai.event;

public class UpdateInfoEvent {
	public String value;	// 要修改的值
}
