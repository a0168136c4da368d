// Stand-in for Lootr's LootrAPI (noobanidus.mods.lootr.common.api): resolves a block entity to its Lootr container view, or null.
package noobanidus.mods.lootr.common.api;

import net.minecraft.world.level.block.entity.BlockEntity;
import noobanidus.mods.lootr.common.api.data.blockentity.ILootrBlockEntity;

public final class LootrAPI {
    private LootrAPI() {}

    public static ILootrBlockEntity resolveBlockEntity(BlockEntity blockEntity) {
        return blockEntity instanceof ILootrBlockEntity lootr ? lootr : null;
    }
}
