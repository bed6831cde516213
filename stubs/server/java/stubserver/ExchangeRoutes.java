/* Stand-in server paths for exchange: penpals, the correction market, daily pick, the translation market and the translator. */
package stubserver;

final class ExchangeRoutes {
    private ExchangeRoutes() {
    }

    static void register() {
    }
}
