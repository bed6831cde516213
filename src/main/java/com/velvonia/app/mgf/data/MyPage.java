/*
 * Account data extended with the user's manner score and a list of gift entries.
 */
package com.velvonia.app.mgf.data;

import java.util.List;

public class MyPage extends Account {
    public ChatManner userMannerScore;
    public List<Gift> userGiftCnt;
}
