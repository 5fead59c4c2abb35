/*
 * Data holder for login status; LoginFragment posts it with defaults, isNewUser false and name
 * null.
 */
package com.bradaria.motupai.event;

public class UpdateLoginStatusEvent {
	public boolean isNewUser;// 注册新用户
	public String name;
}
