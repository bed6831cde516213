/* Stand-in server paths for exchange: penpals, the correction market, daily pick and the translation market. */
package stubserver;

import static stubserver.StubServer.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

final class ExchangeRoutes {
    private static final int PAGE = 20;
    static final AtomicLong CODES = new AtomicLong(5000);
    /** Penpal requests by idx: from, to, requestDtm. */
    static final Map<Long, JsonObject> PENPAL_REQUESTS = new ConcurrentSkipListMap<>();
    /** Each account's penpals. */
    static final Map<Long, Set<Long>> PENPALS = new ConcurrentHashMap<>();
    /** Letters by msgCd: from, to, title, msg, msgType, oriMsgCd, writeDtm, statusFlag, correctionYn. */
    static final Map<Long, JsonObject> LETTERS = new ConcurrentSkipListMap<>();
    /** Correction requests by postCd, and the corrections written on them by correctCd. */
    static final Map<Long, JsonObject> POSTS = new ConcurrentSkipListMap<>();
    static final Map<Long, JsonObject> CORRECTIONS = new ConcurrentSkipListMap<>();
    /** Daily topics by dailyPickCd, and the sentences written on them. */
    static final Map<Long, JsonObject> DAILY = new ConcurrentSkipListMap<>();
    static final Map<Long, JsonObject> DAILY_PRACTICES = new ConcurrentSkipListMap<>();
    /** Translation requests by translationReqCd, and the translations by translationCd. */
    static final Map<Long, JsonObject> TRANS_REQUESTS = new ConcurrentSkipListMap<>();
    static final Map<Long, JsonObject> TRANSLATIONS = new ConcurrentSkipListMap<>();
    /** Reports by kind ("post", "correction", "daily", "translation", "letter"): reported code to reporters. */
    static final Map<String, Set<Long>> REPORTS = new ConcurrentHashMap<>();

    private ExchangeRoutes() {
    }

    static void register() {
        penpals();
        corrections();
        dailyPick();
        translations();
        // Not an app path: the service's editors publish the daily topics here.
        route("/stub/dailypick", r -> {
            long cd = CODES.incrementAndGet();
            JsonObject d = new JsonObject();
            d.addProperty("dailyPickCd", cd);
            d.addProperty("dateOfTheme", r.longParam("dateOfTheme", 0));
            d.addProperty("theme", r.param("theme"));
            DAILY.put(cd, d);
            return String.valueOf(cd);
        });
    }

    // ---------------------------------------------------------------- people

    static long points(Long user) {
        return user == null ? 0 : Store.POINTS.getOrDefault(user, 0L);
    }

    static boolean pay(Long user, long amount) {
        synchronized (Store.POINTS) {
            if (amount > 0 && points(user) < amount) {
                return false;
            }
            Store.POINTS.put(user, points(user) - amount);
            return true;
        }
    }

    static void earn(Long user, long amount) {
        synchronized (Store.POINTS) {
            Store.POINTS.put(user, points(user) + amount);
        }
    }

    /** The account's public fields, as the rows of every list carry them. */
    static JsonObject person(Long id) {
        JsonObject o = new JsonObject();
        JsonObject a = Store.account(id);
        o.addProperty("userId", id);
        if (a != null) {
            for (String k : new String[] {"name", "nation", "nativeLang", "practiceLang", "timeZone", "introduce",
                    "tags", "gender"}) {
                if (a.has(k)) {
                    o.add(k, a.get(k));
                }
            }
            o.addProperty("birthday", a.has("birthday") ? a.get("birthday").getAsLong() : 0);
            o.addProperty("practiceLevel", a.has("practiceLevel") ? a.get("practiceLevel").getAsInt() : 1);
        }
        return o;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static long lng(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static boolean blocked(Long me, Long other) {
        return Store.BLOCKED.getOrDefault(me, Collections.emptySet()).contains(other)
                || Store.BLOCKED.getOrDefault(other, Collections.emptySet()).contains(me);
    }

    static <T> List<T> page(List<T> all, Req r) {
        int from = (int) r.longParam("page", 0) * PAGE;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    static <T> List<T> newestFirst(Map<Long, T> map, Predicate<T> keep) {
        List<T> out = new ArrayList<>();
        for (T v : map.values()) {
            if (keep.test(v)) {
                out.add(v);
            }
        }
        Collections.reverse(out);
        return out;
    }

    // ---------------------------------------------------------------- penpals

    static boolean penpals(Long a, Long b) {
        return PENPALS.getOrDefault(a, Collections.emptySet()).contains(b);
    }

    static void penpals() {
        route("/le/penpal/request/add", r -> {
            Long me = r.user();
            long to = r.longParam("userId", 0);
            if (me == null || Store.account(to) == null || to == me || penpals(me, to) || blocked(me, to)) {
                return "false";
            }
            for (JsonObject q : PENPAL_REQUESTS.values()) {
                if (lng(q, "from") == me && lng(q, "to") == to) {
                    return "false";
                }
            }
            long idx = CODES.incrementAndGet();
            JsonObject q = new JsonObject();
            q.addProperty("from", me);
            q.addProperty("to", to);
            q.addProperty("requestDtm", System.currentTimeMillis());
            PENPAL_REQUESTS.put(idx, q);
            return "true";
        });
        route("/le/penpal/request/cnt", r -> String.valueOf(requestsTo(r.user()).size()));
        StubServer.Route requests = r -> {
            List<JsonObject> out = new ArrayList<>();
            for (Map.Entry<Long, JsonObject> e : requestsTo(r.user())) {
                JsonObject p = person(lng(e.getValue(), "from"));
                p.addProperty("idx", e.getKey());
                p.addProperty("requestDtm", lng(e.getValue(), "requestDtm"));
                out.add(p);
            }
            return out;
        };
        route("/le/penpal/request/list", requests);
        route("/le/penpal/request/list/whatsnew", requests);
        route("/le/penpal/request/accept", r -> answerRequest(r, true));
        route("/le/penpal/request/refuse", r -> answerRequest(r, false));
        route("/le/penpal/list", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (Long id : PENPALS.getOrDefault(r.user(), Collections.emptySet())) {
                JsonObject p = person(id);
                p.addProperty("friendYn", "Y");
                out.add(p);
            }
            return out;
        });
        route("/le/penpal/delete", r -> {
            long other = r.longParam("userId", 0);
            boolean was = PENPALS.getOrDefault(r.user(), Collections.emptySet()).remove(other);
            PENPALS.getOrDefault(other, Collections.emptySet()).remove(r.user());
            return String.valueOf(was);
        });
        route("/fs/penpal/msg/send", r -> {
            Long me = r.user();
            long to = r.longParam("toUserId", 0);
            String msg = r.param("msg", "").trim();
            if (!penpals(me, to) || msg.isEmpty()) {
                return "false";
            }
            String type = r.param("msgType", "NM");
            long ori = r.longParam("oriMsgCd", 0);
            if ("DC".equals(type)) {
                JsonObject original = LETTERS.get(ori);
                // Only the receiver of a letter that asks for it corrects it, once.
                if (original == null || lng(original, "to") != me || !"RC".equals(str(original, "msgType"))
                        || "Y".equals(str(original, "correctionYn"))) {
                    return "false";
                }
                original.addProperty("correctionYn", "Y");
            }
            long cd = CODES.incrementAndGet();
            JsonObject l = new JsonObject();
            l.addProperty("msgCd", cd);
            l.addProperty("from", me);
            l.addProperty("to", to);
            l.addProperty("title", r.param("title", ""));
            l.addProperty("msg", msg);
            l.addProperty("msgType", type);
            if (ori > 0) {
                l.addProperty("oriMsgCd", ori);
            }
            l.addProperty("writeDtm", System.currentTimeMillis());
            l.addProperty("statusFlag", "BR");
            l.addProperty("correctionYn", "N");
            LETTERS.put(cd, l);
            return "true";
        });
        route("/fs/penpal/msg/receive/list", r -> letters(r, "to", "from"));
        route("/fs/penpal/msg/send/list", r -> letters(r, "from", "to"));
        route("/fs/penpal/msg/view", r -> {
            Long me = r.user();
            JsonObject l = LETTERS.get(r.longParam("msgCd", 0));
            if (l == null || (lng(l, "to") != me && lng(l, "from") != me)) {
                return "false";
            }
            boolean received = lng(l, "to") == me;
            if (received) {
                l.addProperty("statusFlag", "AR");
            }
            return letter(l, received ? "from" : "to");
        });
    }

    static List<Map.Entry<Long, JsonObject>> requestsTo(Long me) {
        List<Map.Entry<Long, JsonObject>> out = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> e : PENPAL_REQUESTS.entrySet()) {
            if (me != null && lng(e.getValue(), "to") == me) {
                out.add(e);
            }
        }
        return out;
    }

    static String answerRequest(Req r, boolean accept) {
        long idx = r.longParam("idx", 0);
        JsonObject q = PENPAL_REQUESTS.get(idx);
        if (q == null || r.user() == null || lng(q, "to") != r.user()) {
            return "false";
        }
        PENPAL_REQUESTS.remove(idx);
        if (accept) {
            long a = lng(q, "from");
            long b = lng(q, "to");
            PENPALS.computeIfAbsent(a, k -> ConcurrentHashMap.newKeySet()).add(b);
            PENPALS.computeIfAbsent(b, k -> ConcurrentHashMap.newKeySet()).add(a);
        }
        return "true";
    }

    static List<JsonObject> letters(Req r, String mine, String other) {
        Long me = r.user();
        List<JsonObject> all = newestFirst(LETTERS, l -> me != null && lng(l, mine) == me);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject l : page(all, r)) {
            out.add(letter(l, other));
        }
        return out;
    }

    /** A letter as a summary row: the other party's fields and the letter's. */
    static JsonObject letter(JsonObject l, String other) {
        JsonObject o = person(lng(l, other));
        for (String k : new String[] {"msgCd", "title", "msg", "msgType", "oriMsgCd", "writeDtm", "statusFlag",
                "correctionYn"}) {
            if (l.has(k)) {
                o.add(k, l.get(k));
            }
        }
        o.add("message", l.get("msg"));
        return o;
    }

    // ---------------------------------------------------------------- correction market

    static void corrections() {
        route("/le/post/registration", r -> {
            Long me = r.user();
            JsonArray sentences = r.json == null || !r.json.has("sentList") ? new JsonArray()
                    : r.json.getAsJsonArray("sentList");
            StringBuilder text = new StringBuilder();
            JsonArray practice = new JsonArray();
            for (JsonElement s : sentences) {
                String p = str(s.getAsJsonObject(), "practice");
                if (p != null && !p.trim().isEmpty()) {
                    practice.add(p.trim());
                    text.append(text.length() == 0 ? "" : " ").append(p.trim());
                }
            }
            long point = r.longParam("point", 0);
            if (me == null || text.length() < 20 || !pay(me, point)) {
                return "false";
            }
            long cd = CODES.incrementAndGet();
            JsonObject p = new JsonObject();
            p.addProperty("postCd", cd);
            p.addProperty("userId", me);
            p.addProperty("point", point);
            p.addProperty("correctionAllow", r.longParam("correctionAllow", 3));
            p.addProperty("publicType", r.param("publicType", "A"));
            p.add("sentences", practice);
            p.addProperty("writeDtm", System.currentTimeMillis());
            POSTS.put(cd, p);
            return "true";
        });
        route("/le/correction/openpost/request/list", r -> postRows(page(openPosts(r.user()), r), r.user()));
        route("/le/correction/openpost/request/postcd", r -> codes(openPosts(r.user()), "postCd"));
        route("/le/practice/mypractice/list", r -> postRows(page(myPosts(r.user()), r), r.user()));
        route("/le/practice/mypractice/allcd", r -> codes(myPosts(r.user()), "postCd"));
        route("/le/post/view", r -> {
            JsonObject p = POSTS.get(r.longParam("postCd", 0));
            if (p == null || p.has("deleted")) {
                return "false";
            }
            JsonObject d = postRow(p, r.user());
            d.addProperty("userNation", str(d, "nation"));
            d.addProperty("accuseYn", REPORTS.getOrDefault("post" + lng(p, "postCd"), Collections.emptySet())
                    .contains(r.user()) ? "Y" : "N");
            d.addProperty("blindYn", "N");
            d.addProperty("notebookYn", "N");
            return d;
        });
        route("/le/post/view/bysentence", r -> {
            JsonObject p = POSTS.get(r.longParam("postCd", 0));
            List<JsonObject> out = new ArrayList<>();
            if (p == null) {
                return out;
            }
            JsonArray sentences = p.getAsJsonArray("sentences");
            for (int i = 0; i < sentences.size(); i++) {
                JsonObject s = new JsonObject();
                s.addProperty("seqNo", i);
                s.addProperty("nativeSentence", "");
                s.addProperty("practiceSentence", sentences.get(i).getAsString());
                JsonArray list = new JsonArray();
                for (JsonObject c : correctionsOf(lng(p, "postCd"))) {
                    JsonObject bySeq = c.getAsJsonObject("bySeq");
                    if (bySeq.has(String.valueOf(i))) {
                        JsonObject one = new JsonObject();
                        one.add("correction", bySeq.get(String.valueOf(i)));
                        one.add("name", person(lng(c, "userId")).get("name"));
                        one.addProperty("blindYn", "N");
                        list.add(one);
                    }
                }
                s.add("correctList", list);
                out.add(s);
            }
            return out;
        });
        route("/le/post/view/byuser", r -> {
            JsonObject p = POSTS.get(r.longParam("postCd", 0));
            List<JsonObject> out = new ArrayList<>();
            if (p == null) {
                return out;
            }
            for (JsonObject c : correctionsOf(lng(p, "postCd"))) {
                JsonObject u = person(lng(c, "userId"));
                u.addProperty("correctCd", lng(c, "correctCd"));
                u.addProperty("bestYn", lng(p, "bestCorrectCd") == lng(c, "correctCd") ? "Y" : "N");
                u.addProperty("blindYn", "N");
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonElement> e : c.getAsJsonObject("bySeq").entrySet()) {
                    list.add(e.getValue());
                }
                u.add("correctionList", list);
                u.addProperty("writeDtm", lng(c, "writeDtm"));
                goodBad(u, "correction" + lng(c, "correctCd"), r.user());
                out.add(u);
            }
            return out;
        });
        route("/le/correction/registration", r -> {
            Long me = r.user();
            JsonObject p = POSTS.get(r.longParam("postCd", 0));
            if (me == null || p == null || p.has("deleted") || lng(p, "userId") == me) {
                return "false";
            }
            List<JsonObject> done = correctionsOf(lng(p, "postCd"));
            for (JsonObject c : done) {
                if (lng(c, "userId") == me) {
                    return "false";
                }
            }
            if (done.size() >= lng(p, "correctionAllow")) {
                return "false";
            }
            JsonObject bySeq = new JsonObject();
            JsonArray list = r.json == null ? null : r.json.getAsJsonArray("correctSentList");
            for (JsonElement e : list == null ? new JsonArray() : list) {
                String c = str(e.getAsJsonObject(), "correction");
                if (c != null && !c.trim().isEmpty()) {
                    bySeq.addProperty(String.valueOf(lng(e.getAsJsonObject(), "seqNo")), c.trim());
                }
            }
            if (bySeq.size() == 0) {
                return "false";
            }
            long cd = CODES.incrementAndGet();
            JsonObject c = new JsonObject();
            c.addProperty("correctCd", cd);
            c.addProperty("postCd", lng(p, "postCd"));
            c.addProperty("userId", me);
            c.add("bySeq", bySeq);
            c.addProperty("writeDtm", System.currentTimeMillis());
            CORRECTIONS.put(cd, c);
            return "true";
        });
        route("/le/post/view/bestcorrect", r -> {
            JsonObject c = CORRECTIONS.get(r.longParam("correctCd", 0));
            JsonObject p = c == null ? null : POSTS.get(lng(c, "postCd"));
            if (p == null || lng(p, "userId") != r.user() || p.has("bestCorrectCd")) {
                return "false";
            }
            p.addProperty("bestCorrectCd", lng(c, "correctCd"));
            earn(lng(c, "userId"), lng(p, "point"));
            return "true";
        });
        route("/le/correction/goodbad/add", r -> vote("correction", r.longParam("correctCd", 0),
                CORRECTIONS.get(r.longParam("correctCd", 0)), r, true));
        route("/le/correction/goodbad/delete", r -> vote("correction", r.longParam("correctCd", 0),
                CORRECTIONS.get(r.longParam("correctCd", 0)), r, false));
        route("/le/correction/accuse/add", r -> report("correction", r.longParam("correctCd", 0),
                CORRECTIONS.get(r.longParam("correctCd", 0)), r.user()));
        route("/le/post/accuse/add", r -> report("post", r.longParam("postCd", 0),
                POSTS.get(r.longParam("postCd", 0)), r.user()));
        route("/le/post/delete", r -> {
            JsonObject p = POSTS.get(r.longParam("postCd", 0));
            if (p == null || p.has("deleted") || lng(p, "userId") != r.user()) {
                return "false";
            }
            p.addProperty("deleted", true);
            return "true";
        });
        // A correction written on a story (StoryRoutes keeps them) comes in as a post of the story's text by its
        // writer, with the correction on it.
        route("/le/post/registration/with/correction", r -> {
            Long me = r.user();
            JsonObject story = StoryRoutes.STORIES.get(r.longParam("reqCd", 0));
            long writer = story == null ? 0 : lng(story, "userId");
            JsonArray fixes = r.json == null || !r.json.has("correctSentList") ? new JsonArray()
                    : r.json.getAsJsonArray("correctSentList");
            if (me == null || Store.account(writer) == null || writer == me || fixes.size() == 0) {
                return "false";
            }
            long cd = CODES.incrementAndGet();
            JsonObject p = new JsonObject();
            p.addProperty("postCd", cd);
            p.addProperty("userId", writer);
            p.addProperty("point", 0);
            p.addProperty("correctionAllow", 3);
            p.addProperty("storyCd", lng(story, "storyCd"));
            JsonArray practice = new JsonArray();
            practice.add(str(story, "content"));
            p.add("sentences", practice);
            p.addProperty("writeDtm", System.currentTimeMillis());
            POSTS.put(cd, p);
            JsonObject c = new JsonObject();
            c.addProperty("correctCd", CODES.incrementAndGet());
            c.addProperty("postCd", cd);
            c.addProperty("userId", me);
            JsonObject bySeq = new JsonObject();
            bySeq.add("0", fixes.get(0).getAsJsonObject().get("correction"));
            c.add("bySeq", bySeq);
            c.addProperty("writeDtm", System.currentTimeMillis());
            CORRECTIONS.put(lng(c, "correctCd"), c);
            return "true";
        });
    }

    /** Others' posts, not deleted, not blocked, no best correction chosen yet. */
    static List<JsonObject> openPosts(Long me) {
        return newestFirst(POSTS, p -> !p.has("deleted") && !p.has("bestCorrectCd") && lng(p, "userId") != me
                && !blocked(me, lng(p, "userId")));
    }

    static List<JsonObject> myPosts(Long me) {
        return newestFirst(POSTS, p -> !p.has("deleted") && me != null && lng(p, "userId") == me);
    }

    static List<Long> codes(List<JsonObject> rows, String key) {
        List<Long> out = new ArrayList<>();
        for (JsonObject o : rows) {
            out.add(lng(o, key));
        }
        return out;
    }

    static List<JsonObject> correctionsOf(long postCd) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject c : CORRECTIONS.values()) {
            if (lng(c, "postCd") == postCd) {
                out.add(c);
            }
        }
        return out;
    }

    static List<JsonObject> postRows(List<JsonObject> posts, Long me) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : posts) {
            out.add(postRow(p, me));
        }
        return out;
    }

    static JsonObject postRow(JsonObject p, Long me) {
        JsonObject o = person(lng(p, "userId"));
        JsonArray sentences = p.getAsJsonArray("sentences");
        StringBuilder text = new StringBuilder();
        for (JsonElement s : sentences) {
            text.append(text.length() == 0 ? "" : "\n").append(s.getAsString());
        }
        List<JsonObject> done = correctionsOf(lng(p, "postCd"));
        boolean mine = false;
        for (JsonObject c : done) {
            mine |= me != null && lng(c, "userId") == me;
        }
        o.addProperty("postCd", lng(p, "postCd"));
        o.addProperty("practiceContent", text.toString());
        o.addProperty("nativeContent", "");
        o.addProperty("firstPracticeSentence", sentences.size() > 0 ? sentences.get(0).getAsString() : "");
        o.addProperty("firstNativeSentence", "");
        o.addProperty("point", lng(p, "point"));
        o.addProperty("correctPoint", lng(p, "point"));
        o.addProperty("writeDtm", lng(p, "writeDtm"));
        o.addProperty("bestYn", p.has("bestCorrectCd") ? "Y" : "N");
        o.addProperty("correctYn", mine ? "Y" : "N");
        o.addProperty("correctCnt", done.size());
        o.addProperty("correctionAllow", lng(p, "correctionAllow"));
        o.addProperty("reqFlag", "O");
        return o;
    }

    static final Map<String, Set<Long>> GOOD = new ConcurrentHashMap<>();
    static final Map<String, Set<Long>> BAD = new ConcurrentHashMap<>();

    static void goodBad(JsonObject row, String key, Long me) {
        Set<Long> good = GOOD.getOrDefault(key, Collections.emptySet());
        Set<Long> bad = BAD.getOrDefault(key, Collections.emptySet());
        row.addProperty("goodCnt", good.size());
        row.addProperty("badCnt", bad.size());
        row.addProperty("goodYn", good.contains(me) ? "Y" : "N");
        row.addProperty("badYn", bad.contains(me) ? "Y" : "N");
    }

    /** Like or bad on another's item, once each; delete takes one's own mark back. */
    static String vote(String kind, long cd, JsonObject item, Req r, boolean add) {
        Long me = r.user();
        if (item == null || me == null || lng(item, "userId") == me) {
            return "false";
        }
        Map<String, Set<Long>> marks = "B".equals(r.param("gbFlag")) ? BAD : GOOD;
        Set<Long> set = marks.computeIfAbsent(kind + cd, k -> ConcurrentHashMap.newKeySet());
        return String.valueOf(add ? set.add(me) : set.remove(me));
    }

    /** A report on another's item, once per reporter. */
    static String report(String kind, long cd, JsonObject item, Long me) {
        if (item == null || me == null || lng(item, "userId") == me) {
            return "false";
        }
        return String.valueOf(REPORTS.computeIfAbsent(kind + cd, k -> ConcurrentHashMap.newKeySet()).add(me));
    }

    // ---------------------------------------------------------------- daily pick

    static void dailyPick() {
        route("/le/dailypick/today", r -> {
            JsonObject today = null;
            for (JsonObject d : DAILY.values()) {
                today = d;
            }
            // No topic published yet: an empty topic.
            return today == null ? new JsonObject() : daily(today, r);
        });
        route("/le/dailypick/view", r -> {
            JsonObject d = DAILY.get(r.longParam("dailyPickCd", 0));
            return d == null ? new JsonObject() : daily(d, r);
        });
        route("/le/dailypick/cd", r -> new ArrayList<>(DAILY.keySet()));
        route("/le/dailypick/practice/list/count", r -> String.valueOf(sentences(r).size()));
        route("/le/dailypick/practice/list", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject s : page(sentences(r), r)) {
                JsonObject o = person(lng(s, "userId"));
                for (Map.Entry<String, JsonElement> e : s.entrySet()) {
                    o.add(e.getKey(), e.getValue());
                }
                o.addProperty("blindYn", "N");
                o.addProperty("bestYn", "N");
                goodBad(o, "daily" + lng(s, "dailyPickPracticeCd"), r.user());
                out.add(o);
            }
            return out;
        });
        route("/le/dailypick/practice/registration", r -> {
            Long me = r.user();
            long day = r.longParam("dailyPickCd", 0);
            String content = r.param("content", "").trim();
            if (me == null || !DAILY.containsKey(day) || content.isEmpty()) {
                return "false";
            }
            long cd = CODES.incrementAndGet();
            JsonObject s = new JsonObject();
            s.addProperty("dailyPickPracticeCd", cd);
            s.addProperty("dailyPickCd", day);
            s.addProperty("userId", me);
            s.addProperty("practiceLang", r.param("practiceLang"));
            s.addProperty("content", content);
            s.addProperty("writeDtm", System.currentTimeMillis());
            DAILY_PRACTICES.put(cd, s);
            return "true";
        });
        route("/le/dailypick/practice/delete", r -> {
            JsonObject s = DAILY_PRACTICES.get(r.longParam("dailyPickPracticeCd", 0));
            if (s == null || lng(s, "userId") != r.user()) {
                return "false";
            }
            DAILY_PRACTICES.remove(lng(s, "dailyPickPracticeCd"));
            return "true";
        });
        route("/le/dailypick/practice/goodbad/add", r -> vote("daily", r.longParam("dailyPickPracticeCd", 0),
                DAILY_PRACTICES.get(r.longParam("dailyPickPracticeCd", 0)), r, true));
        route("/le/dailypick/practice/goodbad/delete", r -> vote("daily", r.longParam("dailyPickPracticeCd", 0),
                DAILY_PRACTICES.get(r.longParam("dailyPickPracticeCd", 0)), r, false));
        route("/le/dailypick/practice/accuse/add", r -> report("daily", r.longParam("dailyPickPracticeCd", 0),
                DAILY_PRACTICES.get(r.longParam("dailyPickPracticeCd", 0)), r.user()));
    }

    static JsonObject daily(JsonObject d, Req r) {
        JsonObject o = d.deepCopy();
        long cd = lng(d, "dailyPickCd");
        Set<String> langs = new java.util.HashSet<>();
        int count = 0;
        boolean mine = false;
        for (JsonObject s : DAILY_PRACTICES.values()) {
            if (lng(s, "dailyPickCd") == cd) {
                count++;
                langs.add(str(s, "practiceLang"));
                mine |= r.user() != null && lng(s, "userId") == r.user();
            }
        }
        o.addProperty("practiceCnt", count);
        o.addProperty("languageCnt", langs.size());
        o.addProperty("practiceYn", mine ? "Y" : "N");
        return o;
    }

    /** The sentences of a day in one language, newest first. */
    static List<JsonObject> sentences(Req r) {
        long day = r.longParam("dailyPickCd", 0);
        String lang = r.param("practiceLang");
        return newestFirst(DAILY_PRACTICES, s -> lng(s, "dailyPickCd") == day
                && (lang == null || lang.equalsIgnoreCase(str(s, "practiceLang"))) && !blocked(r.user(), lng(s, "userId")));
    }

    // ---------------------------------------------------------------- translation market

    static void translations() {
        route("/le/translation/request/registration", r -> {
            Long me = r.user();
            String type = r.param("reqContentType", "T");
            String content = r.param("reqContent", "").trim();
            long point = r.longParam("point", 0);
            if (me == null || (content.isEmpty() && r.param("picNm") == null) || !pay(me, point)) {
                return "false";
            }
            long cd = CODES.incrementAndGet();
            JsonObject q = new JsonObject();
            q.addProperty("translationReqCd", cd);
            q.addProperty("userId", me);
            q.addProperty("nativeLang", r.param("nativeLang"));
            q.addProperty("practiceLang", r.param("practiceLang"));
            q.addProperty("point", point);
            q.addProperty("reqContentType", type);
            q.addProperty("reqContent", content);
            q.addProperty("picNm", r.param("picNm"));
            q.addProperty("writeDtm", System.currentTimeMillis());
            TRANS_REQUESTS.put(cd, q);
            return String.valueOf(cd);
        });
        route("/le/translation/request/list", r -> {
            Long me = r.user();
            String lang = r.param("practiceLang");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject q : page(newestFirst(TRANS_REQUESTS, q -> !q.has("deleted") && lng(q, "userId") != me
                    && !blocked(me, lng(q, "userId")) && (lang == null || lang.equals(str(q, "practiceLang"))
                    || lang.equals(str(q, "nativeLang")))), r)) {
                out.add(requestRow(q, me));
            }
            return out;
        });
        route("/le/translation/request/view", r -> {
            JsonObject q = TRANS_REQUESTS.get(r.longParam("translationReqCd", 0));
            return q == null || q.has("deleted") ? "false" : requestRow(q, r.user());
        });
        route("/le/translation/request/trans/registration", r -> {
            Long me = r.user();
            JsonObject q = TRANS_REQUESTS.get(r.longParam("translationReqCd", 0));
            String content = r.param("content", "").trim();
            if (me == null || q == null || q.has("deleted") || lng(q, "userId") == me || content.isEmpty()
                    || "Y".equals(str(requestRow(q, me), "translationYn"))) {
                return "false";
            }
            long cd = CODES.incrementAndGet();
            JsonObject t = new JsonObject();
            t.addProperty("translationCd", cd);
            t.addProperty("translationReqCd", lng(q, "translationReqCd"));
            t.addProperty("userId", me);
            t.addProperty("practiceLang", str(q, "practiceLang"));
            t.addProperty("content", content);
            t.addProperty("writeDtm", System.currentTimeMillis());
            TRANSLATIONS.put(cd, t);
            return "true";
        });
        route("/le/translation/request/trans/list", r -> {
            JsonObject q = TRANS_REQUESTS.get(r.longParam("translationReqCd", 0));
            List<JsonObject> out = new ArrayList<>();
            if (q == null) {
                return out;
            }
            for (JsonObject t : page(translationsOf(lng(q, "translationReqCd")), r)) {
                JsonObject o = person(lng(t, "userId"));
                for (Map.Entry<String, JsonElement> e : t.entrySet()) {
                    o.add(e.getKey(), e.getValue());
                }
                o.addProperty("bestYn", lng(q, "bestTranslationCd") == lng(t, "translationCd") ? "Y" : "N");
                o.addProperty("blindYn", "N");
                goodBad(o, "translation" + lng(t, "translationCd"), r.user());
                out.add(o);
            }
            return out;
        });
        route("/le/translation/request/trans/best", r -> {
            JsonObject q = TRANS_REQUESTS.get(r.longParam("translationReqCd", 0));
            JsonObject t = TRANSLATIONS.get(r.longParam("translationCd", 0));
            if (q == null || t == null || lng(q, "userId") != r.user() || q.has("bestTranslationCd")
                    || lng(t, "translationReqCd") != lng(q, "translationReqCd")) {
                return "false";
            }
            q.addProperty("bestTranslationCd", lng(t, "translationCd"));
            earn(lng(t, "userId"), lng(q, "point"));
            return "true";
        });
        route("/le/translation/request/delete", r -> {
            JsonObject q = TRANS_REQUESTS.get(r.longParam("translationReqCd", 0));
            if (q == null || q.has("deleted") || lng(q, "userId") != r.user()) {
                return "false";
            }
            q.addProperty("deleted", true);
            return "true";
        });
        route("/le/translation/request/trans/goodbad/add", r -> vote("translation", r.longParam("translationCd", 0),
                TRANSLATIONS.get(r.longParam("translationCd", 0)), r, true));
        route("/le/translation/request/trans/goodbad/delete", r -> vote("translation",
                r.longParam("translationCd", 0), TRANSLATIONS.get(r.longParam("translationCd", 0)), r, false));
        route("/le/translation/request/trans/accuse/add", r -> report("translation", r.longParam("translationCd", 0),
                TRANSLATIONS.get(r.longParam("translationCd", 0)), r.user()));
        route("/le/translation/mylist", r -> {
            Long me = r.user();
            String option = r.param("searchOption", "");
            List<JsonObject> all = new ArrayList<>();
            if (!"T".equals(option)) {
                for (JsonObject q : TRANS_REQUESTS.values()) {
                    if (!q.has("deleted") && lng(q, "userId") == me) {
                        all.add(myRequestRow(q, me));
                    }
                }
            }
            if (!"R".equals(option)) {
                for (JsonObject t : TRANSLATIONS.values()) {
                    JsonObject q = TRANS_REQUESTS.get(lng(t, "translationReqCd"));
                    if (lng(t, "userId") == me && q != null && !q.has("deleted")) {
                        JsonObject o = requestRow(q, me);
                        o.addProperty("reqType", "T");
                        o.add("content", t.get("content"));
                        o.add("translationCd", t.get("translationCd"));
                        o.add("writeDtm", t.get("writeDtm"));
                        o.addProperty("bestYn", lng(q, "bestTranslationCd") == lng(t, "translationCd") ? "Y" : "N");
                        all.add(o);
                    }
                }
            }
            all.sort((a, b) -> Long.compare(lng(b, "writeDtm"), lng(a, "writeDtm")));
            return page(all, r);
        });
        route("/mypage/today/translationreq/accuse", r -> {
            JsonObject q = TRANS_REQUESTS.get(r.longParam("translationReqCd", 0));
            return report("request", r.longParam("translationReqCd", 0), q, r.user());
        });
    }

    static List<JsonObject> translationsOf(long reqCd) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : TRANSLATIONS.values()) {
            if (lng(t, "translationReqCd") == reqCd) {
                out.add(t);
            }
        }
        return out;
    }

    /** A request as its writer's lists show it: with its text, the translations' count and whether one is best. */
    static JsonObject myRequestRow(JsonObject q, Long viewer) {
        JsonObject o = requestRow(q, viewer);
        o.addProperty("reqType", "R");
        o.add("content", q.get("reqContent"));
        o.addProperty("commentCnt", translationsOf(lng(q, "translationReqCd")).size());
        o.addProperty("bestYn", q.has("bestTranslationCd") ? "Y" : "N");
        return o;
    }

    /** A request as a row; translationYn tells whether the viewer has translated it. */
    static JsonObject requestRow(JsonObject q, Long me) {
        JsonObject o = person(lng(q, "userId"));
        for (Map.Entry<String, JsonElement> e : q.entrySet()) {
            if (!e.getKey().equals("deleted")) {
                o.add(e.getKey(), e.getValue());
            }
        }
        List<JsonObject> done = translationsOf(lng(q, "translationReqCd"));
        boolean mine = false;
        for (JsonObject t : done) {
            mine |= me != null && lng(t, "userId") == me;
        }
        o.addProperty("translationCnt", done.size());
        o.addProperty("translationYn", mine ? "Y" : "N");
        return o;
    }
}
