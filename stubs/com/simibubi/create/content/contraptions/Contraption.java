// Stand-in for Create's Contraption (com.simibubi.create.content.contraptions): the blocks (relative to the anchor) a contraption carries.
// Actor/interactor entries are kept untyped (Create pairs them with its movement classes, absent here).
package com.simibubi.create.content.contraptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo;

public abstract class Contraption {
    protected final Map<BlockPos, StructureBlockInfo> blocks = new HashMap<>();
    protected final List<Map.Entry<StructureBlockInfo, Object>> actors = new ArrayList<>();
    protected final Map<BlockPos, Object> interactors = new HashMap<>();
    protected final List<BlockPos> seats = new ArrayList<>();

    public Map<BlockPos, StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public List<Map.Entry<StructureBlockInfo, Object>> getActors() {
        return actors;
    }

    public Map<BlockPos, Object> getInteractors() {
        return interactors;
    }

    public List<BlockPos> getSeats() {
        return seats;
    }
}
