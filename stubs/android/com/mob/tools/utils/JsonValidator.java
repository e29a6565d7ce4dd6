// Stand-in: replaces ShareSDK's com.mob.tools.utils.JsonValidator; fastjson does the check.
package com.mob.tools.utils;

import com.alibaba.fastjson.JSONValidator;

/**
 * Tells whether a text is valid JSON.
 */
public class JsonValidator {

    public boolean validate(String json) {
        return JSONValidator.from(json).validate();
    }
}
