/* What the stand-in server keeps in memory: accounts, passwords, sessions, and each area's posts. */
package stubserver;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Store {
    static final AtomicLong IDS = new AtomicLong(1000);
    static final Map<Long, JsonObject> ACCOUNTS = new ConcurrentHashMap<>();
    static final Map<String, Long> BY_EMAIL = new ConcurrentHashMap<>();
    static final Map<Long, String> PASSWORDS = new ConcurrentHashMap<>();
    static final Map<String, Long> SESSIONS = new ConcurrentHashMap<>();
    static final Map<Long, Set<Long>> BLOCKED = new ConcurrentHashMap<>();
    /** Each account's point balance (shared by every area that sells for points). */
    static final Map<Long, Long> POINTS = new ConcurrentHashMap<>();
    /** The account that signed in last on this device (the stand-in serves one device). */
    static volatile Long lastSignIn;
    /** Settings a test or the start sets through /stub/state: server-down text, versions. */
    static final Map<String, String> STATE = new ConcurrentHashMap<>();
    /** Friends, both ways, and friend requests waiting: the asked account -> those who asked. */
    static final Map<Long, Set<Long>> FRIENDS = new ConcurrentHashMap<>();
    static final Map<Long, Set<Long>> FRIEND_REQUESTS = new ConcurrentHashMap<>();

    private Store() {
    }

    static JsonObject account(Long userId) {
        return userId == null ? null : ACCOUNTS.get(userId);
    }
}
