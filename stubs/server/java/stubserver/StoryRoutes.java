/* Stand-in server paths for stories, guestbooks, agora debates and friends. */
package stubserver;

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
    /** Guestbook entries as posted: kind "guestbook", code, userId (writer), hostUserId, text. */
    static final List<JsonObject> GUESTBOOK = new CopyOnWriteArrayList<>();
    static final Map<Long, Set<Long>> STORY_LIKES = new ConcurrentHashMap<>();
    static final Map<Long, List<JsonObject>> STORY_COMMENTS = new ConcurrentHashMap<>();
    /** Reports: "story:12", "user:1001", "guestbook:7", ... */
    static final List<String> REPORTS = new CopyOnWriteArrayList<>();
    static final Map<Long, byte[]> IMAGES = new ConcurrentHashMap<>();
    static final int PAGE = 10;
    /** Friends both ways and requests by the asked user (the Store's, which the Today page reads); follows by the follower. */
    static final Map<Long, Set<Long>> FRIENDS = Store.FRIENDS;
    static final Map<Long, Set<Long>> FRIEND_REQUESTS = Store.FRIEND_REQUESTS;
    static final Map<Long, Set<Long>> FOLLOWS = new ConcurrentHashMap<>();

    private StoryRoutes() {
    }

    static void register() {
        common();
        stories();
        hashtags();
        guestbooks();
        friends();
        agora();
    }

    /** Language detection. */
    private static void common() {
        route("/translate/detect/language", r -> {
            String text = r.param("content", r.param("q", ""));
            // Only Hangul syllables (U+AC00 to U+D7A3) are looked for here: text holding any one
            // gives "ko", and all other text, whatever its language and even when empty, gives
            // "en", unlike a real detector, which names the language it finds.
            return text.chars().anyMatch(ch -> ch >= 0xAC00 && ch <= 0xD7A3) ? "ko" : "en";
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
            return comment(r, STORY_COMMENTS, "storyCd", cd, STORIES.containsKey(cd));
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
        // A story's picture /story/{userId}/{storyCd}/{picNm}[_thumb], as it was posted; other paths under /story/ are missed.
        StubServer.prefix("/story/", r -> {
            if (!r.tail.matches("\\d+/\\d+/[^/]+")) {
                StubServer.MISSED.add(r.path);
                return null;
            }
            String[] p = r.tail.replaceFirst("_thumb$", "").split("/");
            JsonObject s = STORIES.get(Long.parseLong(p[1]));
            return s == null || !p[0].equals(str(s, "userId")) || !p[2].equals(str(s, "picNm")) ? null : IMAGES.get(Long.parseLong(p[1]));
        });
        // A GIF story's picture /gif/storygif/{userId}/{storyCd}/{picNm}[_thumb]: a small GIF drawn here.
        StubServer.prefix("/gif/storygif/", r -> {
            String[] p = r.tail.replaceFirst("_thumb$", "").split("/");
            JsonObject s = p.length == 3 && p[1].matches("\\d+") ? STORIES.get(Long.parseLong(p[1])) : null;
            if (s == null || !"GAN".equals(str(s, "typeCd")) || !p[0].equals(str(s, "userId")) || !p[2].equals(str(s, "picNm"))) {
                return null;
            }
            // Every path that passes the checks gets the same newly drawn 8 by 8 picture, all
            // black because a new BufferedImage starts zeroed; any picture posted with the story
            // is not used, where a real server would give back that story's own picture.
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "gif", out);
            return out.toByteArray();
        });
    }

    /** Public stories whose text holds the hashtag (any case; no tag: all), newest first. */
    static List<JsonObject> tagged(String tag) {
        String t = tag == null ? "" : tag.replace("＃", "").replace("#", "").trim().toLowerCase();
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject s : STORIES.values()) {
            String text = String.valueOf(str(s, "content")).toLowerCase();
            if ("A".equals(str(s, "publicType")) && (t.isEmpty()
                    || java.util.regex.Pattern.compile("[#＃]" + java.util.regex.Pattern.quote(t) + "(?!\\w)").matcher(text).find())) {
                all.add(s);
            }
        }
        all.sort(Comparator.comparingLong(s -> -s.get("writeDtm").getAsLong()));
        return all;
    }

    static int likes(JsonObject s) {
        return STORY_LIKES.getOrDefault(s.get("storyCd").getAsLong(), Set.of()).size();
    }

    private static void hashtags() {
        route("/story/hashtag/grid/lastdtm", r -> {
            long last = r.longParam("lastDtm", 0);
            List<JsonObject> all = tagged(r.param("hashtag"));
            all.removeIf(s -> last > 0 && s.get("writeDtm").getAsLong() >= last);
            return page(all, 0, r.user());
        });
        // The most liked of the tag's stories that someone liked.
        route("/story/hashtag/popular", r -> {
            List<JsonObject> all = tagged(r.param("hashtag"));
            all.removeIf(s -> likes(s) == 0);
            all.sort(Comparator.comparingInt(s -> -likes(s)));
            return page(all, 0, r.user());
        });
        route("/story/hashtag/grid/cnt", r -> String.valueOf(tagged(r.param("hashtag")).size()));
        // Search with options: hashtag, the writer's nation and language; the popular tab orders by
        // likes among the stories of the last day, week or month.
        route("/story/search/grid", r -> {
            List<JsonObject> all = tagged(r.param("hashtag"));
            String nation = r.param("nation");
            String lang = r.param("language");
            all.removeIf(s -> nation != null && !nation.equalsIgnoreCase(str(user(s.get("userId").getAsLong()), "nation"))
                    || lang != null && !lang.equals(str(user(s.get("userId").getAsLong()), "nativeLang")));
            if ("P".equals(r.param("tab"))) {
                long day = 24L * 3600 * 1000;
                long span = Map.of("D", day, "W", 7 * day, "M", 31 * day).getOrDefault(r.param("popularity", "A"), Long.MAX_VALUE);
                long now = System.currentTimeMillis();
                all.removeIf(s -> now - Math.min(now, s.get("writeDtm").getAsLong()) > span);
                all.sort(Comparator.comparingInt(s -> -likes(s)));
                return page(all, (int) r.longParam("page", 0), r.user());
            }
            long last = r.longParam("lastDtm", 0);
            all.removeIf(s -> last > 0 && s.get("writeDtm").getAsLong() >= last);
            return page(all, 0, r.user());
        });
    }

    /** Answers a path another area serves with that answer, amended. */
    static void wrap(String path, java.util.function.BiFunction<Req, Object, Object> amend) {
        StubServer.Route old = StubServer.ROUTES.get(path);
        route(path, r -> amend.apply(r, old.handle(r)));
    }

    static List<Long> followers(long user) {
        List<Long> ids = new ArrayList<>();
        FOLLOWS.forEach((who, whom) -> {
            if (whom.contains(user)) {
                ids.add(who);
            }
        });
        return ids;
    }

    /** People with the time each was last seen, which the user page's lists page by. */
    static JsonArray seen(JsonArray people) {
        people.forEach(p -> {
            JsonObject u = user(p.getAsJsonObject().get("userId").getAsLong());
            p.getAsJsonObject().addProperty("loginDtmLong", u.has("loginDtmLong") ? u.get("loginDtmLong").getAsLong() : 0);
        });
        return people;
    }

    /** The other areas' page of a user's items with this area's items of that user, newest first. */
    /** Guestbook likes and comments by entry; the entries are kept with the other areas' content (kind guestbook). */
    static final Map<Long, Set<Long>> GB_LIKES = new ConcurrentHashMap<>();
    static final Map<Long, List<JsonObject>> GB_COMMENTS = new ConcurrentHashMap<>();

    static JsonObject entry(long code) {
        return GUESTBOOK.stream().filter(c -> "guestbook".equals(str(c, "kind")) && c.get("code").getAsLong() == code)
                .findFirst().orElse(null);
    }

    /** An entry as the viewer sees it: its type, picture, likes and comments as posted. */
    static JsonObject entryView(JsonObject item, Long viewer) {
        long code = item.get("guestBookCd").getAsLong();
        JsonObject c = entry(code);
        if (c != null) {
            for (String k : new String[] {"typeCd", "picNm", "youTubeUrl"}) {
                if (c.has(k)) {
                    item.add(k, c.get(k));
                }
            }
        }
        Set<Long> likes = GB_LIKES.getOrDefault(code, Set.of());
        item.addProperty("likeCnt", likes.size());
        item.addProperty("likeYn", viewer != null && likes.contains(viewer) ? "Y" : "N");
        item.addProperty("commentCnt", GB_COMMENTS.getOrDefault(code, List.of()).size());
        return item;
    }

    private static void guestbooks() {
        // A user's page says whether others may write in the guestbook: the user's story setting.
        wrap("/meetpeople/people", (r, answer) -> {
            if (String.valueOf(answer).isEmpty()) {
                return answer;
            }
            JsonObject o = com.google.gson.JsonParser.parseString(answer.toString()).getAsJsonObject();
            long other = r.longParam("userId", 0);
            JsonObject settings = MeRoutes.SETTINGS.computeIfAbsent(other, MeRoutes::defaults);
            o.addProperty("myStory", str(settings, "myStory"));
            o.addProperty("relationOpenYn", str(settings, "relationOpen"));
            o.addProperty("followYn", set(FOLLOWS, r.user()).contains(other) ? "Y" : "N");
            o.addProperty("followCnt", followers(other).size());
            o.addProperty("followingCnt", set(FOLLOWS, other).size());
            o.addProperty("penpalCnt", set(ExchangeRoutes.PENPALS, other).size());
            o.addProperty("blockYn", set(Store.BLOCKED, r.user()).contains(other) ? "Y" : "N");
            return o.toString();
        });
        // The lists a user's page opens: friends, following, followers, penpals.
        route("/app/userpage/friend/list", r -> seen(people(set(FRIENDS, r.longParam("userId", 0)), r.user(), r)));
        StubServer.Route following = r -> seen(people(set(FOLLOWS, r.longParam("userId", 0)), r.user(), r));
        route("/app/userpage/following/list", following);
        // The Today page's friends card: the ones I follow.
        route("/meetpeople/userpage/following/list", following);
        route("/app/userpage/follower/list", r -> seen(people(followers(r.longParam("userId", 0)), r.user(), r)));
        route("/app/userpage/penpal/list", r -> seen(people(set(ExchangeRoutes.PENPALS, r.longParam("userId", 0)), r.user(), r)));
        // The gifts a user received, one row per gift kind with its count.
        route("/meetpeople/people/gift/cnt", r -> {
            long to = r.longParam("userId", 0);
            Map<String, Long> counts = new java.util.TreeMap<>();
            MeRoutes.GIFTS.stream().filter(g -> g.get("to").getAsLong() == to)
                    .forEach(g -> counts.merge(g.get("giftCd").getAsString(), 1L, Long::sum));
            JsonArray a = new JsonArray();
            counts.forEach((gift, n) -> {
                JsonObject o = new JsonObject();
                o.addProperty("giftCd", gift);
                o.addProperty("giftCnt", n);
                a.add(o);
            });
            return a;
        });
        // A user's guestbook, newest first, a page at a time.
        route("/mypage/guestbook/list/lastdtm", r -> {
            long host = r.longParam("hostUserId", 0);
            long last = r.longParam("page", 0) > 0 ? r.longParam("lastDtm", 0) : 0;
            JsonArray a = new JsonArray();
            GUESTBOOK.stream().filter(c -> MeRoutes.id(c, "hostUserId") == host
                    && (last == 0 || c.get("writeDtm").getAsLong() < last))
                    .sorted(Comparator.comparingLong(c -> -c.get("writeDtm").getAsLong())).limit(MeRoutes.FEED_PAGE)
                    .forEach(c -> a.add(entryView(guestbookItem(c), r.user())));
            return a;
        });
        route("/mypage/guestbook/registration", r -> {
            long host = r.longParam("userId", -1);
            String text = r.param("content", "").trim();
            if (Store.account(host) == null || text.isEmpty() && !r.files.containsKey("img")) {
                return "false";
            }
            JsonObject c = new JsonObject();
            long code = Store.IDS.incrementAndGet();
            c.addProperty("kind", "guestbook");
            c.addProperty("code", code);
            c.addProperty("userId", r.user());
            c.addProperty("hostUserId", host);
            c.addProperty("text", text);
            c.addProperty("typeCd", r.param("typeCd", "TXT"));
            c.addProperty("writeDtm", System.currentTimeMillis() + GUESTBOOK.size());
            c.addProperty("youTubeUrl", r.param("youTubeUrl", ""));
            if (r.files.containsKey("img")) {
                IMAGES.put(code, r.files.get("img"));
                c.addProperty("picNm", "g" + code);
            }
            GUESTBOOK.add(c);
            return String.valueOf(code);
        });
        // An entry's picture /guestBook/{hostUserId}/{guestBookCd}/{picNm}[_thumb], as it was posted.
        StubServer.prefix("/guestBook/", r -> {
            String[] p = r.tail.split("/");
            JsonObject c = p.length < 3 || !p[1].matches("\\d+") ? null : entry(Long.parseLong(p[1]));
            return c == null || !p[0].equals(str(c, "hostUserId")) || !p[2].replaceFirst("_thumb$", "").equals(str(c, "picNm"))
                    ? null : IMAGES.get(c.get("code").getAsLong());
        });
        route("/mypage/guestbook/view", r -> {
            JsonObject c = entry(r.longParam("guestBookCd", -1));
            return c == null ? "" : entryView(guestbookItem(c), r.user()).toString();
        });
        route("/mypage/guestbook/update", r -> {
            JsonObject c = entry(r.longParam("guestBookCd", -1));
            if (c == null || c.get("userId").getAsLong() != r.user()) {
                return "false";
            }
            c.addProperty("text", r.param("content", str(c, "text")));
            if ("Y".equals(r.param("imgDelYn"))) {
                c.remove("picNm");
            }
            if (r.files.containsKey("img")) {
                IMAGES.put(c.get("code").getAsLong(), r.files.get("img"));
                c.addProperty("picNm", "g" + c.get("code").getAsLong());
            }
            return "true";
        });
        // The writer or the page's owner may delete an entry.
        route("/mypage/guestbook/delete", r -> {
            JsonObject c = entry(r.longParam("guestBookCd", -1));
            return String.valueOf(c != null && (c.get("userId").getAsLong() == r.user() || c.get("hostUserId").getAsLong() == r.user())
                    && GUESTBOOK.remove(c));
        });
        route("/mypage/guestbook/like/add", r -> String.valueOf(entry(r.longParam("guestBookCd", -1)) != null
                && set(GB_LIKES, r.longParam("guestBookCd", -1)).add(r.user())));
        route("/mypage/guestbook/like/delete", r -> String.valueOf(set(GB_LIKES, r.longParam("guestBookCd", -1)).remove(r.user())));
        route("/mypage/guestbook/like/list", r -> people(set(GB_LIKES, r.longParam("guestBookCd", -1)), r.user(), r));
        route("/mypage/guestbook/comment/add", r -> {
            long cd = r.longParam("guestBookCd", -1);
            return comment(r, GB_COMMENTS, "guestBookCd", cd, entry(cd) != null);
        });
        route("/mypage/guestbook/comment/list", r -> {
            JsonArray a = new JsonArray();
            if (r.longParam("page", 0) == 0) {
                GB_COMMENTS.getOrDefault(r.longParam("guestBookCd", -1), List.of()).forEach(a::add);
            }
            return a;
        });
        route("/mypage/guestbook/accuse/add", r -> {
            REPORTS.add("guestbook:" + r.longParam("guestBookCd", -1));
            return "true";
        });
    }

    /** The user's comment on an entry that exists (a story or a guestbook entry, named by key); an empty one is refused. */
    static String comment(Req r, Map<Long, List<JsonObject>> comments, String key, long cd, boolean exists) {
        String text = r.param("content", "").trim();
        if (!exists || text.isEmpty()) {
            return "false";
        }
        JsonObject c = new JsonObject();
        c.addProperty("commentCd", CODES.incrementAndGet());
        c.addProperty(key, cd);
        c.addProperty("userId", r.user());
        c.addProperty("name", str(user(r.user()), "name"));
        c.addProperty("nation", str(user(r.user()), "nation"));
        c.addProperty("content", text);
        c.addProperty("message", text);
        c.addProperty("writeDtm", System.currentTimeMillis());
        comments.computeIfAbsent(cd, k -> new CopyOnWriteArrayList<>()).add(c);
        return "true";
    }

    static Set<Long> set(Map<Long, Set<Long>> m, Long id) {
        return m.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet());
    }

    /** One person in a friend list, as the viewer sees them. */
    static JsonObject person(Long id, Long viewer) {
        JsonObject u = user(id);
        JsonObject o = new JsonObject();
        o.addProperty("userId", id);
        for (String k : new String[] {"name", "nation", "nativeLang", "practiceLang", "timeZone"}) {
            o.addProperty(k, str(u, k));
        }
        o.addProperty("birthday", u.has("birthday") ? u.get("birthday").getAsLong() : 0);
        o.addProperty("followingYn", set(FOLLOWS, viewer).contains(id) ? "Y" : "N");
        o.addProperty("followEachYn", set(FOLLOWS, viewer).contains(id) && set(FOLLOWS, id).contains(viewer) ? "Y" : "N");
        o.addProperty("friendYn", set(FRIENDS, viewer).contains(id) ? "Y" : "N");
        o.addProperty("friendType", "A");
        return o;
    }

    static JsonArray people(Iterable<Long> ids, Long viewer, Req r) {
        JsonArray a = new JsonArray();
        if (r.longParam("page", 0) > 0) {
            return a;
        }
        String name = r.param("name");
        for (Long id : ids) {
            JsonObject p = person(id, viewer);
            if (name == null || String.valueOf(str(p, "name")).toLowerCase().contains(name.toLowerCase())) {
                a.add(p);
            }
        }
        return a;
    }

    private static void friends() {
        route("/fs/anytalk/friend/list", r -> people(set(FRIENDS, r.user()), r.user(), r));
        route("/fs/following/list", r -> people(set(FOLLOWS, r.user()), r.user(), r));
        route("/fs/follower/list", r -> {
            List<Long> ids = new ArrayList<>();
            FOLLOWS.forEach((who, whom) -> {
                if (whom.contains(r.user())) {
                    ids.add(who);
                }
            });
            return people(ids, r.user(), r);
        });
        route("/fs/block/list", r -> people(Store.BLOCKED.getOrDefault(r.user(), Set.of()), r.user(), r));
        route("/fs/block/add", r -> {
            Store.BLOCKED.computeIfAbsent(r.user(), k -> ConcurrentHashMap.newKeySet()).add(r.longParam("userId", -1));
            return "true";
        });
        route("/fs/block/delete", r -> String.valueOf(
                Store.BLOCKED.getOrDefault(r.user(), new java.util.HashSet<>()).remove(r.longParam("userId", -1))));
        // Asking someone to be friends (the user page's follow-each-other request).
        route("/fs/follow/friend/request", r -> {
            long to = r.longParam("userId", -1);
            if (!canAsk(r.user(), to)) {
                return "false";
            }
            set(FRIEND_REQUESTS, to).add(r.user());
            return "true";
        });
        route("/fs/anytalk/friend/request/count", r -> String.valueOf(set(FRIEND_REQUESTS, r.user()).size()));
        route("/fs/anytalk/friend/request/list", r -> people(set(FRIEND_REQUESTS, r.user()), r.user(), r));
        route("/fs/anytalk/friend/request/accept", r -> {
            long from = r.longParam("friendId", -1);
            if (!set(FRIEND_REQUESTS, r.user()).remove(from)) {
                return "false";
            }
            set(FRIENDS, r.user()).add(from);
            set(FRIENDS, from).add(r.user());
            return "true";
        });
        // The friends screen names the asker as userId, the what's-new list as friendId.
        route("/fs/friend/request/reject", r -> String.valueOf(set(FRIEND_REQUESTS, r.user())
                .remove(r.longParam("userId", r.longParam("friendId", -1)))));
        route("/fs/anytalk/friend/delete", r -> {
            long other = r.longParam("friendId", -1);
            set(FRIENDS, other).remove(r.user());
            return String.valueOf(set(FRIENDS, r.user()).remove(other));
        });
        // Adding someone from the Facebook or Google friends (the may-know people go by Google's path) asks them to be friends.
        for (String kind : new String[] {"facebook", "google"}) {
            route("/fs/contact/" + kind + "/friend/add", r -> {
                long to = r.longParam("friendId", -1);
                return String.valueOf(canAsk(r.user(), to) && set(FRIEND_REQUESTS, to).add(r.user()));
            });
        }
        // People you may know: friends of your friends who are not yet yours or asked.
        route("/fs/anytalk/friend/may/list", r -> people(mayKnow(r.user()), r.user(), r));
        route("/fs/anytalk/friend/may/count", r -> String.valueOf(mayKnow(r.user()).size()));
        route("/fs/anytalk/friend/may/hide", r -> String.valueOf(HIDDEN.computeIfAbsent(r.user(),
                k -> ConcurrentHashMap.newKeySet()).add(r.longParam("userId", -1))));
        route("/user/follow/add", r -> String.valueOf(Store.account(r.longParam("userId", -1)) != null
                && set(FOLLOWS, r.user()).add(r.longParam("userId", -1))));
        route("/user/follow/delete", r -> String.valueOf(set(FOLLOWS, r.user()).remove(r.longParam("userId", -1))));
        // Phone contacts: the numbers (and names) a user's phone synced; members who signed up with one have joined.
        route("/fs/contact/sync/phone", r -> {
            Map<String, String> mine = CONTACTS.computeIfAbsent(r.user(), k -> new ConcurrentHashMap<>());
            for (JsonElement c : r.json == null || !r.json.has("contacts") ? new JsonArray() : r.json.getAsJsonArray("contacts")) {
                mine.put(String.valueOf(digits(str(c.getAsJsonObject(), "phone"))), String.valueOf(str(c.getAsJsonObject(), "contactName")));
            }
            return people(joined(r.user()).keySet(), r.user(), r);
        });
        // A contact who joined is asked to be friends, or hidden from the list.
        route("/fs/contact/phone/friend/add", r -> String.valueOf(joined(r.user()).containsKey(r.longParam("friendId", -1))
                && set(FRIEND_REQUESTS, r.longParam("friendId", -1)).add(r.user())));
        route("/fs/contact/phone/friend/delete", r -> String.valueOf(set(HIDDEN, r.user()).add(r.longParam("friendId", -1))));
        route("/fs/contact/all/friend/count", r -> String.valueOf(joined(r.user()).size()));
        route("/fs/contact/all/friend/list", r -> {
            Map<Long, String> joined = joined(r.user());
            JsonArray a = people(joined.keySet(), r.user(), r);
            a.forEach(p -> {
                p.getAsJsonObject().addProperty("friendType", "P");
                p.getAsJsonObject().addProperty("contactName", joined.get(p.getAsJsonObject().get("userId").getAsLong()));
            });
            return a;
        });
        // Invitations by text: each number keeps its key; a member's sign-up phone is left out. All of the user's are answered.
        route("/invitation", r -> {
            Map<String, String> mine = INVITED.computeIfAbsent(r.user(), k -> new ConcurrentHashMap<>());
            for (JsonElement i : r.json == null || !r.json.has("invitations") ? new JsonArray() : r.json.getAsJsonArray("invitations")) {
                String contact = str(i.getAsJsonObject(), "contact"), number = digits(contact);
                if (contact != null && Store.ACCOUNTS.values().stream().noneMatch(m -> number.equals(digits(str(m, "phone"))))) {
                    mine.computeIfAbsent(contact, k -> java.util.UUID.randomUUID().toString().substring(0, 8));
                }
            }
            JsonArray a = new JsonArray();
            mine.forEach((contact, key) -> {
                JsonObject o = new JsonObject();
                o.addProperty("contact", contact);
                o.addProperty("keyString", key);
                a.add(o);
            });
            return a;
        });
    }

    /** A phone number's digits alone, as numbers are compared however they were written. */
    static String digits(String phone) {
        return phone == null ? null : phone.replaceAll("\\D", "");
    }

    /** Whether one can ask another to be friends: a member who is neither oneself nor a friend yet. */
    private static boolean canAsk(long me, long to) {
        return Store.account(to) != null && to != me && !set(FRIENDS, me).contains(to);
    }

    static final Map<Long, Set<Long>> HIDDEN = new ConcurrentHashMap<>();
    static final Map<Long, Map<String, String>> CONTACTS = new ConcurrentHashMap<>();
    /** The numbers each user invited by text -> the invitation's key. */
    static final Map<Long, Map<String, String>> INVITED = new ConcurrentHashMap<>();

    /** Members whose sign-up phone is in the user's contacts, not yet friends, asked or hidden: id -> the contact's name. */
    static Map<Long, String> joined(Long me) {
        Map<Long, String> out = new java.util.TreeMap<>();
        Map<String, String> mine = CONTACTS.getOrDefault(me, Map.of());
        Store.ACCOUNTS.forEach((id, a) -> {
            String phone = String.valueOf(digits(str(a, "phone")));
            if (mine.containsKey(phone) && !id.equals(me) && !set(FRIENDS, me).contains(id)
                    && !set(HIDDEN, me).contains(id) && !set(FRIEND_REQUESTS, id).contains(me)) {
                out.put(id, mine.get(phone));
            }
        });
        return out;
    }

    static Set<Long> mayKnow(Long me) {
        Set<Long> out = new java.util.TreeSet<>();
        for (Long f : set(FRIENDS, me)) {
            out.addAll(set(FRIENDS, f));
        }
        out.remove(me);
        out.removeAll(set(FRIENDS, me));
        out.removeAll(set(HIDDEN, me));
        out.removeIf(id -> set(FRIEND_REQUESTS, id).contains(me));
        return out;
    }

    /** Debates by code (AgoraDetail fields), their poll choices, votes (agora -> user -> pollCd) and opinions. */
    static final Map<Long, JsonObject> DEBATES = new ConcurrentHashMap<>();
    static final Map<Long, List<JsonObject>> CHOICES = new ConcurrentHashMap<>();
    static final Map<Long, Map<Long, Long>> VOTES = new ConcurrentHashMap<>();
    static final Map<Long, List<JsonObject>> OPINIONS = new ConcurrentHashMap<>();
    static final String[] AGORA_CATEGORIES = {"SOC", "POL", "CUL", "SPO", "ENT", "ETC"};

    /** Good or bad marks by opinion or comment code: user -> "G" or "B"; comments by opinion. */
    static final Map<Long, Map<Long, String>> MARKS = new ConcurrentHashMap<>();
    static final Map<Long, List<JsonObject>> OPINION_COMMENTS = new ConcurrentHashMap<>();

    /** Opinions and comments by code. */
    static Map<Long, JsonObject> allOpinions() {
        Map<Long, JsonObject> all = new java.util.HashMap<>();
        OPINIONS.values().forEach(l -> l.forEach(o -> all.put(o.get("opinionCd").getAsLong(), o)));
        OPINION_COMMENTS.values().forEach(l -> l.forEach(c -> all.put(c.get("commentCd").getAsLong(), c)));
        return all;
    }

    /** An opinion or comment with its marks and comments counted, and the viewer's own marks. */
    static JsonObject marked(JsonObject o, long cd, Long viewer) {
        JsonObject v = o.deepCopy();
        Map<Long, String> marks = MARKS.getOrDefault(cd, Map.of());
        v.addProperty("goodCnt", marks.values().stream().filter("G"::equals).count());
        v.addProperty("badCnt", marks.values().stream().filter("B"::equals).count());
        v.addProperty("goodYn", "G".equals(marks.get(viewer)) ? "Y" : "N");
        v.addProperty("badYn", "B".equals(marks.get(viewer)) ? "Y" : "N");
        v.addProperty("commentCnt", OPINION_COMMENTS.getOrDefault(cd, List.of()).size());
        return v;
    }

    static JsonObject debateView(JsonObject d) {
        JsonObject o = d.deepCopy();
        long cd = d.get("agoraCd").getAsLong();
        o.addProperty("opinionCnt", OPINIONS.getOrDefault(cd, List.of()).size());
        o.addProperty("panelCnt", VOTES.getOrDefault(cd, Map.of()).size());
        JsonObject u = user(d.get("userId").getAsLong());
        o.addProperty("name", str(u, "name"));
        o.addProperty("nation", str(u, "nation"));
        o.addProperty("birthday", u.has("birthday") ? u.get("birthday").getAsLong() : 0);
        return o;
    }

    static JsonArray votes(long agoraCd, Long viewer) {
        JsonArray a = new JsonArray();
        Map<Long, Long> v = VOTES.getOrDefault(agoraCd, Map.of());
        for (JsonObject c : CHOICES.getOrDefault(agoraCd, List.of())) {
            JsonObject o = c.deepCopy();
            long poll = c.get("pollCd").getAsLong();
            o.addProperty("voteCnt", v.values().stream().filter(p -> p == poll).count());
            o.addProperty("myChoiceYN", viewer != null && Long.valueOf(poll).equals(v.get(viewer)) ? "Y" : "N");
            a.add(o);
        }
        return a;
    }

    private static void agora() {
        route("/agora/category/list", r -> List.of(AGORA_CATEGORIES));
        route("/agora/registration", r -> {
            String title = r.param("title", "").trim();
            if (title.isEmpty() || !List.of(AGORA_CATEGORIES).contains(r.param("categoryCd"))) {
                return "false";
            }
            long cd = CODES.incrementAndGet();
            JsonObject d = new JsonObject();
            d.addProperty("agoraCd", cd);
            d.addProperty("userId", r.user());
            d.addProperty("title", title);
            d.addProperty("writeDtm", System.currentTimeMillis() + cd);
            d.addProperty("statusFlag", "A");
            for (String k : new String[] {"categoryCd", "pollFlag", "pollChoiceType", "panelConditionFlag", "country",
                    "genderFlag", "profileOpenFlag"}) {
                d.addProperty(k, r.param(k));
            }
            d.addProperty("ageStart", r.longParam("ageStart", 0));
            d.addProperty("ageEnd", r.longParam("ageEnd", 100));
            List<JsonObject> choices = new CopyOnWriteArrayList<>();
            int seq = 1;
            for (String c : r.repeated.getOrDefault("choice", List.of())) {
                JsonObject o = new JsonObject();
                o.addProperty("pollCd", CODES.incrementAndGet());
                o.addProperty("agoraCd", cd);
                o.addProperty("choice", c);
                o.addProperty("seqNo", seq++);
                choices.add(o);
            }
            CHOICES.put(cd, choices);
            DEBATES.put(cd, d);
            return String.valueOf(cd);
        });
        route("/agora/tab/list", r -> {
            List<JsonObject> all = new ArrayList<>(DEBATES.values());
            String cat = r.param("categoryCd");
            all.removeIf(d -> cat != null && !cat.equals(str(d, "categoryCd")));
            all.sort(Comparator.comparingLong(d -> -d.get("writeDtm").getAsLong()));
            JsonArray a = new JsonArray();
            int page = (int) r.longParam("page", 0);
            for (int i = page * PAGE; i < Math.min(all.size(), page * PAGE + PAGE); i++) {
                a.add(debateView(all.get(i)));
            }
            return a;
        });
        // Today's debate: the one with the most opinions, the newest first among equals; none: 404.
        route("/agora/dailyhot", r -> DEBATES.values().stream()
                .max(Comparator.<JsonObject>comparingInt(d -> OPINIONS.getOrDefault(d.get("agoraCd").getAsLong(), List.of()).size())
                        .thenComparingLong(d -> d.get("writeDtm").getAsLong()))
                .map(d -> debateView(d).toString()).orElse(null));
        route("/agora/view", r -> {
            JsonObject d = DEBATES.get(r.longParam("agoraCd", -1));
            return d == null ? "{}" : debateView(d).toString();
        });
        route("/agora/new/cd", r -> {
            JsonArray a = new JsonArray();
            DEBATES.values().stream().sorted(Comparator.comparingLong(d -> -d.get("writeDtm").getAsLong()))
                    .forEach(d -> a.add(d.get("agoraCd")));
            return a;
        });
        route("/agora/delete", r -> {
            JsonObject d = DEBATES.get(r.longParam("agoraCd", -1));
            if (d == null || d.get("userId").getAsLong() != r.user()) {
                return "false";
            }
            DEBATES.remove(d.get("agoraCd").getAsLong());
            return "true";
        });
        route("/agora/panel/vote", r -> {
            long cd = r.longParam("agoraCd", -1);
            long seq = r.longParam("seqNo", -1);
            JsonObject choice = CHOICES.getOrDefault(cd, List.of()).stream()
                    .filter(c -> c.get("seqNo").getAsLong() == seq).findFirst().orElse(null);
            if (choice == null || VOTES.getOrDefault(cd, Map.of()).containsKey(r.user())) {
                return "false";
            }
            VOTES.computeIfAbsent(cd, k -> new ConcurrentHashMap<>()).put(r.user(), choice.get("pollCd").getAsLong());
            return "true";
        });
        route("/agora/panel/vote/result", r -> votes(r.longParam("agoraCd", -1), r.user()));
        route("/agora/opinion/add", r -> {
            long cd = r.longParam("agoraCd", -1);
            String text = r.param("opinion", "").trim();
            if (!DEBATES.containsKey(cd) || text.isEmpty()) {
                return "false";
            }
            JsonObject o = new JsonObject();
            o.addProperty("opinionCd", CODES.incrementAndGet());
            o.addProperty("agoraCd", cd);
            o.addProperty("userId", r.user());
            o.addProperty("name", str(user(r.user()), "name"));
            o.addProperty("nation", str(user(r.user()), "nation"));
            o.addProperty("opinion", text);
            o.addProperty("birthday", user(r.user()).has("birthday") ? user(r.user()).get("birthday").getAsLong() : 0);
            o.addProperty("commentFlag", r.param("commentFlag", "Y"));
            o.addProperty("type", "O");
            o.addProperty("writeDtm", System.currentTimeMillis());
            o.addProperty("commentCnt", 0);
            o.addProperty("goodCnt", 0);
            o.addProperty("badCnt", 0);
            OPINIONS.computeIfAbsent(cd, k -> new CopyOnWriteArrayList<>()).add(0, o);
            return "true";
        });
        route("/agora/opinion/list", r -> {
            JsonArray a = new JsonArray();
            if (r.longParam("page", 0) == 0) {
                OPINIONS.getOrDefault(r.longParam("agoraCd", -1), List.of())
                        .forEach(o -> a.add(marked(o, o.get("opinionCd").getAsLong(), r.user())));
            }
            return a;
        });
        // Good or bad on an opinion or a comment: one mark per user; the other mark must be taken back first.
        for (String kind : new String[] {"opinion", "comment"}) {
            String key = kind + "Cd";
            String base = kind.equals("opinion") ? "/agora/opinion/goodbad/" : "/agora/opinion/comment/goodbad/";
            route(base + "add", r -> {
                long cd = r.longParam(key, -1);
                String flag = r.param("gbFlag", "");
                if (!allOpinions().containsKey(cd) || !(flag.equals("G") || flag.equals("B"))) {
                    return "false";
                }
                return String.valueOf(MARKS.computeIfAbsent(cd, k -> new ConcurrentHashMap<>()).putIfAbsent(r.user(), flag) == null);
            });
            route(base + "delete", r -> String.valueOf(MARKS.getOrDefault(r.longParam(key, -1), new ConcurrentHashMap<>())
                    .remove(r.user(), r.param("gbFlag", ""))));
        }
        route("/agora/opinion/comment/add", r -> {
            long cd = r.longParam("opinionCd", -1);
            String text = r.param("content", "").trim();
            JsonObject opinion = allOpinions().get(cd);
            if (opinion == null || text.isEmpty() || "N".equals(str(opinion, "commentFlag"))) {
                return "false";
            }
            JsonObject c = new JsonObject();
            c.addProperty("commentCd", CODES.incrementAndGet());
            c.addProperty("opinionCd", cd);
            c.addProperty("agoraCd", r.longParam("agoraCd", -1));
            c.addProperty("userId", r.user());
            c.addProperty("name", str(user(r.user()), "name"));
            c.addProperty("nation", str(user(r.user()), "nation"));
            c.addProperty("content", text);
            c.addProperty("type", "comment");
            c.addProperty("birthday", user(r.user()).has("birthday") ? user(r.user()).get("birthday").getAsLong() : 0);
            c.addProperty("writeDtm", System.currentTimeMillis());
            OPINION_COMMENTS.computeIfAbsent(cd, k -> new CopyOnWriteArrayList<>()).add(c);
            return "true";
        });
        route("/agora/opinion/comment/list", r -> {
            JsonArray a = new JsonArray();
            OPINION_COMMENTS.getOrDefault(r.longParam("opinionCd", -1), List.of())
                    .forEach(c -> a.add(marked(c, c.get("commentCd").getAsLong(), r.user())));
            return a;
        });
        route("/agora/accuse/add", r -> {
            REPORTS.add("agora:" + r.longParam("agoraCd", -1));
            return "true";
        });
        stats();
    }

    /** The votes on a debate by the voters' gender, age and nation, computed from VOTES and the accounts. */
    static JsonArray statsBy(long agoraCd, java.util.function.Predicate<JsonObject> voter) {
        JsonArray a = new JsonArray();
        Map<Long, Long> v = VOTES.getOrDefault(agoraCd, Map.of());
        int[] counts = new int[6];
        v.forEach((user, poll) -> {
            if (voter.test(user(user))) {
                counts[0]++;
                CHOICES.getOrDefault(agoraCd, List.of()).stream().filter(c -> c.get("pollCd").getAsLong() == poll)
                        .forEach(c -> counts[c.get("seqNo").getAsInt()]++);
            }
        });
        if (counts[0] == 0) {
            return a;
        }
        for (int seq = 0; seq <= CHOICES.getOrDefault(agoraCd, List.of()).size(); seq++) {
            JsonObject o = new JsonObject();
            o.addProperty("seqNo", seq);
            o.addProperty("voteCnt", counts[seq]);
            a.add(o);
        }
        return a;
    }

    static int age(JsonObject account) {
        long born = account.has("birthday") ? account.get("birthday").getAsLong() : 0;
        return java.time.Period.between(java.time.Instant.ofEpochMilli(born).atZone(java.time.ZoneOffset.UTC).toLocalDate(),
                java.time.LocalDate.now(java.time.ZoneOffset.UTC)).getYears();
    }

    private static void stats() {
        route("/agora/stat/vote/all/cnt", r -> String.valueOf(VOTES.getOrDefault(r.longParam("agoraCd", -1), Map.of()).size()));
        route("/agora/stat/vote/seq/cnt", r -> votes(r.longParam("agoraCd", -1), r.user()));
        route("/agora/stat/vote/gender/seq/cnt", r -> statsBy(r.longParam("agoraCd", -1),
                u -> r.param("genderFlag", "").equals(str(u, "gender"))));
        route("/agora/stat/vote/age/seq/cnt", r -> {
            long range = r.longParam("ageRange", 0);
            return statsBy(r.longParam("agoraCd", -1), u -> range == 50 ? age(u) >= 50 : age(u) / 10 * 10 == range);
        });
        route("/agora/stat/vote/nation/cnt", r -> {
            Map<String, Integer> by = new java.util.TreeMap<>();
            VOTES.getOrDefault(r.longParam("agoraCd", -1), Map.of()).keySet()
                    .forEach(u -> by.merge(String.valueOf(str(user(u), "nation")), 1, Integer::sum));
            JsonArray a = new JsonArray();
            by.forEach((nation, n) -> {
                JsonObject o = new JsonObject();
                o.addProperty("nation", nation);
                o.addProperty("voteCnt", n);
                a.add(o);
            });
            return a;
        });
        route("/agora/stat/vote/user/list", r -> {
            long cd = r.longParam("agoraCd", -1);
            long seq = r.longParam("seqNo", 0);
            JsonArray a = new JsonArray();
            if (r.longParam("page", 0) > 0) {
                return a;
            }
            VOTES.getOrDefault(cd, Map.of()).forEach((u, poll) -> CHOICES.getOrDefault(cd, List.of()).stream()
                    .filter(c -> c.get("pollCd").getAsLong() == poll && (seq == 0 || c.get("seqNo").getAsLong() == seq))
                    .forEach(c -> {
                        JsonObject o = new JsonObject();
                        o.addProperty("seqNo", c.get("seqNo").getAsInt());
                        o.addProperty("userId", u);
                        o.addProperty("name", str(user(u), "name"));
                        o.addProperty("nation", str(user(u), "nation"));
                        o.addProperty("birthday", user(u).has("birthday") ? user(u).get("birthday").getAsLong() : 0);
                        a.add(o);
                    }));
            return a;
        });
    }

    /** A guestbook entry in the shape its list parses: the writer's account fields with the entry's own. */
    static JsonObject guestbookItem(JsonObject c) {
        JsonObject a = Store.account(MeRoutes.id(c, "userId"));
        JsonObject o = new JsonObject();
        for (String k : new String[] {"name", "nation", "nativeLang", "practiceLang", "birthday"}) {
            if (a != null && a.has(k)) {
                o.add(k, a.get(k));
            }
        }
        for (Map.Entry<String, JsonElement> e : c.entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        long code = MeRoutes.id(c, "code");
        o.addProperty("storyCd", code);
        o.addProperty("guestBookCd", code);
        o.addProperty("oriUserId", MeRoutes.id(c, "userId"));
        o.addProperty("content", c.get("text").getAsString());
        o.addProperty("contentType", 0);
        o.addProperty("categoryCd", "C10000");
        o.addProperty("publicType", "A");
        o.addProperty("typeCd", "G");
        o.addProperty("likeYn", "N");
        o.addProperty("sharedYn", "N");
        o.addProperty("profileYn", "N");
        for (String k : new String[] {"likeCnt", "commentCnt", "sharedCnt", "giftCnt", "downCnt", "assuseCnt"}) {
            o.addProperty(k, 0);
        }
        return o;
    }
}
