// Stand-in for Jade's Accessor (snownee.jade.api): what is looked at, by whom, with the server's data.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public interface Accessor<T extends HitResult> {
    Level getLevel();

    Player getPlayer();

    CompoundTag getServerData();
}
