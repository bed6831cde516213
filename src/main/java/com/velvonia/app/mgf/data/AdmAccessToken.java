/*
 * An access token with its scope, type and expires_in value.
 */
package com.velvonia.app.mgf.data;

public class AdmAccessToken {
    public String access_token;
    public String scope;
    public String token_type;
    public Integer expires_in;
}
