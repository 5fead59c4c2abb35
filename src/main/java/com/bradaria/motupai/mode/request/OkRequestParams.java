package com.bradaria.motupai.mode.request;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flat string parameters held in a HashMap; a name appears only if it was given a non-empty value.
 */
public class OkRequestParams extends BaseParams {

    // 参数列表
    Map<String, String> params = new HashMap<String, String>();

    /**
     * 添加参数，空值不添加
     * @param name 参数key
     * @param value 参数值
     */
    public void put(String name, String value) {
        // Null or empty values are skipped, so get returns null for them; a repeated name
        // overwrites the earlier value.
        if (!TextUtils.isEmpty(value)) {
            params.put(name, value);
        }
    }

    /**
     * 取得某个参数的value
     * @param name 参数key
     * @return      value
     */
    public String get(String name) {
        return params.get(name);
    }

    /**
     * 取得所有参数的key
     * @return      所有key
     */
    public List<String> getKeys() {
        // Returns a new list, so changing it leaves the parameters untouched; order follows the
        // HashMap, not insertion.
        return new ArrayList<String>(params.keySet());
    }
}
