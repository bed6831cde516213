/*
 * Base reply holding a status string; the no-arg constructor leaves it null.
 */
package com.velvonia.app.mgf.chat.resp;

public class RespBase {
    public String status;

    public RespBase() {
    }

    public RespBase(String status) {
        this.status = status;
    }
}
