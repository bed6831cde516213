/*
 * Event reply mapping string keys to RoomEvent records, each describing a room's type, creator,
 * members, open-profile members and displayed map, with every collection starting empty.
 */
package com.velvonia.app.mgf.chat.resp;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class RespGetEvent extends RespBase {
    public Map<String, RoomEvent> roomEventMap = Maps.newHashMap();

    public static class RoomEvent {
        public String roomType;
        public Boolean isMuc;
        public Long creator;
        public List<Long> members = Lists.newArrayList();
        public List<Long> openProfileMembers = Lists.newArrayList();
        public Map<Long, String> displayedMap = Maps.newHashMap();
        public Boolean openProfileDenied = false;
        /**
         * transient excludes this flag from Java serialization; it starts false.
         */
        public transient Boolean isClosedRoom = false;
    }
}
