/* Stand-in server paths for me, meet people, membership and points. */
package stubserver;

final class MeRoutes {
    private MeRoutes() {
    }

    static void register() {
    }
}
