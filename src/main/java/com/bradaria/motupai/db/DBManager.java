package com.bradaria.motupai.db;

import java.util.List;
import java.util.Map;

/**
 * DBManager主要负责对基本对象的数据库操作。
 * 
 */
public interface DBManager {

	/**
	 * 插入一个对象
	 * 
	 * @param obj
	 *            对象
	 * @return boolean
	 */
	public boolean insert(Object obj);

	/**
	 * 插入多个对象
	 * 
	 * @param list
	 *            对象集合
	 * @return boolean
	 */
	public boolean insert(List<?> list);

	/**
	 * 删除一个对象
	 * 
	 * @param obj
	 *            对象
	 * @return boolean
	 */
	public boolean delete(Object obj);
	
	/**
	 * 更新一个对象
	 * 
	 * @param obj 对象
	 * @return boolean
	 */
	public boolean update(Object obj);

	/**
	 * 根据Id查询一个对象
	 * 
	 * @param id id
	 * @return Object
	 */
	public Object queryById(Object id);

	/**
	 * 根据SQL语句查询对象集合
	 * 
	 * @param query sql
	 * @param arguments args
	 * @return List<?>
	 */
	public List<?> queryRaw(String query, String... arguments);

	/**
	 * 查询所有对象集合
	 * 
	 * @return List<?>
	 */
	public List<?> queryAll();

	/**
	 * 执行sql语句
	 * 
	 * @param query sql
	 * @param arguments args
	 * @return int
	 */
	public int executeRaw(String query, String... arguments);

	/**
	 * 更新对象
	 * 
	 * @param query sql
	 * @param arguments args
	 * @return int
	 */
	public int updateRaw(String query, String... arguments);

	/**
	 * 根据字段查找
	 * 
	 * @param fieldName filedName
	 * @param value value
	 * @return List
	 */
	public List queryByField(String fieldName, Object value);

	/**
	 * 根据字段查找首个
	 * 
	 * @param fieldName filedName
	 * @param value value
	 * @return Object
	 */
	public Object queryByFieldFirst(String fieldName, Object value);

	/**
	 * 筛选查找
	 * 
	 * @param map <字段-值>
	 * @return List
	 */
	public List queryByFields(Map<String, Object> map);

	/**
	 * 筛选查找首个
	 * 
	 * @param map <字段-值>
	 * @return Object
	 */
	public Object queryByFieldsFirst(Map<String, Object> map);

	/**
	 * @param orderby orderby
	 * @param isAsc isAsc
	 * @param filedName filedName
	 * @param value value
	 */
	public List queryBuilderRaw(String orderby, boolean isAsc, String filedName, String value);
}
