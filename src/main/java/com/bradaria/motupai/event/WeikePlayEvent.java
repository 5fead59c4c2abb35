/*
 * Data holder pairing an item position with its play count.
 */
package com.bradaria.motupai.event;

public class WeikePlayEvent {
	public int position;
	public int playCount;
}
