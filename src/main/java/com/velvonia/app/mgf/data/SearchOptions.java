/*
 * Partner search filters. The age range runs from fromAge to toAge as boxed Integers, so either
 * bound may be null.
 */
package com.velvonia.app.mgf.data;

public class SearchOptions {
    public String gender;
    public String chatOption;
    public Integer fromAge;
    public Integer toAge;
    public String nation;
    public String nativeLang;
    public String practiceLang;
    public String foreigner;
    public String lives;
    public String tags;
}
