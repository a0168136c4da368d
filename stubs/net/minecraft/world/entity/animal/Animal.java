// Stand-in for Minecraft's Animal (net.minecraft.world.entity.animal): feeding puts it in love; two in love nearby breed.
package net.minecraft.world.entity.animal;

import java.util.List;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;
    private UUID loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    public abstract boolean isFood(ItemStack stack);

    @Override
    protected float defaultMaxHealth() {
        return 10f;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (getAge() != 0) {
            inLove = 0;
        }
        if (inLove > 0) {
            inLove--;
            if (!level().isClientSide && inLove > 0) {
                tryBreed();
            }
        }
    }

    /** Stand-in for the breed goal: mates with the nearest same-type animal in love within 8 blocks. */
    private void tryBreed() {
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        // Breeds at once with the first entity listed; Minecraft's breed goal picks the closest
        // partner, walks to it and breeds after a delay.
        List<? extends Animal> partners = server.getEntitiesOfClass(getClass(), getBoundingBox().inflate(8.0),
                other -> other != this && other.canMate(this));
        if (!partners.isEmpty()) {
            spawnChildFromBreeding(server, partners.get(0));
        }
    }

    public void spawnChildFromBreeding(ServerLevel level, Animal partner) {
        // Unlike Minecraft, no experience orbs, statistics or advancement triggers come from
        // breeding here.
        AgeableMob child = getBreedOffspring(level, partner);
        setAge(6000);
        partner.setAge(6000);
        resetLove();
        partner.resetLove();
        if (child != null) {
            child.setBaby(true);
            child.moveTo(getX(), getY(), getZ(), 0f, 0f);
            level.addFreshEntity(child);
        }
    }

    /** Stand-in for the loot table: what an adult drops on death (none by default). */
    protected List<ItemStack> deathLoot(net.minecraft.util.RandomSource random) {
        return List.of();
    }

    @Override
    protected void dropAllDeathLoot(net.minecraft.world.damagesource.DamageSource source) {
        if (!isBaby() && !level().isClientSide) {
            for (ItemStack stack : deathLoot(level().getRandom())) {
                if (!stack.isEmpty()) {
                    spawnAtLocation(stack);
                }
            }
        }
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isFood(stack)) {
            if (!level().isClientSide && getAge() == 0 && canFallInLove()) {
                usePlayerItem(player, hand, stack);
                setInLove(player);
                return InteractionResult.SUCCESS;
            }
            if (isBaby()) {
                usePlayerItem(player, hand, stack);
                ageUp((int) (-getAge() / 20 * 0.1f));
                return InteractionResult.sidedSuccess(level().isClientSide);
            }
            if (level().isClientSide) {
                return InteractionResult.CONSUME;
            }
        }
        return super.mobInteract(player, hand);
    }

    protected void usePlayerItem(Player player, InteractionHand hand, ItemStack stack) {
        stack.consume(1, player);
    }

    public boolean canFallInLove() {
        return inLove <= 0;
    }

    public void setInLove(Player player) {
        inLove = 600;
        loveCause = player == null ? null : player.getUUID();
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    public void resetLove() {
        inLove = 0;
    }

    public boolean canMate(Animal other) {
        return other != this && other.getClass() == getClass() && isInLove() && other.isInLove();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("InLove", inLove);
        if (loveCause != null) {
            tag.putUUID("LoveCause", loveCause);
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inLove = tag.getInt("InLove");
        loveCause = tag.hasUUID("LoveCause") ? tag.getUUID("LoveCause") : null;
    }
}
