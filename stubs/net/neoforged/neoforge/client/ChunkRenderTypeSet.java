// Stand-in for NeoForge's ChunkRenderTypeSet (net.neoforged.neoforge.client): an ordered set of block render types.
package net.neoforged.neoforge.client;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.RenderType;

public final class ChunkRenderTypeSet implements Iterable<RenderType> {
    private final Set<RenderType> types;

    private ChunkRenderTypeSet(Set<RenderType> types) {
        this.types = types;
    }

    public static ChunkRenderTypeSet of(RenderType... types) {
        // This stub iterates in argument order; NeoForge's set iterates in chunk-layer order,
        // whatever order the types are given in.
        return new ChunkRenderTypeSet(new LinkedHashSet<>(List.of(types)));
    }

    public boolean isEmpty() {
        return types.isEmpty();
    }

    public boolean contains(RenderType type) {
        return types.contains(type);
    }

    @Override
    public Iterator<RenderType> iterator() {
        return types.iterator();
    }
}
