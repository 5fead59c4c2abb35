/*
 * Stored account row keyed by user_id, which may not be null, with profile fields, access and
 * refresh tokens, token expiry and update time. UserManager sets isLogin before saving and finds
 * the logged-in user by querying isLogin equal to 1.
 */
package com.bradaria.motupai.mode;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @ClassName: User
 * @Description: 用户数据结构
 */
@DatabaseTable
public class User implements BaseModel{
    private static final long serialVersionUID = 6079788363862247150L;

    @DatabaseField (id = true, canBeNull = false)
	public String user_id;
	@DatabaseField
	public String username;
	@DatabaseField
	public String password;
	@DatabaseField
	public String nickname;
	@DatabaseField
	public String phone;
	@DatabaseField
	public String avator_url;
	@DatabaseField
	public String access_token;
	@DatabaseField
	public String refresh_token;
	@DatabaseField
	public long expires_in;
	@DatabaseField
	public String token_type;
	@DatabaseField
	public String user_type;
	@DatabaseField
	public long update_time;

	/**
	 * 0未登录 1登录
	 */
	@DatabaseField
	public int isLogin;
	
	public void allDicStr(){
		
    }

	public void parseAllDicMap(){

	}


}
