/* Stand-in server paths for the app's start: server check, version check, sign-up, sign-in, sign-out. */
package stubserver;

import static stubserver.StubServer.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;

final class StartRoutes {
    /** E-mails a password reset was sent to, in order. */
    static final java.util.List<String> RESETS = new java.util.concurrent.CopyOnWriteArrayList<>();

    private StartRoutes() {
    }

    static void register() {
        // Not an app path: tests and the start set the server's state here (serverDown text, versions).
        route("/stub/state", r -> {
            for (Map.Entry<String, String> e : r.params.entrySet()) {
                if (e.getValue() == null || e.getValue().isEmpty()) {
                    Store.STATE.remove(e.getKey());
                } else {
                    Store.STATE.put(e.getKey(), e.getValue());
                }
            }
            return "true";
        });
        // Not an app path: a test starts as a new phone, on which nobody has signed in.
        route("/stub/signout", r -> {
            Store.lastSignIn = null;
            return "true";
        });
        route("/config/server", r -> {
            String down = Store.STATE.get("serverDown");
            JsonObject o = new JsonObject();
            o.addProperty("idx", 3);
            o.addProperty("languageExchangeOenPostFlag", "com.velvonia.app.mgf");
            o.addProperty("meetingFlag", down == null ? "N" : "Y");
            o.addProperty("languageExchangeFlag", down);
            return o;
        });
        route("/app-version/android", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("version", Store.STATE.getOrDefault("version", "1"));
            o.addProperty("versionForced", Store.STATE.getOrDefault("versionForced", "1"));
            return o;
        });
        route("/user/registration", r -> {
            String email = r.param("email");
            if (Store.BY_EMAIL.containsKey(email)) {
                return "EMAIL_EXIST";
            }
            long id = Store.IDS.incrementAndGet();
            JsonObject a = new JsonObject();
            a.addProperty("userId", id);
            for (String key : new String[] {"name", "gender", "nation", "lives", "nativeLang", "practiceLang",
                    "email", "timeZone", "snsType", "interest", "purpose", "osFlag", "phone"}) {
                a.addProperty(key, r.param(key));
            }
            a.addProperty("birthday", r.longParam("birthday", 0));
            a.addProperty("practiceLevel", (int) r.longParam("practiceLevel", 1));
            a.addProperty("recommendNum", "MGF" + id);
            a.addProperty("membershipYn", "N");
            a.addProperty("memberYn", "N");
            a.addProperty("limitChatCnt", 10);
            a.addProperty("limitTranslateCnt", 10);
            a.addProperty("limitUserPageCnt", 10);
            a.add("profilePicList", new JsonArray());
            if (r.files.containsKey("img")) {
                MainRoutes.PICTURES.put(id + "/1", r.files.get("img"));
                a.getAsJsonArray("profilePicList").add("1");
                a.addProperty("defaultProfilePic", "1");
            }
            a.add("backgroundPicList", new JsonArray());
            Store.ACCOUNTS.put(id, a);
            Store.BY_EMAIL.put(email, id);
            Store.PASSWORDS.put(id, r.param("password", ""));
            r.signIn(id);
            return a.toString();
        });
        route("/user/login/anytalk", r -> {
            Long id = Store.BY_EMAIL.get(r.param("email", ""));
            if (id == null || !Store.PASSWORDS.get(id).equals(r.param("password"))) {
                return "NOT_REGISTERED";
            }
            r.signIn(id);
            return Store.account(id).toString();
        });
        route("/user/account", r -> {
            JsonObject a = Store.account(r.user());
            return a == null ? "USER_LOGIN_INVALID" : a.toString();
        });
        route("/user/logout", r -> {
            Store.SESSIONS.values().removeAll(Collections.singleton(r.user()));
            Store.lastSignIn = null;
            return "true";
        });
        route("/resetpassword", r -> {
            String email = r.param("email", "");
            if (!Store.BY_EMAIL.containsKey(email)) {
                return "false";
            }
            RESETS.add(email);
            return "true";
        });
        // Not an app path: which e-mails asked for a password reset (a reset mail would go there).
        route("/stub/resets", r -> String.join(",", RESETS));
        route("/fs/block/list/userid", r -> {
            Long id = r.params.containsKey("userId") ? r.longParam("userId", 0) : r.user();
            return Store.BLOCKED.getOrDefault(id, Collections.emptySet());
        });
    }
}
