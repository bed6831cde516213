/*
 * Validation reply whose available flag is null until set.
 */
package com.velvonia.app.mgf.chat.resp;

public class RespValidateRandomGroup extends RespBase {
    public Boolean available;
}
