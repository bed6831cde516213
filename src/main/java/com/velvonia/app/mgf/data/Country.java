package com.velvonia.app.mgf.data;

/**
 * One entry of the server's country list. code is the upper-case ISO 3166 alpha-3 code, e.g.
 * "KOR"; lower-cased it names the flag drawable.
 */
public class Country {
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
