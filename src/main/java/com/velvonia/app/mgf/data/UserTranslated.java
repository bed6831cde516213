/*
 * Holds translated about-me and greeting texts for one user id.
 */
package com.velvonia.app.mgf.data;

public class UserTranslated {
    public int userId;
    public String transAboutme;
    public String transGreeting;
    public Long cd;
}
