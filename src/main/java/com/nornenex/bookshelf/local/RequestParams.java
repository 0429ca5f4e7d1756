/*
 * Holds a raw, untyped Map of request parameters behind a getter and a setter.
 */
package com.nornenex.bookshelf.local;

import java.util.Map;

public class RequestParams {
    private Map params;

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }
}
