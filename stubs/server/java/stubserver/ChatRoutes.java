/* Stand-in server paths for chat (REST /chat2 and /ch, sessions) and chat notes. */
package stubserver;

final class ChatRoutes {
    private ChatRoutes() {
    }

    static void register() {
    }
}
