/*
 * An agora summary extended with a user's id, nation, name and birthday.
 */
package com.velvonia.app.mgf.data;

public class AgoraDetail extends AgoraSummary {

    public Long userId;
    public String nation;
    public String name;
    public Long birthday;

}
