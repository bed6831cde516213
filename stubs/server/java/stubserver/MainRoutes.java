/* Stand-in server paths for the main screen's shell: sections' first pages, notifications, notices, help, ads, stickers and gifts preload. */
package stubserver;

final class MainRoutes {
    private MainRoutes() {
    }

    static void register() {
    }
}
