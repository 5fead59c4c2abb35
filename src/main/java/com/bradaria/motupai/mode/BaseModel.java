package com.bradaria.motupai.mode;

import java.io.Serializable;

/**
 * @ClassName: BaseModel
 * @Description: 数据对象基类
 */
public interface BaseModel extends Serializable {

}
