/* Stand-in server paths for the app's start: server check, version check, sign-up, sign-in, sign-out. */
package stubserver;

final class StartRoutes {
    private StartRoutes() {
    }

    static void register() {
    }
}
