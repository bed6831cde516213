/*
 * Keeps the user's notification, privacy and chat-request preferences as mostly "Y"/"N" strings
 * and short codes, saved as one Gson JSON string with Pref under pref_key_str_settings.
 * getSavedSettings is the entry point: it returns the stored object, or on first use builds
 * defaults, saves them and returns them. The instance methods then read the fields: flag accessors
 * test one field, isNewChatAvailable(ChatOption) filters a chat request, and useAlarm checks the
 * clock against the silent period.
 */
package com.velvonia.app.mgf.data;

import android.content.Context;

import com.velvonia.app.mgf.util.Pref;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Settings {

    /**
     * Flags compare case-insensitively, so "y" also counts, and a null field reads as false.
     */
    public boolean isSoundEnabled() {
        return "Y".equalsIgnoreCase(alertSound);
    }

    public boolean isVibrateEnabled() {
        return "Y".equalsIgnoreCase(alertVibration);
    }

    public boolean isNewChatAvailable() {
        return "Y".equalsIgnoreCase(pushChatNewRequest);
    }

    /**
     * newChatOption "A" accepts every request, "O" applies each filter below in turn, and any
     * other value, including null, rejects.
     */
    public boolean isNewChatAvailable(ChatOption option) {
        if ("A".equals(newChatOption)) {
            return true;
        } else if ("O".equals(newChatOption)) {
            // Gender is a substring test on the comma list, so with the default "M,F" an option
            // gender of "F" passes; a null list skips the test.
            if (gender != null && !gender.contains(option.gender)) return false;
            // Age bounds are inclusive and apply only when both are set: with 10 and 80, age 80
            // passes and 81 is rejected. Non-numeric bounds throw NumberFormatException.
            if (startAge != null && endAge != null && (option.age < Integer.valueOf(startAge) || option.age > Integer.valueOf(endAge)))
                return false;

            // Rating is a minimum: with "3.5", a ratingScore of 3.4 is rejected.
            if (rating != null && option.ratingScore < Float.valueOf(rating)) return false;

            // Only relation "FRD" restricts here; then a friendYn of "N" or "n" rejects, while a
            // null friendYn passes.
            return !("FRD".equals(relation) && "N".equalsIgnoreCase(option.friendYn));
        }

        return false;
    }

    public boolean isNewPenpalAvailable() {
        return "Y".equalsIgnoreCase(pushPenpalNewRequest);
    }

    public boolean isChatMessageAvailable() {
        return "Y".equalsIgnoreCase(pushChatNewMsg);
    }

    public boolean isPenpalMessageAvailable() {
        return "Y".equalsIgnoreCase(pushPenpalNewMsg);
    }

    /**
     * When nothing is stored, the defaults are saved at once, so later calls take the
     * deserializing branch.
     */
    public static Settings getSavedSettings(Context context) {
        String json = (String) Pref.load(context.getApplicationContext(),
                "pref_key_str_settings", null);
        if (json == null) {
            Settings defaultSettings = new Settings();
            {
                defaultSettings.alertSound = "Y";
                defaultSettings.alertVibration = "Y";
                defaultSettings.pushFollow = "Y";
                defaultSettings.pushChatNewMsg = "Y";
                defaultSettings.pushPenpalNewMsg = "Y";
                defaultSettings.pushLike = "Y";
                defaultSettings.pushPoint = "Y";
                defaultSettings.pushStoryRpl = "Y";
                defaultSettings.pushStoryCmt = "Y";
                defaultSettings.pushStoryPost = "Y";
                defaultSettings.pushNoti = "Y";
                defaultSettings.popCorrection = "Y";
                defaultSettings.popBest = "Y";
                defaultSettings.popPenpalReq = "Y";
                defaultSettings.requestPenpal = "Y";
                defaultSettings.pushChatNewRequest = "Y";
                defaultSettings.pushPenpalNewRequest = "Y";
                defaultSettings.pushAcceptPenpal = "Y";
                defaultSettings.pushDebateMessage = "Y";
                defaultSettings.autoGifPlay = "N";
                defaultSettings.newsFeed = "FRD,PEN,FLW";
                defaultSettings.myStory = "ALL";
                defaultSettings.guestbookPost = "Y";
                defaultSettings.relationOpen = "Y";
                defaultSettings.newChatOption = "A";
                defaultSettings.relation = "ALL";
                defaultSettings.rating = "0";
                defaultSettings.startAge = "10";
                defaultSettings.endAge = "80";
                defaultSettings.gender = "M,F";
                defaultSettings.makeFriend = "Y";
                defaultSettings.friendRequest = "Y";
                defaultSettings.friendJoin = "Y";
                defaultSettings.chatNation = "ALL";
                defaultSettings.chatLives = "ALL";
                defaultSettings.chatForeign = "N";
                defaultSettings.chatNativeLang = "ALL";
                defaultSettings.chatPracticeLang = "ALL";
                defaultSettings.chatLe = "Y";
            }

            String data = (new Gson()).toJson(defaultSettings);
            saveSettings(context, data);
            return defaultSettings;
        } else {
            // Fields absent from the stored JSON stay null and are not filled with the defaults
            // above.
            return (new Gson()).fromJson(json, new TypeToken<Settings>() {
            }.getType());
        }
    }

    /**
     * The string is stored without parsing, so malformed JSON only fails on the next
     * getSavedSettings call; null keeps the previous value.
     */
    public static void saveSettings(Context context, String settingsJson) {
        if (settingsJson == null) return;

        Pref.save(context.getApplicationContext(), "pref_key_str_settings", settingsJson);
    }

    // false while the current time (HHmm) falls inside the silent period
    public boolean useAlarm() {
        // Only an exact uppercase "N" turns the silent period off; unlike the Y-flags this test is
        // case-sensitive.
        if ("N".equals(silentYn)) return true;

        // Both times must be four-character HHmm strings; otherwise alarms are allowed.
        if (silentStart != null && silentEnd != null && silentStart.length() == 4 && silentEnd.length() == 4) {
            String now = new SimpleDateFormat("HHmm", Locale.getDefault()).format(new Time(System.currentTimeMillis()));
            // With start 2200 and end 0700, alarms are allowed only from 0700 through 2159. Equal
            // times, e.g. 0000 and 0000, give false all day.
            if (timeCompare(silentStart, silentEnd)) {
                // silent period spans midnight
                return !timeCompare(now, silentStart) && timeCompare(now, silentEnd);
            }
            // With start 1300 and end 1500, the result is false from 1300 through 1500 inclusive
            // and true outside.
            return !timeCompare(now, silentStart) || !timeCompare(silentEnd, now);
        }

        return true;
    }

    // true if time1 is at or after time2
    private boolean timeCompare(String time1, String time2) {
        // HHmm parsed as an integer keeps time order because hours weigh 100: "0730" becomes 730,
        // below 1300.
        return Integer.parseInt(time1) >= Integer.parseInt(time2);
    }

    public Long userId;
    public String alertSound; // 알림음 허용 여부 (Y/N)
    public String alertVibration; // 알림진동 허용 여부 (Y/N)
    public String pushFollow; // 새 팔로워 알림
    public String pushChatNewMsg; // 새로운 대화 메시지 알림
    public String pushPenpalNewMsg; // 새로운 펜팔 메시지 알림
    public String pushLike; // 내 게시물의 새로운 좋아요 알림
    public String pushPoint; // 포인트 차감 알림
    public String pushStoryRpl; // 내 이야기의 새로운 답글 / 댓글 알림
    public String pushStoryCmt; // 내 이야기로의 새로운 첨삭 알림
    public String pushStoryPost; // 새 이야기 게시물 알람
    public String pushNoti; // 공지사항 알림
    public String popCorrection; // 팝업 - 첨삭 요청 게시글 선정
    public String popBest; // 팝업 - 베스트 게시물 선정
    public String popPenpalReq; // 팝업 - 펜팔 전용 게시물 선정
    public String pushChatNewRequest; // 새 대화리쿼스트
    public String pushPenpalNewRequest; // 새 펜팔리쿼스트
    public String pushAcceptPenpal; // 내 펜팔요청이 수락됐을 때
    public String pushDebateMessage; // 새로운 아고라 피드
    public String silentStart; // 방해 금지 모드 시작 시간
    public String silentEnd; // 방해금지모드 끝 시간
    public String silentYn; // 방해금지모드 여부
    public String hideDtm;
    public String hideType;
    public String autoGifPlay; // 그린 GIF 자동재생 옵션
    public String newsFeed; // e.g. FRD
    public String myStory; // e.g. ALL
    public String guestbookPost; // 내스토리방명록
    public String relationOpen; // 내 관계설정 공개 비공개
    public String requestPenpal; // 방명록펜팔아무나 all FRD PEN
    public String newChatOption; // 대화요청
    public String pushProfilePicUpdate; // 회원님이소개한친구 프로필 사진 변경
    public String pushFriendCorrectRequest; // 친구의 첨삭 요청
    public String pushFastCorrectRequest; // 빠른첨삭요청게시물알림
    public String pushAgoraOpinion; // 아고라찬성반대 알림
    public String pushAgoraPost; // 아고라새게시물

    public String relation; // 관계설정
    public String rating;
    public String startAge;
    public String endAge;
    public String gender;
    public String friendRequest;
    public String friendJoin;
    public String chatNation;
    public String chatLives;
    public String chatForeign;
    public String chatNativeLang;
    public String chatPracticeLang;
    public String chatLe;
    public String makeFriend; // 친구맺기설정
}
