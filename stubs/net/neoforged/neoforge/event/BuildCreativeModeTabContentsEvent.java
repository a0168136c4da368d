// Stand-in for NeoForge's BuildCreativeModeTabContentsEvent (net.neoforged.neoforge.event): mods add stacks to a
// creative tab; accepted stacks are kept in order in getEntries().
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey) {
        this.tab = tab;
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /**
     * Stacks of any count and repeated stacks are kept here; the game's tab builder rejects both.
     */
    public void accept(ItemStack stack) {
        if (stack.isEmpty()) throw new IllegalArgumentException("empty stack in creative tab " + tabKey);
        entries.add(stack);
    }

    public void accept(ItemLike item) {
        accept(new ItemStack(item));
    }

    public List<ItemStack> getEntries() {
        return entries;
    }
}
