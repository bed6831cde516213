/* Stand-in server paths for me, meet people, membership and points. */
package stubserver;

import static stubserver.StubServer.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

final class MeRoutes {
    /** Each account's settings as the app last saved them. */
    static final Map<Long, JsonObject> SETTINGS = new ConcurrentHashMap<>();
    /** Gifts sent: from, to, giftCd, message, price, writeDtm. */
    static final List<JsonObject> GIFTS = new CopyOnWriteArrayList<>();
    /** Withdrawn accounts and the reason given. */
    static final Map<Long, String> DROPPED = new ConcurrentHashMap<>();
    /** Each account's membership: termCd, payTypeCd, expireDtm. */
    static final Map<Long, JsonObject> MEMBERSHIPS = new ConcurrentHashMap<>();
    /** The gift shop's catalogue: category, gift code, price (0 = the free daily gift). */
    static final String[][] SHOP = {{"DEF", "rose", "0"}, {"FLOWER", "tulip", "100"}, {"FLOWER", "bouquet", "500"},
            {"CAKE", "cake", "1000"}};
    /** Premium terms sold: product, term, points, store price. */
    static final String[][] TERMS = {{"mgf_monthly", "MO", "3000", "$2.99"}, {"mgf_yearly", "YR", "30000", "$29.99"},
            {"mgf_lifetime", "LT", "90000", "$89.99"}};
    /** Story themes, one a day. */
    static final String[] THEMES = {"What did you cook this week?", "Your favourite place in town",
            "A word you learned today"};

    /** Users each account hid from its news feed, and when. */
    static final Map<Long, Map<Long, Long>> HIDDEN = new ConcurrentHashMap<>();
    /** Who entered whose recommender code: new user -> recommender. */
    static final Map<Long, Long> RECOMMENDED_BY = new ConcurrentHashMap<>();
    /** When each account first came to the server's notice here (its recommender code entered). */
    static final Map<Long, Long> SEEN = new ConcurrentHashMap<>();
    /** Points each side earns for a recommender code (the app's defaults). */
    static final long RECOMMEND_POINTS = 1000;
    /** Point packs on sale in the store: product, points, store price. */
    static final String[][] PACKS = {{"point_1000", "1000", "$0.99"}, {"point_5000", "5000", "$3.99"}};
    static final int FEED_PAGE = 20;
    static final int SEARCH_PAGE = 100;

    private MeRoutes() {
    }

    static long points(Long user) {
        return user == null ? 0 : Store.POINTS.getOrDefault(user, 0L);
    }

    static JsonObject me(Req r) {
        JsonObject a = Store.account(r.user());
        if (a == null) {
            throw new IllegalStateException("not signed in");
        }
        return a;
    }

    static void register() {
        // Not an app path: a test gives an account (by default the signed-in one) points here, as a point
        // sale elsewhere would.
        route("/stub/points", r -> {
            long id = r.params.containsKey("userId") ? r.longParam("userId", 0) : r.user();
            Store.POINTS.merge(id, r.longParam("points", 0), Long::sum);
            return String.valueOf(points(id));
        });
        route("/user/point", r -> Store.account(r.user()) == null ? "false" : String.valueOf(points(r.user())));

        // The country list in the language the path names (e.g. country_eng_v1), from the JDK's ISO lists.
        StubServer.prefix("/download/country/", r -> {
            String lang = r.tail.replaceAll("country_(\\w+)_v\\d+", "$1");
            java.util.Locale in = java.util.Locale.ENGLISH;
            for (java.util.Locale l : java.util.Locale.getAvailableLocales()) {
                if (l.getISO3Language().equals(lang)) {
                    in = new java.util.Locale(l.getLanguage());
                }
            }
            JsonArray list = new JsonArray();
            for (String iso : java.util.Locale.getISOCountries()) {
                java.util.Locale c = new java.util.Locale("", iso);
                JsonObject o = new JsonObject();
                o.addProperty("code", c.getISO3Country());
                o.addProperty("name", c.getDisplayCountry(in));
                list.add(o);
            }
            return list;
        });

        // Today: the theme of the day and what is new for me.
        route("/mypage/today", r -> {
            Long me = r.user();
            JsonObject o = new JsonObject();
            int day = (int) (System.currentTimeMillis() / 86400000L);
            o.addProperty("storyTheme", THEMES[day % THEMES.length]);
            o.addProperty("hashtag", "#" + THEMES[day % THEMES.length].split(" ")[1].toLowerCase());
            JsonObject news = new JsonObject();
            news.addProperty("userId", me);
            news.addProperty("giftCnt", GIFTS.stream().filter(g -> g.get("to").getAsLong() == me).count());
            news.addProperty("friendRequestCnt", Store.FRIEND_REQUESTS.getOrDefault(me, java.util.Set.of()).size());
            news.addProperty("penpalRequestCnt", ExchangeRoutes.requestsTo(me).size());
            o.add("userWhatsNewDTO", news);
            return o;
        });
        // Partners to recommend: members whose native language I practise, last signed in first, after the lastDtm cursor.
        route("/mypage/today/partner/recommend", r -> {
            Long me = r.user();
            String lang = StoryRoutes.str(me(r), "practiceLang");
            long last = r.longParam("lastDtm", 0);
            JsonArray list = new JsonArray();
            Store.ACCOUNTS.values().stream()
                    .filter(a -> id(a, "userId") != me && String.valueOf(lang).equals(StoryRoutes.str(a, "nativeLang")))
                    .filter(a -> !Store.BLOCKED.getOrDefault(me, java.util.Set.of()).contains(id(a, "userId")))
                    .filter(a -> last == 0 || id(a, "loginDtmLong") < last)
                    .sorted((a, b) -> Long.compare(id(b, "loginDtmLong"), id(a, "loginDtmLong")))
                    .limit(FEED_PAGE).forEach(a -> list.add(person(me, id(a, "userId"))));
            return list;
        });

        // Settings: what was saved is what is read; a new account gets the server's defaults.
        route("/user/setup/view", r -> {
            Long me = r.user();
            return SETTINGS.computeIfAbsent(me, id -> defaults(id)).toString();
        });
        route("/user/setup/update", r -> {
            JsonObject s = r.json == null ? new JsonObject() : r.json.deepCopy();
            s.addProperty("userId", r.user());
            SETTINGS.put(r.user(), s);
            return "true";
        });
        route("/user/drop/reason", r -> {
            Long me = r.user();
            JsonObject a = Store.ACCOUNTS.remove(me);
            if (a == null) {
                return "false";
            }
            DROPPED.put(me, r.param("reason", ""));
            Store.BY_EMAIL.values().remove(me);
            Store.SESSIONS.values().remove(me);
            return "true";
        });

        // Profile, password and e-mail: the posted fields are kept and the account is answered.
        route("/user/update", r -> {
            JsonObject a = me(r);
            Long me = r.user();
            String email = r.param("email");
            if (email != null) {
                Long owner = Store.BY_EMAIL.get(email);
                if (owner != null && !owner.equals(me)) {
                    return "EMAIL_EXIST";
                }
                Store.BY_EMAIL.values().remove(me);
                Store.BY_EMAIL.put(email, me);
            }
            for (Map.Entry<String, String> p : r.params.entrySet()) {
                if (p.getKey().equals("password")) {
                    Store.PASSWORDS.put(me, p.getValue());
                } else if (p.getKey().equals("birthday") || p.getKey().equals("practiceLevel")) {
                    a.addProperty(p.getKey(), Long.parseLong(p.getValue()));
                } else if (!p.getKey().equals("userId")) {
                    a.addProperty(p.getKey(), p.getValue());
                }
            }
            return a.toString();
        });

        // Favourite tags: the tags members put on their profiles, the most used first.
        route("/hashtag/favorite", r -> {
            Map<String, Integer> counts = new java.util.HashMap<>();
            for (JsonObject a : Store.ACCOUNTS.values()) {
                for (String t : String.valueOf(StoryRoutes.str(a, "tags")).split("\\s+")) {
                    if (t.matches("#[^#]+")) {
                        counts.merge(t, 1, Integer::sum);
                    }
                }
            }
            return counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).limit(10)
                    .map(Map.Entry::getKey).collect(java.util.stream.Collectors.joining(" "));
        });

        // Gifts: the shop, buying one for a user with points, and the lists of gifts received and sent.
        route("/gift/shop/list", r -> {
            Long me = r.user();
            JsonArray shops = new JsonArray();
            for (String[] item : SHOP) {
                JsonObject shop = null;
                for (JsonElement e : shops) {
                    if (e.getAsJsonObject().get("categoryCd").getAsString().equals(item[0])) {
                        shop = e.getAsJsonObject();
                    }
                }
                if (shop == null) {
                    shop = new JsonObject();
                    shop.addProperty("categoryCd", item[0]);
                    shop.add("gifts", new JsonArray());
                    shops.add(shop);
                }
                JsonObject g = new JsonObject();
                g.addProperty("giftCd", item[1]);
                g.addProperty("price", Integer.parseInt(item[2]));
                g.addProperty("isFree", item[2].equals("0") && !sentFreeToday(me));
                shop.getAsJsonArray("gifts").add(g);
                shop.addProperty("categoryCnt", shop.getAsJsonArray("gifts").size());
            }
            return shops;
        });
        route("/gift/shop/buy", r -> {
            Long me = r.user();
            String code = r.param("giftCd", "");
            long to = r.longParam("toUserId", 0);
            String[] item = null;
            for (String[] s : SHOP) {
                if (s[1].equals(code)) {
                    item = s;
                }
            }
            long price = item == null ? -1 : Long.parseLong(item[2]);
            if (item == null || Store.account(to) == null || price > points(me)
                    || (price == 0 && sentFreeToday(me))) {
                return "false";
            }
            Store.POINTS.put(me, points(me) - price);
            JsonObject g = new JsonObject();
            g.addProperty("from", me);
            g.addProperty("to", to);
            g.addProperty("giftCd", code);
            g.addProperty("message", r.param("msg", ""));
            g.addProperty("price", price);
            g.addProperty("writeDtm", System.currentTimeMillis());
            GIFTS.add(g);
            return "true";
        });
        route("/pointgift/receive/list", r -> giftList(r.user(), "to", "from"));
        route("/pointgift/send/list", r -> giftList(r.user(), "from", "to"));
        // The what's-new popup lists the gifts received with each one's message as msg and points as price.
        route("/mypage/gift/receive/list/whatsnew", r -> {
            JsonArray list = giftList(r.user(), "to", "from").getAsJsonArray("list");
            list.forEach(g -> {
                g.getAsJsonObject().add("msg", g.getAsJsonObject().get("message"));
                g.getAsJsonObject().add("price", g.getAsJsonObject().get("giftPoint"));
            });
            return list;
        });

        // Membership: the terms on sale, my membership, paying with points, cancelling.
        route("/point/ina/v2/list", r -> {
            JsonArray list = new JsonArray();
            for (String[] t : TERMS) {
                JsonObject o = new JsonObject();
                o.addProperty("productId", t[0]);
                o.addProperty("termCd", t[1]);
                o.addProperty("point", t[2]);
                o.addProperty("price", t[3]);
                o.addProperty("title", t[0]);
                list.add(o);
            }
            return list;
        });
        route("/user/membership/info", r -> premiumInfo(r.user()));
        route("/user/membership/v2/pay/point", r -> {
            Long me = r.user();
            String term = r.param("termCd", "");
            for (String[] t : TERMS) {
                long price = Long.parseLong(t[2]);
                if (t[1].equals(term) && points(me) >= price) {
                    Store.POINTS.put(me, points(me) - price);
                    JsonObject m = new JsonObject();
                    m.addProperty("termCd", term);
                    m.addProperty("payTypeCd", "PNT");
                    m.addProperty("subsYn", term.equals("LT") ? "N" : "Y");
                    m.addProperty("expireDtm", System.currentTimeMillis()
                            + (term.equals("MO") ? 30L : 365L) * 86400000L);
                    MEMBERSHIPS.put(me, m);
                    me(r).addProperty("membershipYn", "Y");
                    return premiumInfo(me).toString();
                }
            }
            return "";
        });
        route("/user/membership/v2/cancel", r -> {
            JsonObject m = MEMBERSHIPS.get(r.user());
            if (m == null || !m.get("termCd").getAsString().equals(r.param("termCd", ""))) {
                return "false";
            }
            m.addProperty("subsYn", "N");
            return "true";
        });
        feedRoutes();
        friendRoutes();
        pointRoutes();
    }

    static long id(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    /** One page of the items that pass, newest first, after the lastDtm cursor of page > 0, as the view shows each. */
    static JsonArray page(Req r, Collection<JsonObject> all, Predicate<JsonObject> keep, Function<JsonObject, JsonObject> view) {
        long last = r.longParam("page", 0) > 0 ? r.longParam("lastDtm", 0) : 0;
        JsonArray list = new JsonArray();
        all.stream().filter(keep).filter(c -> last == 0 || id(c, "writeDtm") < last)
                .sorted((a, b) -> Long.compare(id(b, "writeDtm"), id(a, "writeDtm")))
                .limit(FEED_PAGE).forEach(c -> list.add(view.apply(c)));
        return list;
    }

    static String count(Collection<JsonObject> all, Predicate<JsonObject> keep) {
        return String.valueOf(all.stream().filter(keep).count());
    }

    /** The items the userId posted and has not deleted. */
    static Predicate<JsonObject> by(Req r) {
        long user = r.longParam("userId", 0);
        return c -> id(c, "userId") == user && !c.has("deleted");
    }

    /** The userId's stories that I may see. */
    static Predicate<JsonObject> storiesBy(Req r) {
        return by(r).and(s -> StoryRoutes.visible(s, r.user()));
    }

    /** An account as a people list shows it, with my relation to it. */
    static JsonObject person(Long me, long other) {
        JsonObject o = Store.account(other).deepCopy();
        java.util.Set<Long> friends = Store.FRIENDS.getOrDefault(other, java.util.Set.of());
        o.addProperty("friendYn", friends.contains(me) ? "Y" : "N");
        o.addProperty("friendCnt", friends.size());
        o.addProperty("followCnt", 0);
        o.addProperty("followingCnt", 0);
        o.addProperty("penpalCnt", 0);
        o.addProperty("likeCnt", 0);
        o.addProperty("idx", other);
        return o;
    }

    static void feedRoutes() {
        // News feed: others' public stories, less those of users I hid or blocked.
        route("/mypage/newsfeed/list", r -> {
            Long me = r.user();
            java.util.Set<Long> hidden = HIDDEN.getOrDefault(me, Map.of()).keySet();
            java.util.Set<Long> blocked = Store.BLOCKED.getOrDefault(me, java.util.Set.of());
            return page(r, StoryRoutes.STORIES.values(), s -> id(s, "userId") != me && "A".equals(StoryRoutes.str(s, "publicType"))
                    && !hidden.contains(id(s, "userId")) && !blocked.contains(id(s, "userId")), s -> StoryRoutes.storyView(s, me));
        });
        // A user's page lists, from the areas that keep them: stories and debates, correction posts, translation requests.
        StubServer.Route stories = r -> page(r, StoryRoutes.STORIES.values(), storiesBy(r), s -> StoryRoutes.storyView(s, r.user()));
        route("/meetpeople/story/list", stories);
        route("/meetpeople/story/grid", stories);
        route("/meetpeople/story/cnt", r -> count(StoryRoutes.STORIES.values(), storiesBy(r)));
        route("/agora/my/list", r -> page(r, StoryRoutes.DEBATES.values(), by(r), StoryRoutes::debateView));
        route("/agora/my/cnt", r -> count(StoryRoutes.DEBATES.values(), by(r)));
        route("/le/practice/mypractice/user/list", r -> page(r, ExchangeRoutes.POSTS.values(), by(r),
                p -> ExchangeRoutes.postRow(p, r.user())));
        route("/le/practice/mypractice/cnt", r -> count(ExchangeRoutes.POSTS.values(), by(r)));
        route("/le/translation/user/list", r -> page(r, ExchangeRoutes.TRANS_REQUESTS.values(), by(r),
                q -> ExchangeRoutes.myRequestRow(q, r.user())));
        route("/le/translation/mylist/cnt", r -> count(ExchangeRoutes.TRANS_REQUESTS.values(), by(r)));
        route("/meetpeople/people", r -> {
            long other = r.longParam("userId", 0);
            return Store.account(other) == null ? "" : person(r.user(), other).toString();
        });
        // Users hidden from my news feed.
        route("/mypage/newsfeed/user/hide/add", r -> {
            long other = r.longParam("userId", 0);
            if (Store.account(other) == null || other == r.user()) {
                return "false";
            }
            HIDDEN.computeIfAbsent(r.user(), k -> new ConcurrentHashMap<>()).putIfAbsent(other, System.currentTimeMillis());
            return "true";
        });
        route("/mypage/newsfeed/user/hide/list", r -> {
            JsonArray list = new JsonArray();
            for (Map.Entry<Long, Long> other : HIDDEN.getOrDefault(r.user(), Map.of()).entrySet()) {
                if (Store.account(other.getKey()) != null) {
                    JsonObject o = person(r.user(), other.getKey());
                    o.addProperty("loginDtmLong", other.getValue());
                    list.add(o);
                }
            }
            return list;
        });
        route("/mypage/newsfeed/user/hide/delete", r ->
                String.valueOf(HIDDEN.getOrDefault(r.user(), new java.util.HashMap<>()).remove(r.longParam("userId", 0)) != null));
    }

    static void friendRoutes() {
        // Friend requests are sent, accepted and rejected through the friends' paths (StoryRoutes).
        route("/fs/anytalk/friend/request/list/whatsnew", r -> {
            JsonArray list = new JsonArray();
            for (Long from : Store.FRIEND_REQUESTS.getOrDefault(r.user(), java.util.Set.of())) {
                list.add(person(r.user(), from));
            }
            return list;
        });
        // Friends' birthdays: all friends by the day of the year their birthday falls on; today's alone.
        route("/mypage/friend/birthday/list", r -> birthdays(r.user(), false, (int) r.longParam("page", 0)));
        route("/mypage/friend/birthday/today/list", r -> birthdays(r.user(), true, 0));

        // Recommender codes: each account's code is "MGF" and its id.
        route("/user/recommend/user", r -> {
            Long me = r.user();
            String code = r.param("recommendNum", "").trim().toUpperCase();
            Long owner = code.matches("MGF\\d+") ? Long.valueOf(code.substring(3)) : null;
            if (owner == null || Store.account(owner) == null) {
                return "false1";
            }
            if (RECOMMENDED_BY.containsKey(me)) {
                return "false2";
            }
            if (owner.equals(me)) {
                return "false3";
            }
            JsonObject a = Store.account(owner).deepCopy();
            a.addProperty("recommendNum", code);
            SEEN.putIfAbsent(me, System.currentTimeMillis());
            SEEN.putIfAbsent(owner, System.currentTimeMillis());
            return a.toString();
        });
        route("/user/recommend", r -> {
            Long me = r.user();
            String code = r.param("recommendNum", "").trim().toUpperCase();
            Long owner = code.matches("MGF\\d+") ? Long.valueOf(code.substring(3)) : null;
            if (owner == null || owner.equals(me) || Store.account(owner) == null
                    || RECOMMENDED_BY.putIfAbsent(me, owner) != null) {
                return "false";
            }
            Store.POINTS.merge(me, RECOMMEND_POINTS, Long::sum);
            Store.POINTS.merge(owner, RECOMMEND_POINTS, Long::sum);
            return "true";
        });
        route("/fs/recommend/me/user", r -> {
            Long by = RECOMMENDED_BY.get(r.user());
            return by == null || Store.account(by) == null ? "" : recommendUser(by).toString();
        });
        route("/fs/recommend/other/list", r -> {
            JsonArray list = new JsonArray();
            RECOMMENDED_BY.keySet().stream().filter(user -> RECOMMENDED_BY.get(user).equals(r.user())
                    && Store.account(user) != null).sorted().skip(r.longParam("page", 0) * FEED_PAGE).limit(FEED_PAGE)
                    .forEach(user -> list.add(recommendUser(user)));
            return list;
        });
    }

    static JsonObject recommendUser(long user) {
        JsonObject a = Store.account(user);
        JsonObject o = new JsonObject();
        for (String k : new String[] {"userId", "name", "gender", "nation", "birthday"}) {
            o.add(k, a.get(k));
        }
        o.addProperty("joinDtmLong", SEEN.getOrDefault(user, 0L));
        return o;
    }

    static JsonArray birthdays(Long me, boolean today, int page) {
        java.time.ZoneId utc = java.time.ZoneOffset.UTC;
        java.time.LocalDate now = java.time.LocalDate.now(utc);
        JsonArray list = new JsonArray();
        Store.FRIENDS.getOrDefault(me, java.util.Set.of()).stream().map(Store::account).filter(a -> a != null)
                .filter(a -> {
                    java.time.LocalDate b = java.time.Instant.ofEpochMilli(a.get("birthday").getAsLong()).atZone(utc).toLocalDate();
                    return !today || (b.getMonth() == now.getMonth() && b.getDayOfMonth() == now.getDayOfMonth());
                })
                .sorted(java.util.Comparator.comparing(a -> java.time.Instant.ofEpochMilli(a.get("birthday").getAsLong())
                        .atZone(utc).toLocalDate().getDayOfYear()))
                .skip(page * (long) FEED_PAGE).limit(FEED_PAGE).forEach(a -> {
                    JsonObject o = new JsonObject();
                    for (String k : new String[] {"userId", "name", "nation", "birthday"}) {
                        o.add(k, a.get(k));
                    }
                    list.add(o);
                });
        return list;
    }

    static void pointRoutes() {
        // People search: the options posted filter the other accounts, a page at a time.
        route("/meetpeople/search", r -> {
            Long me = r.user();
            JsonObject mine = Store.account(me);
            int year = java.time.Year.now(java.time.ZoneOffset.UTC).getValue();
            JsonArray list = new JsonArray();
            Store.ACCOUNTS.values().stream()
                    .filter(a -> a.get("userId").getAsLong() != me)
                    .filter(a -> !Store.BLOCKED.getOrDefault(me, java.util.Set.of()).contains(a.get("userId").getAsLong()))
                    .filter(a -> matches(r.param("gender"), a, "gender") && matches(r.param("nation"), a, "nation")
                            && matches(r.param("lives"), a, "lives") && matches(r.param("nativeLang"), a, "nativeLang")
                            && matches(r.param("practiceLang"), a, "practiceLang"))
                    .filter(a -> !"Y".equals(r.param("foreigner")) || mine == null
                            || !String.valueOf(mine.get("nation")).equals(String.valueOf(a.get("nation"))))
                    .filter(a -> {
                        int age = year - java.time.Instant.ofEpochMilli(a.get("birthday").getAsLong())
                                .atZone(java.time.ZoneOffset.UTC).getYear() + 1;
                        return age >= r.longParam("fromAge", 0) && age <= r.longParam("toAge", 200);
                    })
                    .filter(a -> r.param("tags") == null || r.param("tags").isEmpty() || java.util.Arrays.stream(
                            r.param("tags").split("[,# ]+")).filter(t -> !t.isEmpty()).allMatch(
                            t -> a.has("tags") && a.get("tags").getAsString().toLowerCase().contains(t.toLowerCase())))
                    .sorted(java.util.Comparator.comparing(a -> a.get("userId").getAsLong()))
                    .skip(r.longParam("page", 0) * SEARCH_PAGE).limit(SEARCH_PAGE).forEach(list::add);
            return list;
        });
        // Point packs on sale; a purchase is made through the store (which answers unpaid here).
        route("/point/ina/list", r -> {
            JsonArray list = new JsonArray();
            for (String[] p : PACKS) {
                JsonObject o = new JsonObject();
                o.addProperty("productId", p[0]);
                o.addProperty("title", p[1]);
                o.addProperty("description", String.valueOf(Long.parseLong(p[1]) / 10));
                o.addProperty("price", p[2]);
                list.add(o);
            }
            return list;
        });
    }

    /** A filter given as one value or a comma list ("M,F"); empty or "ALL" lets everyone through. */
    static boolean matches(String filter, JsonObject a, String key) {
        if (filter == null || filter.isEmpty() || filter.equals("ALL")) {
            return true;
        }
        String v = a.has(key) && !a.get(key).isJsonNull() ? a.get(key).getAsString() : "";
        return java.util.Arrays.asList(filter.split(",")).contains(v);
    }

    static JsonObject premiumInfo(Long user) {
        JsonObject m = MEMBERSHIPS.get(user);
        JsonObject o = m == null ? new JsonObject() : m.deepCopy();
        o.addProperty("membershipYn", m == null ? "N" : "Y");
        return o;
    }

    static boolean sentFreeToday(Long user) {
        long day = System.currentTimeMillis() / 86400000L;
        return GIFTS.stream().anyMatch(g -> g.get("from").getAsLong() == user && g.get("price").getAsLong() == 0
                && g.get("writeDtm").getAsLong() / 86400000L == day);
    }

    static JsonObject giftList(Long user, String mine, String other) {
        JsonArray list = new JsonArray();
        for (JsonObject g : GIFTS) {
            if (g.get(mine).getAsLong() == user) {
                long otherId = g.get(other).getAsLong();
                JsonObject a = Store.account(otherId);
                JsonObject o = new JsonObject();
                o.addProperty("giftCd", g.get("giftCd").getAsString());
                o.addProperty("message", g.get("message").getAsString());
                o.addProperty("userId", otherId);
                o.addProperty("name", a == null ? "" : a.get("name").getAsString());
                o.addProperty("nation", a == null ? "" : a.get("nation").getAsString());
                o.addProperty("birthday", a == null ? 0 : a.get("birthday").getAsLong());
                o.addProperty("writeDtm", g.get("writeDtm").getAsLong());
                o.addProperty("giftPoint", g.get("price").getAsLong());
                list.add(o);
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        o.add("list", list);
        return o;
    }

    static JsonObject defaults(Long id) {
        JsonObject s = new JsonObject();
        s.addProperty("userId", id);
        for (String key : new String[] {"alertSound", "alertVibration", "pushFollow", "pushChatNewMsg",
                "pushPenpalNewMsg", "pushLike", "pushPoint", "pushStoryRpl", "pushStoryCmt", "pushStoryPost", "pushNoti",
                "popCorrection", "popBest", "popPenpalReq", "requestPenpal", "pushChatNewRequest",
                "pushPenpalNewRequest", "pushAcceptPenpal", "pushDebateMessage", "guestbookPost", "relationOpen",
                "makeFriend", "friendRequest", "friendJoin", "chatLe"}) {
            s.addProperty(key, "Y");
        }
        s.addProperty("autoGifPlay", "N");
        s.addProperty("newsFeed", "FRD,PEN,FLW");
        s.addProperty("myStory", "ALL");
        s.addProperty("newChatOption", "A");
        s.addProperty("relation", "ALL");
        s.addProperty("rating", "0");
        s.addProperty("startAge", "10");
        s.addProperty("endAge", "80");
        s.addProperty("gender", "M,F");
        s.addProperty("chatNation", "ALL");
        s.addProperty("chatLives", "ALL");
        s.addProperty("chatForeign", "N");
        s.addProperty("chatNativeLang", "ALL");
        s.addProperty("chatPracticeLang", "ALL");
        s.addProperty("silentYn", "N");
        return s;
    }
}
