// Stand-in for NeoForge's FakePlayer (net.neoforged.neoforge.common.util): a server player with no client, used by
// machines to act in the world with an owner's identity. Not in the level's player list; does not tick.
package net.neoforged.neoforge.common.util;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends ServerPlayer {
    public FakePlayer(ServerLevel level, GameProfile name) {
        super(level.getServer(), level, name, ClientInformation.createDefault());
    }

    @Override
    public void tick() {
    }
}
