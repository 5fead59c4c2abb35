/*
 * Queries and clears stored messages split by content_type. Rows equal to template_comment_notice
 * are comment notices, and all others form the other list. hasUnread first checks that any comment
 * notices exist, then runs a second query for those whose isRead is not 1. clearComment deletes
 * every comment notice with raw SQL. Query failures are printed and show up as a null list.
 */
package com.bradaria.motupai.manager;

import com.bradaria.motupai.db.DBManagerImpl;
import com.bradaria.motupai.mode.Message;

import java.sql.SQLException;
import java.util.List;

/**
 * @ClassName: MessageManager
 * @Description: 消息持久化管理类
 */
public class MessageManager extends DBManagerImpl{
    public static MessageManager instance = new MessageManager(Message.class);

	private MessageManager() {
		super();
	}

	private MessageManager(Class<Message> dataClass) {
		super(dataClass);
	}

	public static MessageManager getInstance() {
		return instance;
	}
    
    public List<Message> getOtherList(){
    	// Null is returned when the query throws, as distinct from an empty list.
    	List<Message> resultList = null;
    	try {
    		resultList = dao.queryBuilder().where().ne("content_type", "template_comment_notice").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	return resultList;
    }
    
    public List<Message> getMessageCommentList(){
    	List<Message> resultList = null;
    	try {
    		resultList = dao.queryBuilder().where().eq("content_type", "template_comment_notice").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	return resultList;
    }
    
    /**
     * False when there are no comment notices. Otherwise true when one of them has isRead other
     * than 1 (not read yet), and also true when the second query fails.
     */
    public boolean hasUnread(){
    	List<Message> unreadList = null;
    	try {
    		List<Message> resultList = getMessageCommentList();
    		if(resultList == null || resultList.size() == 0){
//    			没有评论消息
    			return false;
    		}
    		// isRead 1 marks a notice read; any other value, such as 0, counts as unread.
    		unreadList = dao.queryBuilder().where().eq("content_type", "template_comment_notice").and().ne("isRead", 1).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
    	if(unreadList == null || unreadList.size() > 0){
    		return true;
    	}
    	return false;
    }
    
    public void clearComment(){
    	try {
    		// Raw SQL names the table message, which is the lowercase class name ORMLite uses by
    		// default for Message.
    		dao.executeRaw("delete from message where content_type = ?","template_comment_notice");
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }

}
