// Stand-in for Minecraft's Cow (net.minecraft.world.entity.animal): a breedable farm animal.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.Level;

public class Cow extends Animal {
    /**
     * No bucket milking here: this Cow never overrides mobInteract, unlike Minecraft's, which
     * fills a bucket with milk.
     */
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    @Override
    protected float defaultMaxHealth() {
        return 10f;
    }

    @Override
    protected java.util.List<ItemStack> deathLoot(net.minecraft.util.RandomSource random) {
        return java.util.List.of(new ItemStack(Items.BEEF, 1 + random.nextInt(3)), new ItemStack(Items.LEATHER, random.nextInt(3)));
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(ItemTags.COW_FOOD);
    }

    @Override
    public Cow getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return EntityType.COW.create(level);
    }
}
