/*
 * Tracks which stored User is logged in through the isLogin column and mirrors the session into
 * static fields of BaseApplication. loginAction marks a user logged in and saves it. logoutAction
 * clears the flag for one user_id. getLoginUser reads back the first row with isLogin 1, or null
 * if there is none or the query fails.
 */
package com.bradaria.motupai.manager;

import com.bradaria.motupai.base.BaseApplication;
import com.bradaria.motupai.db.DBManagerImpl;
import com.bradaria.motupai.mode.User;

import java.sql.SQLException;
import java.util.List;

/**
 * @ClassName: UserManager
 * @Description: 用户持久化管理类
 */
public class UserManager extends DBManagerImpl{
	public static UserManager instance = new UserManager(User.class);

	private UserManager() {
		super();
	}

	private UserManager(Class<User> dataClass) {
		super(dataClass);
	}

	public static UserManager getInstance() {
		return instance;
	}

	public void loginAction(User user){
		try{
			user.isLogin = 1;
			// The session globals are set before the save, so they hold the user even when
			// insertOrUpdate throws.
			BaseApplication.mUserId = user.user_id;
			BaseApplication.mCurrentUser = user;
			BaseApplication.mAccessToken = user.access_token;
			user.allDicStr();
			insertOrUpdate(user);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public void logoutAction(String userNo){
		try{
			User user = (User) dao.queryForId(userNo);
			if(user != null){
				user.isLogin = 0;
				user.allDicStr();
				update(user);
			}
			// Cleared whether or not a row matched userNo, but skipped if the query or update
			// throws; mAccessToken keeps its value.
			BaseApplication.mCurrentUser = null;
			BaseApplication.mUserId = null;
		}catch( SQLException e ){
			e.printStackTrace();
		}
	}

	public User getLoginUser(){
		User user = null;
		try{
			List<User> list = (List<User>)dao.queryForEq("isLogin", 1);
			if(list!=null && list.size()>0){
				user = list.get(0);
			}
		}catch ( Exception e ){
		}
		if ( user!=null ){
			user.parseAllDicMap();
		}
		return user;
	}

}
