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
    /** Push ids the devices registered, by device id. */
    static final Map<String, String> PUSH_IDS = new ConcurrentHashMap<>();

    private MainRoutes() {
    }

    static void register() {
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
            PUSH_IDS.put(r.param("deviceId", ""), r.param("gcmId", ""));
            return "true";
        });
        route("/gcm/status", r -> String.valueOf(!PUSH_IDS.isEmpty()));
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
