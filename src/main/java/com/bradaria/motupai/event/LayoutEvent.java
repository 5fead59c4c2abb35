/*
 * Plain data holder for a view id and its four edge coordinates.
 */
package com.bradaria.motupai.event;

public class LayoutEvent {
	public int viewId;
	public int left;
	public int top;
	public int right;
	public int bottom;
}
