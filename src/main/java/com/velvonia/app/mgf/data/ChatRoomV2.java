/*
 * Chat room record with a member list, title, last message, badge, language settings and favourite
 * and rating state. It also defines the room Type enum used by ChatMessageV2, and string constants
 * naming message display and content kinds.
 */
package com.velvonia.app.mgf.data;

import com.google.common.collect.Lists;

import java.util.List;

public class ChatRoomV2 {
    public Long id;
    public Type type;
    public String roomId;

    /**
     * Starts as an empty mutable list, so members can be added without a null check.
     */
    public List<Long> members = Lists.newArrayList();
    public Long creator;
    public Boolean isMuc;

    public String title;
    public ChatMessageV2 lastChat;
    public Integer badge;
    public Long date;

    public String receiveLang;
    public String sendLang;

    public String phraseTargetLang;
    public String phraseLang;
    public String leInfo;
    public String tempMessage;
    public Integer leState ;


    public String favoriteState;
    public Integer rating;
    /**
     * Defaults to false, so a new room is not a favourite until set.
     */
    public Boolean isFavorite = false;
    public String displayedUntil;
    public Integer isNew;
    public Long ownerUserId;
    public boolean isCheck = false;

    /**
     * Unlike ChatRoom.Type, this enum adds RANDOM.
     */
    public enum Type {
        STANDARD, PENPAL, RANDOM
    }

    /**
     * These constants are plain strings, not members of Type, and no field here is restricted to
     * them.
     */
    public static  final String TYPE_NORMAL = "normal";
    public static  final String TYPE_CORRECTION = "correction";
    public static  final String TYPE_BLUE = "blue";
    public static  final String TYPE_BLUE_RIGHT = "blueRight";
    public static  final String TYPE_DOUBLE = "double";
    public static  final String TYPE_TEXT = "text";
    public static  final String TYPE_IMAGE = "image";
    public static  final String TYPE_AUDIO = "audio";
}
