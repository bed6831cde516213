/* Stand-in server paths for me, meet people, membership and points. */
package stubserver;

import static stubserver.StubServer.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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
    static final String[][] SHOP = {{"DEF", "rose", "0"}, {"FLW", "tulip", "100"}, {"FLW", "bouquet", "500"},
            {"CAK", "cake", "1000"}};
    /** Premium terms sold: product, term, points, store price. */
    static final String[][] TERMS = {{"mgf_monthly", "MO", "3000", "$2.99"}, {"mgf_yearly", "YR", "30000", "$29.99"},
            {"mgf_lifetime", "LT", "90000", "$89.99"}};
    /** Story themes, one a day. */
    static final String[] THEMES = {"What did you cook this week?", "Your favourite place in town",
            "A word you learned today"};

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
            o.add("userWhatsNewDTO", news);
            return o;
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
                o.addProperty("price", g.get("price").getAsLong());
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
