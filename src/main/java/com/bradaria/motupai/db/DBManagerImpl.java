/*
 * Wraps ORMLite data access for a single model class. The class constructor fetches that class's
 * Dao from the shared DaoFactory, and every method delegates to it. Write methods turn the
 * changed-row count into a boolean that is true only above zero. Queries return the Dao's result
 * or null. Caught exceptions are printed and swallowed, so callers see false, 0 or null rather
 * than an error. The no-argument constructor leaves dao and clazz unset, so they must be assigned
 * before any method is called.
 */
package com.bradaria.motupai.db;

import android.annotation.SuppressLint;

import com.bradaria.motupai.utils.LogUtil;
import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;

import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.List;
import java.util.Map;

/**
 * DBManagerImpl实现DBManager接口，基本数据操作
 *
 */
@SuppressLint("DefaultLocale")
public class DBManagerImpl implements DBManager {
    /**
     * Every operation runs through this Dao, which comes from DaoFactory's single DBHelper.
     */
    protected Dao dao;
    /**
     * Its simple name serves as the table name in the raw SQL built by getCount and
     * deleteByCurrentUserId.
     */
    Class clazz;

    public DBManagerImpl() {
    }

    public DBManagerImpl(Class clazz) {
        this.clazz = clazz;
        this.dao = DaoFactory.getInstance().getDao(clazz);
    }

    @Override
    public boolean insert(Object obj) {
        boolean b = false;
        try {
            // 执行Sql语句后，影响的行数
            int result = dao.create(obj);
            // dao.create returns the number of rows inserted, so 1 means success and 0 means
            // nothing was written.
            if (result > 0) {
                b = true;
            } else {
                b = false;
            }
        } catch (Exception e) {
            LogUtil.e("insert exception " + e.getMessage());
            e.printStackTrace();
        }
        return b;
    }

    @Override
    public boolean insert(List<?> list) {
        boolean b = false;
        int size = list.size();
        LogUtil.d("insertcreate size == " + size);
        // Items are inserted one by one with no transaction, so rows already inserted stay when a
        // later item throws. The flag reflects only the last item: with three items where the
        // second returns 0 and the third returns 1, the result is true. An empty list returns
        // false.
        for (int i = 0; i < size; i++) {
            try {
                int result = dao.create(list.get(i));
                LogUtil.d("insertcreate result == " + result);
                if (result > 0) {
                    b = true;
                } else {
                    b = false;
                }
            } catch (Exception e) {
                LogUtil.e("insertinsert exception " + e.getMessage());
                e.printStackTrace();
                b = false;
                break;
            }

        }
        return b;
    }

    @SuppressLint("DefaultLocale")
    public boolean clear(Class<?> clazz) {
        boolean flag = false;
        try {
            int a = dao.executeRaw("delete from " + clazz.getSimpleName());
            if (a > 0)
                flag = true;
            else
                flag = false;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return flag;
    }

    public int getCount() {
        int count = 0;
        try {
            // count(*) yields a single row whose first column is the count. The loop keeps the
            // last value parsed, and the count stays 0 on error.
            GenericRawResults<String[]> r = dao.queryRaw("select count(*) from " + clazz.getSimpleName());
            for (String[] rr : r) {
                LogUtil.d(clazz.getSimpleName() + " count==" + rr[0]);
                count = Integer.parseInt(rr[0]);
            }
            r.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Same delete as clear, but the row count is discarded.
     */
    public void clearTable(Class<?> clazz) {
        try {
            dao.executeRaw("delete from " + clazz.getSimpleName());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the whole batch on its own connection with autocommit off under a savepoint. The loop
     * stops at the first item that changes zero rows, yet the items before it are still committed
     * and the method returns false. For [a, b, c] where b changes nothing, a is kept, c is never
     * tried, and the result is false. A SQLException rolls the batch back to the savepoint, and
     * the finally block restores autocommit.
     */
    public boolean insertOrUpdate(final List<?> list) {
        final int size = list.size();
        int result;
        boolean b = false;
        AndroidDatabaseConnection c = null;
        Savepoint savepoint = null;
        String pointName = "pointName";
        try {
            // The true argument opens the connection in read-write mode on the helper's writable
            // database.
            c = new AndroidDatabaseConnection(DaoFactory.getInstance().getHelper().getWritableDatabase(), true);
            dao.setAutoCommit(c, false);
            savepoint = c.setSavePoint(pointName);
            for (int i = 0; i < size; i++) {
                Dao.CreateOrUpdateStatus cr = dao.createOrUpdate(list.get(i));
                result = cr.getNumLinesChanged();
                if (result > 0) {
                    b = true;
                } else {
                    b = false;
                    break;
                }
            }
            c.commit(savepoint);
        } catch (SQLException e) {
            LogUtil.e("--database create or update exception", e);
            e.printStackTrace();
            try {
                c.rollback(savepoint);
            } catch (SQLException e1) {
            }
            b = false;
        } finally {
            try {
                c.setAutoCommit(true);
                LogUtil.e("--database finally execute ");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return b;
    }

    public boolean insertOrUpdate(Object obj) {
        boolean b = false;
        try {
            // 执行Sql语句后，影响的行数
            Dao.CreateOrUpdateStatus cr = dao.createOrUpdate(obj);
            int result = cr.getNumLinesChanged();
            if (result > 0) {
                b = true;
            } else {
                b = false;
            }
        } catch (Exception e) {
            LogUtil.e("insertOrUpdate exception " + e.getMessage());
            e.printStackTrace();
        }
        return b;
    }

    @Override
    public boolean delete(Object obj) {
        boolean b = false;
        try {
            int result = dao.delete(obj);
            if (result > 0) {
                b = true;
            } else {
                b = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Takes the id value itself, not a model object.
     */
    public boolean deleteById(Object obj) {
        boolean b = false;
        try {
            int result = dao.deleteById(obj);
            if (result > 0) {
                b = true;
            } else {
                b = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return b;
    }


    @SuppressLint("DefaultLocale")
    public boolean deleteByCurrentUserId(String currentUserId) {
        boolean b = false;
        try {
            LogUtil.d("deleteByCurrentUserId::delete table name ==" + clazz.getSimpleName().toLowerCase() + "--currentUserId==" + currentUserId);
            // Unlike clear and getCount, this lowercases the simple name, so class Photo becomes
            // "delete from photo where currentUserId=?". The id is bound as a parameter. The
            // model's table must have a currentUserId column.
            int result = dao
                    .executeRaw("delete from " + clazz.getSimpleName().toLowerCase() + " where currentUserId=?", currentUserId);

            if (result > 0) {
                b = true;
            } else {
                b = false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return b;
    }

    @Override
    public boolean update(Object obj) {
        boolean b = false;
        try {
            int result = dao.update(obj);
            if (result > 0) {
                b = true;
            } else {
                b = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Logs the object's toString with the outcome, including when the update failed.
        LogUtil.d(obj + "update " + b);
        return b;

    }

    @Override
    public Object queryById(Object id) {
        Object obj = null;
        try {
            // Returns null both when no row has this id and when the query throws.
            obj = dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return obj;

    }

    @Override
    public List<?> queryRaw(String query, String... arguments) {
        List<?> list = null;
        try {
            // Raw results come back as String[] rows, one entry per selected column, not as model
            // objects.
            list = dao.queryRaw(query, arguments).getResults();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public List<?> queryAll() {
        List<?> list = null;
        try {
            list = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public int executeRaw(String query, String... arguments) {
        int result = 0;
        try {
            result = dao.executeRaw(query, arguments);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public int updateRaw(String query, String... arguments) {
        int result = 0;
        try {
            // Behaves exactly like executeRaw, because both call dao.executeRaw.
            result = dao.executeRaw(query, arguments);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public List queryByField(String fieldName, Object value) {
        List list = null;
        try {
            // fieldName is the column name, and the result lists every row whose column equals
            // value.
            list = dao.queryForEq(fieldName, value);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public Object queryByFieldFirst(String fieldName, Object value) {
        List list = null;
        try {
            list = dao.queryForEq(fieldName, value);
            // Returns the first match in database order, or null when there is no match or an
            // error occurs.
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List queryByFields(Map<String, Object> map) {
        List list = null;
        try {
            // A row matches only if it equals every entry in the map.
            list = dao.queryForFieldValues(map);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public Object queryByFieldsFirst(Map<String, Object> map) {
        List list = null;
        try {
            list = dao.queryForFieldValues(map);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * isAsc chooses ascending or descending order. value is compared as a String.
     */
    @Override
    public List queryBuilderRaw(String orderby, boolean isAsc, String filedName, String value) {
        List list = null;
        try {
            // Filters on filedName = value, then sorts the matches by the orderby column.
            list = dao.queryBuilder().orderBy(orderby, isAsc).where().eq(filedName, value).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

}
