/*
 * Three string status fields, one each for the google, eval and fblike point actions.
 */
package com.velvonia.app.mgf.data;

public class EarnPointCheck {
    public String google;
    public String eval;
    public String fblike;
}
