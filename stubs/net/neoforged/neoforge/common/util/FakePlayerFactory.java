// Stand-in for NeoForge's FakePlayerFactory (net.neoforged.neoforge.common.util): one cached FakePlayer per level and profile.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public class FakePlayerFactory {
    /**
     * Never emptied here; NeoForge's factory drops a level's players on unload.
     */
    private static final Map<Key, FakePlayer> PLAYERS = new HashMap<>();

    private record Key(ServerLevel level, UUID id, String name) {
    }

    public static synchronized FakePlayer get(ServerLevel level, GameProfile profile) {
        return PLAYERS.computeIfAbsent(new Key(level, profile.getId(), profile.getName()), k -> new FakePlayer(level, profile));
    }
}
