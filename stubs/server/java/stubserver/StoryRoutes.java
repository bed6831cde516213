/* Stand-in server paths for stories, guestbooks, agora debates and friends. */
package stubserver;

final class StoryRoutes {
    private StoryRoutes() {
    }

    static void register() {
    }
}
