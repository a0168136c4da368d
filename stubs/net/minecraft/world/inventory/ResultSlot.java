// Stand-in for Minecraft's ResultSlot (net.minecraft.world.inventory): taking the result consumes one of each grid item.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;

public class ResultSlot extends Slot {
    private final CraftingContainer craftSlots;
    private final Player player;
    private int removeCount;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        return false;
    }

    @Override
    public ItemStack remove(int amount) {
        if (hasItem()) {
            removeCount += Math.min(amount, getItem().getCount());
        }
        return super.remove(amount);
    }

    @Override
    protected void onQuickCraft(ItemStack stack, int amount) {
        removeCount += amount;
        checkTakeAchievements(stack);
    }

    /**
     * Unlike Minecraft, taking a result here awards no used recipes to the player, and only
     * onCraftedBy runs, with the count taken since the last reset.
     */
    @Override
    protected void checkTakeAchievements(ItemStack stack) {
        if (removeCount > 0) {
            stack.onCraftedBy(player.level(), player, removeCount);
        }
        removeCount = 0;
    }

    @Override
    public void onTake(Player player, ItemStack stack) {
        checkTakeAchievements(stack);
        CraftingInput.Positioned positioned = craftSlots.asPositionedCraftInput();
        CraftingInput input = positioned.input();
        NonNullList<ItemStack> remaining = player.level().getRecipeManager()
                .getRemainingItemsFor(RecipeType.CRAFTING, input, player.level());
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int index = x + positioned.left() + (y + positioned.top()) * craftSlots.getWidth();
                ItemStack current = craftSlots.getItem(index);
                ItemStack rest = remaining.get(x + y * input.width());
                if (!current.isEmpty()) {
                    craftSlots.removeItem(index, 1);
                    current = craftSlots.getItem(index);
                }
                if (!rest.isEmpty()) {
                    if (current.isEmpty()) {
                        craftSlots.setItem(index, rest);
                    } else if (ItemStack.isSameItemSameComponents(current, rest)) {
                        rest.grow(current.getCount());
                        craftSlots.setItem(index, rest);
                    } else if (!player.getInventory().add(rest)) {
                        player.drop(rest, false);
                    }
                }
            }
        }
    }
}
