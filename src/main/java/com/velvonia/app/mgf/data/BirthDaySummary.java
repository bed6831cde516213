/*
 * A user's id, nation, name and birthday.
 */
package com.velvonia.app.mgf.data;

public class BirthDaySummary {

    public Long userId;
    public String nation;
    public String name;
    public Long birthday;
}
