package com.velvonia.app.mgf.chat.manager;

public class StatusConst {

    public static final String OK = "0";

    /** 잘못된 요청 **/
    public static final String INVALID_REQUEST = "400";
    /** 미인증 사용자 **/
    public static final String AUTH_FAILED = "500";
    /** 채팅방 퇴장 **/
    public static final String REQUESTER_NOT_ROOM_MEMBER = "201";
    /** 대화가 없음 **/
    public static final String EMPTY_ROOM = "202";
    /** 채팅방 없음 (해당 채팅방을 볼 수 없음) **/
    public static final String ROOM_NOT_EXIST = "203";
    /** 대화 읽기 요청 **/
    public static final String READ_MESSAGE = "204";
    /** 교정 요청 **/
    public static final String CHAT_CORRECTION = "205";
    /** LE 요청 **/
    public static final String CHAT_LE_REQUEST = "206";
    /** LE 평가 요청 **/
    public static final String CHAT_LE_EVENT = "207";
    /** 교정 여부 확인 요청 **/
    public static final String CHAT_ASK_CORRECTION = "208";

    public static final String NETWORK_UNSTABLE = "100";
    /** DB Error **/
    public static final String SAVING_KEY_FAILED = "600";

}
