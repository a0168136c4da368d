// Stand-in for Minecraft's AbstractClientPlayer (net.minecraft.client.player): a player living in a client level.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0f, profile);
        this.clientLevel = level;
    }

    /** The game mode the client knows for this player (survival unless the local game mode says otherwise). */
    protected GameType gameType() {
        return GameType.SURVIVAL;
    }

    @Override
    public boolean isSpectator() {
        return gameType() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameType() == GameType.CREATIVE;
    }
}
