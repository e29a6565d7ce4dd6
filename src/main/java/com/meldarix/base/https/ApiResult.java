/*
 * Holds the raw data value of an answer and converts it to typed models by serialising it back to
 * JSON text and parsing that text into the requested class or list.
 */
package com.meldarix.base.https;

import com.alibaba.fastjson.JSON;

import java.util.List;

/**
 * The data of a successful answer, decoded into models on demand with fastjson.
 */
public class ApiResult {

    private final Object data;

    public ApiResult(Object data) {
        this.data = data;
    }

    /**
     * Null when the answer has no data.
     */
    public <T> T getModel(Class<T> cls) {
        if (data == null) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(data), cls);
    }

    /**
     * Null when the answer has no data.
     */
    public <T> List<T> getModels(Class<T> cls) {
        if (data == null) {
            return null;
        }
        // Here the data has to be a JSON array, or fastjson throws instead of returning a list.
        return JSON.parseArray(JSON.toJSONString(data), cls);
    }
}
