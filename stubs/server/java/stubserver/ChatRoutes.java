/* Stand-in server paths for chat (REST /chat2 and /ch, sessions) and chat notes. */
package stubserver;

import static stubserver.StubServer.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

final class ChatRoutes {
    /** Chat sessions (from /auth/session/android) to their accounts. */
    static final Map<String, Long> CHAT_SESSIONS = new ConcurrentHashMap<>();
    /** roomId to the room: roomType, isMuc, creator, members, openProfileMembers, displayedMap. */
    static final Map<String, JsonObject> ROOMS = new ConcurrentHashMap<>();
    /** roomId to its messages, in the order they were sent. */
    static final Map<String, List<JsonObject>> MESSAGES = new ConcurrentHashMap<>();
    /** Per account, the ids of the messages it has fetched or confirmed. */
    static final Map<Long, Set<String>> DELIVERED = new ConcurrentHashMap<>();
    /** Every payload published to the broker, per topic (what each phone was sent). */
    static final Map<String, List<String>> PUBLISHED = new ConcurrentHashMap<>();
    /** Manner scores: rated user to (rater to score). */
    static final Map<Long, Map<Long, Float>> SCORES = new ConcurrentHashMap<>();
    /** Reports of users: each {from, userId, roomId}. */
    static final List<JsonObject> REPORTS = new CopyOnWriteArrayList<>();
    /** Chat notes by chatNoteCd: ChatNote JSON with userId. */
    static final Map<Long, JsonObject> NOTES = new ConcurrentHashMap<>();
    static final AtomicLong NOTE_IDS = new AtomicLong(300);
    /** The phrase book: "phraseCd/languageCd" to that phrase in that language (PhraseBook JSON). */
    static final Map<String, JsonObject> PHRASES = new ConcurrentHashMap<>();
    /** Accounts waiting for a random 1:1 partner, in the order they asked. */
    static final List<Long> RANDOM_WAITING = new CopyOnWriteArrayList<>();
    /** The random group room that newcomers join until it holds RANDOM_GROUP_SIZE members. */
    static volatile String openGroup;
    static final int RANDOM_GROUP_SIZE = 5;
    /** Open chat board: each account's entry (OpenChatRoomOption JSON). */
    static final Map<Long, JsonObject> OPEN_CHATS = new ConcurrentHashMap<>();
    static final AtomicLong OPEN_CHAT_IDS = new AtomicLong(70);
    /** The sticker packs on sale: categoryCd (10 characters, the start of each sticker code), name, price (0 = free). */
    static final String[][] STICKER_PACKS = {{"STK0000001", "Hello pack", "0"}, {"STK0000002", "Party pack", "100"}};
    /** When the packs were put on sale (the server's start). */
    static final long PACKS_ADDED = System.currentTimeMillis();
    /** Per account, the sticker packs it bought. */
    static final Map<Long, Set<String>> BOUGHT = new ConcurrentHashMap<>();
    static final AtomicLong ROOM_IDS = new AtomicLong(5000);
    /** Chat backups by backupCd: BackupItem JSON (backupCd, userId, writeDtm, successYn, delYn). */
    static final Map<Long, JsonObject> BACKUPS = new ConcurrentHashMap<>();
    /** Each backup's messages (ChatMessageV2 JSON) in the order they were sent. */
    static final Map<Long, List<JsonObject>> BACKUP_MESSAGES = new ConcurrentHashMap<>();
    static final AtomicLong BACKUP_IDS = new AtomicLong(900);
    /** Messages per restore page. */
    static final int RESTORE_PAGE = 30;
    private static MqttClient publisher;

    private ChatRoutes() {
    }

    static void register() {
        registerApi();
        route("/auth/session/android", r -> {
            JsonObject j = chatJson(r);
            Long id = Store.BY_EMAIL.get(str(j, "email"));
            if (id == null || !Store.PASSWORDS.get(id).equals(str(j, "secretKey"))) {
                return "1";
            }
            String session = "s" + java.util.UUID.randomUUID();
            CHAT_SESSIONS.put(session, id);
            return session;
        });
        chat("/chat2/room/create", (j, me) -> {
            List<Long> users = new ArrayList<>();
            for (JsonElement u : j.getAsJsonArray("userIds")) {
                users.add(u.getAsLong());
            }
            JsonObject o = ok();
            o.addProperty("roomId", newRoom(str(j, "roomType"), me, users, false));
            return o;
        });
        chat("/chat2/get/event", (j, me) -> {
            JsonObject map = new JsonObject();
            String only = str(j, "roomId");
            for (Map.Entry<String, JsonObject> e : ROOMS.entrySet()) {
                if ((only == null || only.equals(e.getKey())) && isMember(e.getValue(), me)) {
                    map.add(e.getKey(), e.getValue());
                }
            }
            JsonObject o = ok();
            o.add("roomEventMap", map);
            return o;
        });
        chat("/chat2/get/message", (j, me) -> {
            JsonArray list = new JsonArray();
            Set<String> seen = DELIVERED.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet());
            for (Map.Entry<String, List<JsonObject>> e : MESSAGES.entrySet()) {
                if (!isMember(ROOMS.get(e.getKey()), me)) {
                    continue;
                }
                for (JsonObject m : e.getValue()) {
                    if (m.get("fromId").getAsLong() != me && !seen.contains(str(m, "messageId"))) {
                        list.add(m);
                    }
                }
            }
            JsonObject o = ok();
            o.add("messageList", list);
            return o;
        });
        chat("/chat2/delivered/message", (j, me) -> {
            DELIVERED.computeIfAbsent(me, k -> ConcurrentHashMap.newKeySet()).add(str(j, "messageId"));
            return ok();
        });
        chat("/chat2/displayed/msg", (j, me) -> {
            JsonObject room = ROOMS.get(str(j, "roomId"));
            if (room == null || !isMember(room, me)) {
                return status("404");
            }
            room.getAsJsonObject("displayedMap").addProperty(String.valueOf(me), str(j, "messageId"));
            for (long other : others(room, me)) {
                publish(other, "ag0104000000" + str(j, "roomId"));
            }
            return ok();
        });
        chat("/chat2/send/message", (r, j, me) -> {
            JsonObject room = ROOMS.get(str(j, "roomId"));
            if (room == null || !isMember(room, me)) {
                return status("404");
            }
            JsonObject m = new JsonObject();
            for (String k : new String[] {"roomId", "messageId", "message", "fromName", "sticker", "duration",
                    "extra1"}) {
                m.addProperty(k, str(j, k));
            }
            m.addProperty("fromId", me);
            String duration = str(j, "duration");
            m.addProperty("type", !r.files.containsKey("image") ? "text"
                    : duration != null && !duration.isEmpty() ? "audio" : "image");
            m.addProperty("date", System.currentTimeMillis());
            if (j.has("whisperTo") && !j.get("whisperTo").isJsonNull()) {
                m.addProperty("whisperTo", j.get("whisperTo").getAsLong());
            }
            MESSAGES.get(str(j, "roomId")).add(m);
            JsonObject note = ok();
            JsonArray one = new JsonArray();
            one.add(m);
            note.add("messageList", one);
            for (long other : others(room, me)) {
                publish(other, "ag0200000000" + note);
            }
            JsonObject o = ok();
            o.addProperty("type", str(m, "type"));
            o.addProperty("deliveredDate", m.get("date").getAsLong());
            return o;
        });
        chat("/chat2/le/transfer", (j, me) -> {
            JsonObject room = ROOMS.get(str(j, "roomId"));
            JsonObject m = message(str(j, "roomId"), str(j, "messageId"));
            if (room == null || m == null || !isMember(room, me) || m.get("fromId").getAsLong() == me) {
                return status("404");
            }
            m.addProperty("correction", str(j, "correction"));
            JsonObject note = new JsonObject();
            note.addProperty("roomId", str(j, "roomId"));
            note.addProperty("messageId", str(j, "messageId"));
            note.addProperty("correction", str(j, "correction"));
            note.addProperty("fromId", me);
            for (long other : others(room, me)) {
                publish(other, "ag0403000000" + note);
            }
            return ok();
        });
        chat("/chat2/le/askcorrection", (j, me) -> {
            JsonObject room = ROOMS.get(str(j, "roomId"));
            if (room == null || !isMember(room, me) || message(str(j, "roomId"), str(j, "messageId")) == null
                    || j.get("userId") == null || !isMember(room, j.get("userId").getAsLong())) {
                return status("404");
            }
            JsonObject note = new JsonObject();
            for (String k : new String[] {"message", "source", "roomId", "messageId", "fromName"}) {
                note.addProperty(k, str(j, k));
            }
            note.addProperty("userId", j.get("userId").getAsLong());
            note.addProperty("fromId", me);
            publish(j.get("userId").getAsLong(), "ag0404000000" + note);
            return ok();
        });
        chat("/chat2/random/start", (j, me) -> {
            synchronized (RANDOM_WAITING) {
                if (j.has("isMuc") && j.get("isMuc").getAsBoolean()) {
                    JsonObject group = openGroup == null ? null : ROOMS.get(openGroup);
                    if (group == null || group.getAsJsonArray("members").size() >= RANDOM_GROUP_SIZE) {
                        openGroup = newRoom("RANDOM", me, List.of(), true);
                        group = ROOMS.get(openGroup);
                    } else if (!isMember(group, me)) {
                        group.getAsJsonArray("members").add(me);
                    }
                    for (JsonElement u : group.getAsJsonArray("members")) {
                        publish(u.getAsLong(), "ag0103000000" + openGroup);
                    }
                    return ok();
                }
                RANDOM_WAITING.remove(me);
                if (RANDOM_WAITING.isEmpty()) {
                    RANDOM_WAITING.add(me);
                    return ok();
                }
                long partner = RANDOM_WAITING.remove(0);
                String roomId = newRoom("RANDOM", partner, List.of(me), false);
                publish(partner, "ag0103000000" + roomId);
                publish(me, "ag0103000000" + roomId);
                return ok();
            }
        });
        chat("/chat2/random/stop", (j, me) -> {
            RANDOM_WAITING.remove(me);
            return ok();
        });
        chat("/chat2/random/group/validate", (j, me) -> {
            JsonObject room = ROOMS.get(str(j, "roomId"));
            JsonObject o = ok();
            o.addProperty("available", room != null && isMember(room, me));
            return o;
        });
        chat("/chat2/room/leave", (j, me) -> {
            for (JsonElement id : j.getAsJsonArray("roomIds")) {
                JsonObject room = ROOMS.get(id.getAsString());
                if (room == null || !isMember(room, me)) {
                    continue;
                }
                JsonArray left = new JsonArray();
                for (JsonElement u : room.getAsJsonArray("members")) {
                    if (u.getAsLong() != me) {
                        left.add(u);
                    }
                }
                room.add("members", left);
                for (JsonElement u : left) {
                    publish(u.getAsLong(), "ag0101000000" + id.getAsString());
                }
            }
            return ok();
        });
    }

    /** The https (:9002) paths the chat screens call with the signed-in session. */
    static void registerApi() {
        route("/fs/block/list/chat", r -> {
            JsonArray out = new JsonArray();
            for (long id : Store.BLOCKED.getOrDefault(r.user(), Set.of())) {
                JsonObject o = new JsonObject();
                o.addProperty("userId", id);
                out.add(o);
            }
            return out;
        });
        route("/ch/accuse/add", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("from", r.user());
            o.addProperty("userId", r.longParam("userId", 0));
            o.addProperty("roomId", r.param("roomId"));
            REPORTS.add(o);
            return "true";
        });
        route("/ch/manner/score/add", r -> {
            float score = Float.parseFloat(r.param("score", "0"));
            if (r.user() == null || score < 0 || score > 5) {
                return "false";
            }
            SCORES.computeIfAbsent(r.longParam("userId", 0), k -> new ConcurrentHashMap<>()).put(r.user(), score);
            return "true";
        });
        route("/ch/manner/score/clear", r -> {
            SCORES.remove(r.user());
            return "true";
        });
        // A user's manner score from the ratings given (the penalty check reads chatYn from it too).
        StubServer.Route manner = r -> {
            long userId = r.longParam("userId", 0);
            Map<Long, Float> got = SCORES.getOrDefault(userId, Map.of());
            JsonObject o = new JsonObject();
            float sum = 0;
            for (float f : got.values()) {
                sum += f;
            }
            o.addProperty("score", (int) sum);
            o.addProperty("countUser", got.size());
            o.addProperty("scoreCount", got.size());
            o.addProperty("scoreFromMe", got.getOrDefault(r.user(), 0f));
            o.addProperty("chatYn", "Y");
            o.addProperty("penaltyDays", 0);
            return o;
        };
        route("/ch/manner/score/user/", manner);
        route("/ch/manner/score/user/plusmyscore", manner);
        route("/sticker/category/list", r -> {
            JsonArray out = new JsonArray();
            int seq = 0;
            for (String[] p : STICKER_PACKS) {
                JsonObject c = new JsonObject();
                c.addProperty("categoryCd", p[0]);
                c.addProperty("typeCd", "STK");
                c.addProperty("categoryNm", p[1]);
                c.addProperty("stickerCnt", 2);
                c.addProperty("price", Integer.parseInt(p[2]));
                c.addProperty("freeYn", "0".equals(p[2]) ? "Y" : "N");
                c.addProperty("purchaseYn", BOUGHT.getOrDefault(r.user(), Set.of()).contains(p[0]) ? "Y" : "N");
                c.addProperty("newYn", "N");
                c.addProperty("seqNo", ++seq);
                c.addProperty("writeDtmLong", PACKS_ADDED);
                out.add(c);
            }
            return out;
        });
        StubServer.Route stickers = r -> {
            JsonArray out = new JsonArray();
            for (String[] p : STICKER_PACKS) {
                if (r.param("categoryCd") != null && !p[0].equals(r.param("categoryCd"))) {
                    continue;
                }
                for (int i = 1; i <= 2; i++) {
                    JsonObject e = new JsonObject();
                    e.addProperty("categoryCd", p[0]);
                    e.addProperty("stickerCd", p[0] + "0" + i);
                    e.addProperty("typeCd", "STK");
                    e.addProperty("categoryNm", p[1]);
                    out.add(e);
                }
            }
            return out;
        };
        route("/sticker/list", stickers);
        route("/sticker/list/all", stickers);
        route("/sticker/buy", r -> {
            String cd = r.param("categoryCd", "");
            for (String[] p : STICKER_PACKS) {
                long price = Long.parseLong(p[2]);
                if (p[0].equals(cd) && r.user() != null && Store.POINTS.getOrDefault(r.user(), 0L) >= price) {
                    Store.POINTS.merge(r.user(), -price, Long::sum);
                    BOUGHT.computeIfAbsent(r.user(), k -> ConcurrentHashMap.newKeySet()).add(cd);
                    return "true";
                }
            }
            return "false";
        });
        route("/ch/note/add", r -> {
            if (r.user() == null || r.param("oriText", "").isEmpty()) {
                return "false";
            }
            long cd = NOTE_IDS.incrementAndGet();
            JsonObject n = new JsonObject();
            n.addProperty("chatNoteCd", cd);
            n.addProperty("userId", r.user());
            n.addProperty("writerId", r.user());
            for (String k : new String[] {"oriText", "oriLang", "targetLang", "translation", "transliteration",
                    "typeCd", "duration", "memo"}) {
                n.addProperty(k, r.param(k));
            }
            n.addProperty("favoriteYn", "N");
            n.addProperty("useCnt", 0);
            n.addProperty("writeDtmLong", System.currentTimeMillis());
            NOTES.put(cd, n);
            return String.valueOf(cd);
        });
        route("/ch/note/list", r -> {
            String text = r.param("searchText", "").toLowerCase();
            boolean favourites = "Y".equals(r.param("favoriteSearchYn"));
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject n : NOTES.values()) {
                if (n.get("userId").getAsLong() == r.user()
                        && String.valueOf(str(n, "oriText")).toLowerCase().contains(text)
                        && (!favourites || "Y".equals(str(n, "favoriteYn")))) {
                    mine.add(n);
                }
            }
            mine.sort((a, b) -> Long.compare(b.get("chatNoteCd").getAsLong(), a.get("chatNoteCd").getAsLong()));
            String order = r.param("orderType", "");
            if (order.equals("ATZ") || order.equals("ZTA")) {
                mine.sort((a, b) -> String.valueOf(str(a, "oriText")).compareToIgnoreCase(String.valueOf(str(b, "oriText")))
                        * (order.equals("ATZ") ? 1 : -1));
            }
            int from = (int) r.longParam("page", 0) * 20;
            JsonArray out = new JsonArray();
            for (int i = from; i < Math.min(mine.size(), from + 20); i++) {
                out.add(mine.get(i));
            }
            return out;
        });
        route("/ch/note/favorite/toggle", r -> note(r, n -> n.addProperty("favoriteYn", r.param("favoriteYn"))));
        route("/ch/note/used/update", r -> note(r, n -> n.addProperty("useCnt", n.get("useCnt").getAsInt() + 1)));
        route("/ch/note/delete", r -> note(r, n -> NOTES.remove(n.get("chatNoteCd").getAsLong())));
        // Not an app path: the service's editors publish a phrase in one language here.
        route("/stub/phrasebook", r -> {
            JsonObject p = new JsonObject();
            for (String k : new String[] {"phraseCd", "languageCd", "phrase", "transliteration"}) {
                p.addProperty(k, r.param(k));
            }
            PHRASES.put(r.param("phraseCd") + "/" + r.param("languageCd"), p);
            return p;
        });
        route("/phrasebook/detail", r -> PHRASES.get(r.param("phraseCd") + "/" + r.param("languageCd")));
        // Backups of chosen rooms: a code for each backup, its messages in batches, then success; a
        // restore reads the newest finished backup's messages page by page.
        route("/ch/backup/nextcd", r -> {
            if (Store.account(r.user()) == null) {
                return "";
            }
            long cd = BACKUP_IDS.incrementAndGet();
            JsonObject b = new JsonObject();
            b.addProperty("backupCd", cd);
            b.addProperty("userId", r.user());
            b.addProperty("writeDtm", System.currentTimeMillis());
            b.addProperty("successYn", "N");
            b.addProperty("delYn", "N");
            BACKUP_MESSAGES.put(cd, new CopyOnWriteArrayList<>());
            BACKUPS.put(cd, b);
            return String.valueOf(cd);
        });
        route("/ch/backup", r -> {
            JsonObject b = backup(r, "N");
            if (b == null || r.json == null || !r.json.has("messages")) {
                return "false";
            }
            for (JsonElement m : r.json.getAsJsonArray("messages")) {
                BACKUP_MESSAGES.get(b.get("backupCd").getAsLong()).add(m.getAsJsonObject());
            }
            return "true";
        });
        route("/ch/backup/success", r -> {
            JsonObject b = backup(r, "N");
            if (b == null) {
                return "false";
            }
            b.addProperty("successYn", "Y");
            b.addProperty("writeDtm", System.currentTimeMillis());
            return "true";
        });
        route("/ch/backup/list", r -> {
            JsonArray out = new JsonArray();
            Long me = r.user();
            BACKUPS.values().stream()
                    .filter(b -> me != null && b.get("userId").getAsLong() == me && "Y".equals(str(b, "successYn")))
                    .sorted((a, b) -> Long.compare(b.get("backupCd").getAsLong(), a.get("backupCd").getAsLong()))
                    .forEach(out::add);
            return out;
        });
        route("/ch/restore/cnt", r -> {
            JsonObject b = backup(r, "Y");
            return b == null ? "0" : String.valueOf(BACKUP_MESSAGES.get(b.get("backupCd").getAsLong()).size());
        });
        route("/ch/restore", r -> {
            JsonObject b = backup(r, "Y");
            JsonArray out = new JsonArray();
            List<JsonObject> all = b == null ? List.of() : BACKUP_MESSAGES.get(b.get("backupCd").getAsLong());
            int from = (int) r.longParam("page", 0) * RESTORE_PAGE;
            for (int i = from; i < Math.min(all.size(), from + RESTORE_PAGE); i++) {
                out.add(all.get(i));
            }
            return out;
        });
        // Translation: members translate freely; others pay TRANSLATE_POINTS per text.
        route("/translate", r -> translate(r, false));
        route("/translate/point", r -> translate(r, true));
        route("/ch/openchat/registration/cnt", r -> String.valueOf(OPEN_CHATS.containsKey(r.user()) ? 1 : 0));
        route("/ch/openchat/setting/view", r -> {
            JsonObject o = OPEN_CHATS.get(r.user());
            return o == null ? "" : o;
        });
        StubServer.Route save = r -> {
            if (r.user() == null || r.json == null || r.param("topic", "").trim().isEmpty()
                    || r.param("categoryCd") == null) {
                return "false";
            }
            JsonObject o = r.json.deepCopy();
            JsonObject old = OPEN_CHATS.get(r.user());
            o.addProperty("openChatCd", old != null ? old.get("openChatCd").getAsLong() : OPEN_CHAT_IDS.incrementAndGet());
            o.addProperty("loginDtmLong", System.currentTimeMillis());
            OPEN_CHATS.put(r.user(), o);
            return "true";
        };
        route("/ch/openchat/registration", save);
        route("/ch/openchat/setting/update", save);
        route("/ch/openchat/setting/delete", r -> {
            JsonObject o = OPEN_CHATS.get(r.user());
            if (o == null || o.get("openChatCd").getAsLong() != r.longParam("openChatCd", 0)) {
                return "false";
            }
            OPEN_CHATS.remove(r.user());
            return "true";
        });
        route("/ch/openchat/list", r -> {
            JsonArray out = new JsonArray();
            long last = r.longParam("lastDtm", 0);
            OPEN_CHATS.entrySet().stream()
                    .filter(e -> last == 0 || e.getValue().get("loginDtmLong").getAsLong() < last)
                    .sorted((a, b) -> Long.compare(b.getValue().get("loginDtmLong").getAsLong(),
                            a.getValue().get("loginDtmLong").getAsLong()))
                    .forEach(e -> {
                        JsonObject o = e.getValue();
                        JsonObject a = Store.account(e.getKey());
                        if (!matches(o, r, "categoryCd") || !matches(o, r, "languageCd") || !matches(o, r, "age")
                                || a == null) {
                            return;
                        }
                        JsonObject item = o.deepCopy();
                        item.addProperty("userId", e.getKey());
                        for (String k : new String[] {"name", "nation", "birthday"}) {
                            item.add(k, a.get(k));
                        }
                        Map<Long, Float> got = SCORES.getOrDefault(e.getKey(), Map.of());
                        item.addProperty("score", (int) got.values().stream().mapToDouble(f -> f).sum());
                        item.addProperty("countUser", got.size());
                        out.add(item);
                    });
            return out;
        });
        route("/translate/languages", r -> {
            java.util.Locale in = java.util.Locale.forLanguageTag(r.param("target", "en"));
            JsonArray out = new JsonArray();
            for (String code : new String[] {"en", "ko", "ja", "zh", "es", "fr", "de"}) {
                JsonObject l = new JsonObject();
                l.addProperty("language", code);
                l.addProperty("name", java.util.Locale.forLanguageTag(code).getDisplayLanguage(in));
                out.add(l);
            }
            return out;
        });
        // The account's name as text.
        route("/user/name", r -> {
            JsonObject a = Store.account(r.longParam("userId", 0));
            return a == null ? "" : a.get("name").getAsString();
        });
        route("/user/account/simple", r -> {
            JsonObject a = Store.account(r.longParam("userId", 0));
            if (a == null) {
                return "";
            }
            JsonObject o = new JsonObject();
            for (String k : new String[] {"userId", "birthday", "name", "nation", "practiceLang"}) {
                o.add(k, a.get(k));
            }
            return o;
        });
    }

    /** The account's settings as it last saved them, or the defaults (MeRoutes serves them). */
    static JsonObject settings(long userId) {
        return MeRoutes.SETTINGS.computeIfAbsent(userId, MeRoutes::defaults);
    }

    /** A new room of the type, made by the creator, with the others; a group room when muc or over two. */
    static String newRoom(String type, long creator, List<Long> others, boolean muc) {
        JsonObject room = new JsonObject();
        String roomId = "r" + ROOM_IDS.incrementAndGet();
        JsonArray members = new JsonArray();
        members.add(creator);
        for (long u : others) {
            if (u != creator) {
                members.add(u);
            }
        }
        room.addProperty("roomType", type);
        room.addProperty("isMuc", muc || members.size() > 2);
        room.addProperty("creator", creator);
        room.add("members", members);
        room.add("openProfileMembers", new JsonArray());
        room.add("displayedMap", new JsonObject());
        room.addProperty("openProfileDenied", false);
        ROOMS.put(roomId, room);
        MESSAGES.put(roomId, new CopyOnWriteArrayList<>());
        return roomId;
    }

    /** True when the request names no value for the key (or "0"), or the entry has the same. */
    static boolean matches(JsonObject entry, Req r, String key) {
        String want = r.param(key);
        return want == null || want.isEmpty() || "0".equals(want) || "null".equals(want)
                || want.equals(str(entry, key));
    }

    /** The signed-in account's backup named by backupCd, if its successYn is as given; else null. */
    static JsonObject backup(Req r, String successYn) {
        JsonObject b = BACKUPS.get(r.longParam("backupCd", 0));
        return b == null || r.user() == null || b.get("userId").getAsLong() != r.user()
                || !successYn.equals(str(b, "successYn")) ? null : b;
    }

    /** Changes the signed-in account's note named by chatNoteCd: "true", or "false" if it has none. */
    static String note(Req r, java.util.function.Consumer<JsonObject> change) {
        JsonObject n = NOTES.get(r.longParam("chatNoteCd", 0));
        if (n == null || r.user() == null || n.get("userId").getAsLong() != r.user()) {
            return "false";
        }
        change.accept(n);
        return "true";
    }

    /** The points a non-member pays for one translated text (the app's default for code M120). */
    static final long TRANSLATE_POINTS = 2;

    /** The stand-in translator marks each text with the target language: "[ko] text". */
    static Object translate(Req r, boolean paid) {
        JsonObject a = Store.account(r.user());
        if (a == null || r.json == null || !r.json.has("texts")) {
            return "false";
        }
        JsonArray texts = r.json.getAsJsonArray("texts");
        if (paid) {
            long cost = TRANSLATE_POINTS * texts.size();
            if (Store.POINTS.getOrDefault(r.user(), 0L) < cost) {
                return "false";
            }
            Store.POINTS.merge(r.user(), -cost, Long::sum);
        } else if (!"Y".equals(str(a, "membershipYn"))) {
            return "false";
        }
        JsonArray out = new JsonArray();
        for (JsonElement t : texts) {
            JsonObject o = new JsonObject();
            o.addProperty("translatedText", "[" + r.param("target", "en") + "] " + t.getAsString());
            // The source language is not detected from the text here. It echoes the request's
            // source parameter, or "en" when there is none, even when the text is in another
            // language.
            o.addProperty("detectedSourceLanguage", r.param("source", "en"));
            out.add(o);
        }
        return out;
    }

    static JsonObject message(String roomId, String messageId) {
        for (JsonObject m : MESSAGES.getOrDefault(roomId, List.of())) {
            if (String.valueOf(messageId).equals(str(m, "messageId"))) {
                return m;
            }
        }
        return null;
    }

    interface ChatRoute {
        Object handle(JsonObject json, long me) throws Exception;
    }

    interface ChatFileRoute {
        Object handle(Req req, JsonObject json, long me) throws Exception;
    }

    static void chat(String path, ChatFileRoute handler) {
        route(path, r -> {
            JsonObject j = chatJson(r);
            Long me = CHAT_SESSIONS.get(str(j, "session"));
            if (me == null || j.get("fromId") == null || me != j.get("fromId").getAsLong()) {
                return status("500");
            }
            return handler.handle(r, j, me);
        });
    }

    /** A /chat2 path: the "json" part, with a valid chat session, else status 500 (the app signs in again). */
    static void chat(String path, ChatRoute handler) {
        chat(path, (ChatFileRoute) (r, j, me) -> handler.handle(j, me));
    }

    static JsonObject chatJson(Req r) {
        String raw = r.param("json");
        return raw == null ? (r.json == null ? new JsonObject() : r.json) : JsonParser.parseString(raw).getAsJsonObject();
    }

    static String str(JsonObject j, String key) {
        JsonElement e = j.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject status(String s) {
        JsonObject o = new JsonObject();
        o.addProperty("status", s);
        return o;
    }

    static JsonObject ok() {
        return status("0");
    }

    static boolean isMember(JsonObject room, long userId) {
        if (room == null) {
            return false;
        }
        for (JsonElement u : room.getAsJsonArray("members")) {
            if (u.getAsLong() == userId) {
                return true;
            }
        }
        return false;
    }

    static List<Long> others(JsonObject room, long me) {
        List<Long> out = new ArrayList<>();
        for (JsonElement u : room.getAsJsonArray("members")) {
            if (u.getAsLong() != me) {
                out.add(u.getAsLong());
            }
        }
        return out;
    }

    /** Publishes a notification on the account's topic, QoS 1, as the chat server does. */
    static synchronized void publish(long userId, String payload) {
        String topic = "/chat/notification/" + userId;
        PUBLISHED.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<>()).add(payload);
        try {
            if (publisher == null || !publisher.isConnected()) {
                publisher = new MqttClient("tcp://127.0.0.1:1884", "stub-server-" + System.nanoTime(),
                        new MemoryPersistence());
                MqttConnectOptions options = new MqttConnectOptions();
                options.setUserName("anytalk");
                options.setPassword("MQTT_PASSWORD".toCharArray());
                publisher.connect(options);
            }
            publisher.publish(topic, new MqttMessage(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("broker: " + e, e);
        }
    }
}
