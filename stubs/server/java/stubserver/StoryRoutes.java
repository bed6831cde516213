/* Stand-in server paths for stories, guestbooks, agora debates and friends. */
package stubserver;

import static stubserver.StubServer.prefix;
import static stubserver.StubServer.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

final class StoryRoutes {
    static final AtomicLong CODES = new AtomicLong(5000);
    /** Stories by code, each with the fields of the app's StorySummary. */
    static final Map<Long, JsonObject> STORIES = new ConcurrentHashMap<>();
    static final Map<Long, Set<Long>> STORY_LIKES = new ConcurrentHashMap<>();
    static final Map<Long, List<JsonObject>> STORY_COMMENTS = new ConcurrentHashMap<>();
    /** Reports: "story:12", "user:1001", "guestbook:7", ... */
    static final List<String> REPORTS = new CopyOnWriteArrayList<>();
    static final Map<Long, byte[]> IMAGES = new ConcurrentHashMap<>();
    static final int PAGE = 10;

    private StoryRoutes() {
    }

    static void register() {
        common();
        stories();
    }

    /** Lists the country and language pickers read, the manner check and language detection. */
    private static void common() {
        prefix("/download/country/", r -> {
            JsonArray a = new JsonArray();
            String[][] c = {{"KOR", "Korea"}, {"USA", "United States"}, {"JPN", "Japan"}, {"FRA", "France"}};
            for (String[] one : c) {
                JsonObject o = new JsonObject();
                o.addProperty("code", one[0]);
                o.addProperty("name", one[1]);
                a.add(o);
            }
            return a;
        });
        route("/translate/languages", r -> {
            JsonArray a = new JsonArray();
            String[][] l = {{"en", "English"}, {"ko", "Korean"}, {"ja", "Japanese"}, {"fr", "French"}};
            for (String[] one : l) {
                JsonObject o = new JsonObject();
                o.addProperty("language", one[0]);
                o.addProperty("name", one[1]);
                a.add(o);
            }
            return a;
        });
        route("/translate/detect/language", r -> {
            String text = r.param("content", r.param("q", ""));
            return text.chars().anyMatch(ch -> ch >= 0xAC00 && ch <= 0xD7A3) ? "ko" : "en";
        });
        prefix("/ch/manner/score/user/", r -> {
            JsonObject o = new JsonObject();
            long id = r.longParam("userId", r.user() == null ? 0 : r.user());
            o.addProperty("chatYn", Store.BLOCKED.getOrDefault(id, Set.of()).isEmpty() ? "Y" : "Y");
            return o;
        });
    }

    static JsonObject user(Long id) {
        JsonObject a = Store.account(id);
        return a == null ? new JsonObject() : a;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The story as the given user sees it: counts and likeYn computed from what was posted. */
    static JsonObject storyView(JsonObject s, Long viewer) {
        JsonObject o = s.deepCopy();
        long cd = s.get("storyCd").getAsLong();
        Set<Long> likes = STORY_LIKES.getOrDefault(cd, Set.of());
        o.addProperty("likeCnt", likes.size());
        o.addProperty("likeYn", viewer != null && likes.contains(viewer) ? "Y" : "N");
        o.addProperty("commentCnt", STORY_COMMENTS.getOrDefault(cd, List.of()).size());
        JsonObject u = user(s.get("userId").getAsLong());
        o.addProperty("name", str(u, "name"));
        o.addProperty("nation", str(u, "nation"));
        o.addProperty("nativeLang", str(u, "nativeLang"));
        return o;
    }

    static boolean visible(JsonObject s, Long viewer) {
        return "A".equals(str(s, "publicType")) || s.get("userId").getAsLong() == (viewer == null ? -1 : viewer);
    }

    static JsonArray page(List<JsonObject> all, int page, Long viewer) {
        JsonArray a = new JsonArray();
        for (int i = page * PAGE; i < Math.min(all.size(), (page + 1) * PAGE); i++) {
            a.add(storyView(all.get(i), viewer));
        }
        return a;
    }

    private static void stories() {
        route("/story/defaulttab", r -> "L");
        route("/story/category/list", r -> new JsonArray());
        route("/story/registration/return/storycd", r -> {
            JsonObject s = new JsonObject();
            long cd = CODES.incrementAndGet();
            s.addProperty("storyCd", cd);
            s.addProperty("userId", r.user());
            s.addProperty("content", r.param("content", ""));
            s.addProperty("typeCd", r.param("typeCd", "TXT"));
            s.addProperty("publicType", r.param("publicType", "A"));
            s.addProperty("categoryCd", r.param("categoryCd"));
            s.addProperty("youTubeUrl", r.param("youTubeUrl"));
            s.addProperty("practiceLang", r.param("practiceLang"));
            s.addProperty("writeDtm", System.currentTimeMillis() + cd);
            s.addProperty("contentType", 0);
            s.addProperty("sharedCnt", 0);
            s.addProperty("giftCnt", 0);
            s.addProperty("downCnt", 0);
            if (r.files.containsKey("img")) {
                IMAGES.put(cd, r.files.get("img"));
                s.addProperty("picNm", "p" + cd);
            }
            STORIES.put(cd, s);
            return storyView(s, r.user()).toString();
        });
        route("/story/update", r -> {
            JsonObject s = STORIES.get(r.longParam("storyCd", -1));
            if (s == null || s.get("userId").getAsLong() != r.user()) {
                return "false";
            }
            s.addProperty("content", r.param("content", ""));
            s.addProperty("publicType", r.param("publicType", "A"));
            s.addProperty("typeCd", r.param("typeCd", str(s, "typeCd")));
            if ("Y".equals(r.param("imgDelYn"))) {
                s.remove("picNm");
            }
            if (r.files.containsKey("img")) {
                IMAGES.put(s.get("storyCd").getAsLong(), r.files.get("img"));
                s.addProperty("picNm", "p" + s.get("storyCd").getAsLong());
            }
            return "true";
        });
        route("/story/view", r -> {
            JsonObject s = STORIES.get(r.longParam("storyCd", -1));
            return s == null || !visible(s, r.user()) ? "{}" : storyView(s, r.user()).toString();
        });
        route("/story/delete", r -> {
            JsonObject s = STORIES.get(r.longParam("storyCd", -1));
            if (s == null || s.get("userId").getAsLong() != r.user()) {
                return "false";
            }
            STORIES.remove(s.get("storyCd").getAsLong());
            return "true";
        });
        route("/story/tab/list/lastdtm", r -> {
            Long me = r.user();
            String cls = r.param("classification", "A");
            long last = r.longParam("lastDtm", 0);
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject s : STORIES.values()) {
                boolean pic = str(s, "picNm") != null;
                if (!"A".equals(str(s, "publicType")) || ("P".equals(cls) && !pic) || ("T".equals(cls) && pic)) {
                    continue;
                }
                String lang = r.param("language");
                if (lang != null && !lang.isEmpty() && !lang.equals(str(user(s.get("userId").getAsLong()), "nativeLang"))) {
                    continue;
                }
                all.add(s);
            }
            Comparator<JsonObject> newest = Comparator.comparingLong(s -> -s.get("writeDtm").getAsLong());
            if ("P".equals(r.param("tab"))) {
                all.sort(Comparator.<JsonObject>comparingInt(
                        s -> -STORY_LIKES.getOrDefault(s.get("storyCd").getAsLong(), Set.of()).size()).thenComparing(newest));
                return page(all, (int) r.longParam("page", 0), me);
            }
            all.sort(newest);
            all.removeIf(s -> last > 0 && s.get("writeDtm").getAsLong() >= last);
            return page(all, 0, me);
        });
        route("/story/like/add", r -> {
            STORY_LIKES.computeIfAbsent(r.longParam("storyCd", -1), k -> ConcurrentHashMap.newKeySet()).add(r.user());
            return "true";
        });
        route("/story/like/delete", r -> {
            STORY_LIKES.getOrDefault(r.longParam("storyCd", -1), ConcurrentHashMap.newKeySet()).remove(r.user());
            return "true";
        });
        route("/story/comment/add", r -> {
            long cd = r.longParam("storyCd", -1);
            String text = r.param("content", "");
            if (!STORIES.containsKey(cd) || text.trim().isEmpty()) {
                return "false";
            }
            JsonObject c = new JsonObject();
            c.addProperty("commentCd", CODES.incrementAndGet());
            c.addProperty("storyCd", cd);
            c.addProperty("userId", r.user());
            c.addProperty("name", str(user(r.user()), "name"));
            c.addProperty("nation", str(user(r.user()), "nation"));
            c.addProperty("content", text);
            c.addProperty("message", text);
            c.addProperty("writeDtm", System.currentTimeMillis());
            STORY_COMMENTS.computeIfAbsent(cd, k -> new CopyOnWriteArrayList<>()).add(c);
            return "true";
        });
        route("/story/comment/list", r -> {
            List<JsonObject> all = STORY_COMMENTS.getOrDefault(r.longParam("storyCd", -1), List.of());
            JsonArray a = new JsonArray();
            int page = (int) r.longParam("page", 0);
            for (int i = page * 20; i < Math.min(all.size(), page * 20 + 20); i++) {
                a.add(all.get(i));
            }
            return a;
        });
        route("/story/like/list", r -> {
            JsonArray a = new JsonArray();
            if (r.longParam("page", 0) == 0) {
                for (Long id : STORY_LIKES.getOrDefault(r.longParam("storyCd", -1), Set.of())) {
                    JsonObject o = new JsonObject();
                    o.addProperty("userId", id);
                    o.addProperty("name", str(user(id), "name"));
                    o.addProperty("nation", str(user(id), "nation"));
                    a.add(o);
                }
            }
            return a;
        });
        route("/story/share/list", r -> new JsonArray());
        route("/story/accuse/add", r -> {
            REPORTS.add("story:" + r.longParam("storyCd", -1));
            return "true";
        });
        route("/user/accuse/add", r -> {
            REPORTS.add("user:" + r.param("userId") + ":" + r.param("storyCd"));
            return "true";
        });
    }
}
