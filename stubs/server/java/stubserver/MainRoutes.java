/* Stand-in server paths for the main screen's shell: sections' first pages, notifications, notices, help, ads, stickers and gifts preload. */
package stubserver;

import static stubserver.StubServer.prefix;
import static stubserver.StubServer.route;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

final class MainRoutes {
    /** Notices the operator posted, oldest first. */
    static final List<JsonObject> NOTICES = new CopyOnWriteArrayList<>();
    static final int NOTICE_PAGE = 10;
    /** Image requests served, by path (the preload fetches each sticker and gift once). */
    static final Map<String, Integer> IMAGES_SERVED = new ConcurrentHashMap<>();
    /** Profile pictures as members uploaded them, by "{userId}/{picture name}". */
    static final Map<String, byte[]> PICTURES = new ConcurrentHashMap<>();
    /** Push ids registered, by account and device ("userId/deviceId"). */
    static final Map<String, String> PUSH_IDS = new ConcurrentHashMap<>();
    /** The point table: what each action earns or costs, by point code (the operator sets them). */
    static final Map<String, Integer> POINT_CODES = new java.util.TreeMap<>(Map.ofEntries(
            Map.entry("M010", 500), Map.entry("A030", 10), Map.entry("M040", 100), Map.entry("A035", 5),
            Map.entry("A036", 5), Map.entry("A037", 5), Map.entry("A025", 10), Map.entry("A170", 200),
            Map.entry("A140", 200), Map.entry("A100", 100), Map.entry("M120", 2), Map.entry("A120", 100),
            Map.entry("A110", 100), Map.entry("M180", 100), Map.entry("A125", 100), Map.entry("M100", 50),
            Map.entry("M110", 50), Map.entry("A180", 10), Map.entry("M130", 1000), Map.entry("M150", 5),
            Map.entry("A192", 300), Map.entry("A220", 1000), Map.entry("A230", 1000), Map.entry("A240", 500),
            Map.entry("M160", 100), Map.entry("M161", 300), Map.entry("M162", 500)));

    private MainRoutes() {
    }

    static void register() {
        // Not an app path: the paths the app called that the stand-in has no answer for.
        route("/stub/missed", r -> new java.util.TreeSet<>(StubServer.MISSED));
        // Not an app path: the operator posts a notice here (title, content, version); popup=Y marks
        // it on every account, so the app shows it once at its next start.
        route("/stub/notice", r -> {
            JsonObject n = new JsonObject();
            n.addProperty("noticeCd", NOTICES.size() + 1L);
            n.addProperty("title", r.param("title"));
            n.addProperty("content", r.param("content"));
            n.addProperty("version", r.param("version", ""));
            n.addProperty("osFlag", r.param("osFlag", "AND"));
            n.addProperty("writeDtm", System.currentTimeMillis());
            NOTICES.add(n);
            if ("Y".equals(r.param("popup"))) {
                Store.ACCOUNTS.values().forEach(a -> a.addProperty("noticeCd", n.get("noticeCd").getAsLong()));
            }
            return n;
        });
        route("/notice/list", r -> {
            List<JsonObject> mine = new ArrayList<>();
            for (int i = NOTICES.size() - 1; i >= 0; i--) {
                String os = NOTICES.get(i).get("osFlag").getAsString();
                if (os.equals(r.param("osFlag", "AND")) || os.equals("ALL")) {
                    mine.add(NOTICES.get(i));
                }
            }
            int from = (int) r.longParam("page", 0) * NOTICE_PAGE;
            return mine.subList(Math.min(from, mine.size()), Math.min(from + NOTICE_PAGE, mine.size()));
        });
        route("/notice/view", r -> {
            long cd = r.longParam("noticeCd", 0);
            return cd < 1 || cd > NOTICES.size() ? "false" : NOTICES.get((int) cd - 1);
        });
        route("/ad-list", r -> {
            JsonArray kinds = new JsonArray();
            for (String k : Store.STATE.getOrDefault("ads", "admob").split(",")) {
                kinds.add(k);
            }
            return kinds;
        });
        route("/gcm", r -> {
            PUSH_IDS.put(r.user() + "/" + r.param("deviceId", ""), r.param("gcmId", ""));
            return "true";
        });
        // Whether the signed-in account has a push id on some device.
        route("/gcm/status", r -> String.valueOf(PUSH_IDS.entrySet().stream()
                .anyMatch(e -> e.getKey().startsWith(r.user() + "/") && !e.getValue().isEmpty())));
        // Not an app path: the operator sets one point code's value (pointCd, value).
        route("/stub/pointcode", r -> {
            synchronized (POINT_CODES) {
                POINT_CODES.put(r.param("pointCd"), (int) r.longParam("value", 0));
            }
            return "true";
        });
        route("/point/code/list", r -> {
            JsonArray table = new JsonArray();
            synchronized (POINT_CODES) {
                POINT_CODES.forEach((cd, value) -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("pointCd", cd);
                    o.addProperty("value", value);
                    table.add(o);
                });
            }
            return table;
        });
        // Profile photos /userProfile/{userId}/{photo|pic}[_thumb] and backgrounds /userbackground/{userId}/{pic}:
        // an image for each picture the account holds, the one uploaded where it was kept.
        prefix("/userProfile/", r -> {
            byte[] kept = kept(r.tail);
            return kept != null ? kept : image(r.path, picture(r.tail, "profilePicList"));
        });
        prefix("/userbackground/", r -> image(r.path, picture(r.tail, "backgroundPicList")));
        // Sticker images /sticker/{categoryCd}/{stickerCd} and gift images /gift/image/{giftCd}; the
        // sticker lists and sales are ChatRoutes', the gift shop MeRoutes'.
        prefix("/sticker/", r -> image(r.path, known(r.tail.replaceFirst("/.*", ""), r.tail.replaceFirst(".*/", ""))));
        prefix("/gift/image/", r -> image(r.path, giftKnown(r.tail)));
    }

    private static boolean known(String cat, String cd) {
        // The sticker packs on sale (ChatRoutes.STICKER_PACKS), two stickers each: <pack>01, <pack>02.
        return java.util.Arrays.stream(ChatRoutes.STICKER_PACKS)
                .anyMatch(p -> p[0].equals(cat) && (cd.equals(p[0] + "01") || cd.equals(p[0] + "02")));
    }

    private static boolean picture(String tail, String listName) {
        String[] parts = tail.split("/");
        JsonObject a = parts.length < 2 || !parts[0].matches("\\d+") ? null : Store.account(Long.parseLong(parts[0]));
        if (a == null || !a.has(listName) || !a.get(listName).isJsonArray()) {
            return false;
        }
        JsonArray pics = a.getAsJsonArray(listName);
        String name = parts[1].replaceFirst("_thumb$", "");
        return name.equals("photo") ? pics.size() > 0 : pics.contains(new com.google.gson.JsonPrimitive(name));
    }

    /** The uploaded picture {userId}/{pic|photo}[_thumb] names (photo: the first), if it was kept. */
    private static byte[] kept(String tail) {
        if (!picture(tail, "profilePicList")) {
            return null;
        }
        String[] parts = tail.replaceFirst("_thumb$", "").split("/");
        String name = parts[1].equals("photo")
                ? Store.account(Long.parseLong(parts[0])).getAsJsonArray("profilePicList").get(0).getAsString() : parts[1];
        return PICTURES.get(parts[0] + "/" + name);
    }

    private static boolean giftKnown(String cd) {
        return java.util.Arrays.stream(MeRoutes.SHOP).anyMatch(g -> g[1].equals(cd));
    }

    /** A small PNG of its own colour for each known code; an unknown code has no image. */
    private static Object image(String path, boolean known) throws Exception {
        if (!known) {
            return "no such image";
        }
        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Color color = new Color(path.hashCode() | 0xff000000, true);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        IMAGES_SERVED.merge(path, 1, Integer::sum);
        return out.toByteArray();
    }
}
