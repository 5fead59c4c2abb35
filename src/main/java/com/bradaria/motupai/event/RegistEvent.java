/*
 * Plain data holder with a single registration flag.
 */
package com.bradaria.motupai.event;

public class RegistEvent {
	public boolean isRegist;
}
