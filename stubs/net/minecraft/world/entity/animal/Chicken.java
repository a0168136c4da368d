// Stand-in for Minecraft's Chicken (net.minecraft.world.entity.animal): a breedable farm animal.
package net.minecraft.world.entity.animal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.Level;

public class Chicken extends Animal {
    /**
     * No egg laying here, unlike Minecraft's Chicken, which drops an egg every few minutes.
     */
    public Chicken(EntityType<? extends Chicken> type, Level level) {
        super(type, level);
    }

    @Override
    protected float defaultMaxHealth() {
        return 4f;
    }

    @Override
    protected java.util.List<ItemStack> deathLoot(net.minecraft.util.RandomSource random) {
        return java.util.List.of(new ItemStack(Items.CHICKEN), new ItemStack(Items.FEATHER, random.nextInt(3)));
    }

    @Override
    public boolean isFood(ItemStack stack) {
        return stack.is(ItemTags.CHICKEN_FOOD);
    }

    @Override
    public Chicken getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return EntityType.CHICKEN.create(level);
    }
}
