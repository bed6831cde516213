/*
 * Displayed reply that carries only the inherited status field.
 */
package com.velvonia.app.mgf.chat.resp;

public class RespDisplayed extends RespBase {
}
