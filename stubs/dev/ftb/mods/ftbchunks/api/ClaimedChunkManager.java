// Stand-in for FTB Chunks' ClaimedChunkManager (dev.ftb.mods.ftbchunks.api): claims per dimension and chunk; an action in a
// claimed chunk is prevented for anyone outside the owning team unless the team opened that protection.
package dev.ftb.mods.ftbchunks.api;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class ClaimedChunkManager {
    private final Map<ResourceKey<Level>, Map<ChunkPos, ClaimedChunk>> claims = new HashMap<>();

    public synchronized ClaimedChunk getChunk(ResourceKey<Level> dimension, ChunkPos chunk) {
        Map<ChunkPos, ClaimedChunk> chunks = claims.get(dimension);
        return chunks == null ? null : chunks.get(chunk);
    }

    public boolean shouldPreventInteraction(Entity actor, InteractionHand hand, BlockPos pos, Protection protection, Entity targetEntity) {
        if (actor == null || actor.level() == null) {
            return false;
        }
        ClaimedChunk claimed = getChunk(actor.level().dimension(), new ChunkPos(pos));
        return claimed != null && !claimed.isMember(actor.getUUID()) && !claimed.isOpen(protection);
    }
}
