// Stand-in for Create's ItemRequirement (com.simibubi.create.content.schematics.requirement): the items placing a block costs.
// A block costs one of its item; air costs nothing; a block without an item cannot be placed (invalid).
package com.simibubi.create.content.schematics.requirement;

import java.util.Collections;
import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ItemRequirement {
    public static final ItemRequirement NONE = new ItemRequirement(Collections.emptyList());
    public static final ItemRequirement INVALID = new ItemRequirement(Collections.emptyList());

    protected final List<StackRequirement> requiredItems;

    public ItemRequirement(List<StackRequirement> requiredItems) {
        this.requiredItems = requiredItems;
    }

    public ItemRequirement(StackRequirement requirement) {
        this(List.of(requirement));
    }

    public ItemRequirement(ItemUseType usage, ItemStack stack) {
        this(new StackRequirement(stack, usage));
    }

    public ItemRequirement(ItemUseType usage, Item item) {
        this(usage, new ItemStack(item));
    }

    /**
     * In this stub the block entity is ignored and each block but air costs one of its item;
     * Create also asks special blocks and block entities and counts a double slab as two.
     */
    public static ItemRequirement of(BlockState state, BlockEntity be) {
        Block block = state.getBlock();
        if (state.isAir()) {
            return NONE;
        }
        Item item = block.asItem();
        if (item == null || item == Items.AIR) {
            return INVALID;
        }
        return new ItemRequirement(ItemUseType.CONSUME, item);
    }

    public boolean isEmpty() {
        return this != INVALID && requiredItems.isEmpty();
    }

    public boolean isInvalid() {
        return this == INVALID;
    }

    public List<StackRequirement> getRequiredItems() {
        return requiredItems;
    }

    public enum ItemUseType {
        CONSUME, DAMAGE
    }

    public static class StackRequirement {
        public final ItemStack stack;
        public final ItemUseType usage;

        public StackRequirement(ItemStack stack, ItemUseType usage) {
            this.stack = stack;
            this.usage = usage;
        }
    }
}
