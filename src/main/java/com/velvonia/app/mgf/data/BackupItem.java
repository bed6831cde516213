/*
 * One backup record: its code, user id, write time, and success and delete flags.
 */
package com.velvonia.app.mgf.data;

public class BackupItem {

    public Long backupCd;
    public Long userId;
    public Long writeDtm;
    public String successYn;
    public String delYn;

}
