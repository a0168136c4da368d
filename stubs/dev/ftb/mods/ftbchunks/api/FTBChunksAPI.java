// Stand-in for FTB Chunks' FTBChunksAPI (dev.ftb.mods.ftbchunks.api): entry point to the server's claim manager.
package dev.ftb.mods.ftbchunks.api;

public final class FTBChunksAPI {
    private static final API INSTANCE = new API() {
        private final ClaimedChunkManager manager = new ClaimedChunkManager();

        @Override
        public ClaimedChunkManager getManager() {
            return manager;
        }
    };

    private FTBChunksAPI() {}

    public static API api() {
        return INSTANCE;
    }

    public interface API {
        ClaimedChunkManager getManager();
    }
}
