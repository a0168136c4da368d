// Stand-in for Minecraft's Sheep (net.minecraft.world.entity.animal): a breedable farm animal.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.Level;

public class Sheep extends Animal {
    public Sheep(EntityType<? extends Sheep> type, Level level) {
        super(type, level);
    }

    @Override
    protected float defaultMaxHealth() {
        return 8f;
    }

    @Override
    protected java.util.List<ItemStack> deathLoot(net.minecraft.util.RandomSource random) {
        // Drops only mutton; Minecraft's Sheep also drops wool of its color unless sheared.
        return java.util.List.of(new ItemStack(Items.MUTTON, 1 + random.nextInt(2)));
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(ItemTags.SHEEP_FOOD);
    }

    @Override
    public Sheep getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return EntityType.SHEEP.create(level);
    }
}
