package com.velvonia.app.mgf.data;

import java.util.List;

/**
 * Server envelope {"result": true, "list": [...]}.
 */
public class ResultObject<T> {
    private Boolean result;
    private List<T> list;

    /**
     * A missing result counts as false.
     */
    public boolean getResult() {
        return result != null && result;
    }

    public List<T> getList() {
        return list;
    }
}
