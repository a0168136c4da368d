package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.automation.MachineStorage;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

@DiagnosticsInstrumented
public final class NbtMaterials {
    public NbtMaterials() {
    }

    /**
     * Walks the tag tree depth-first. A compound that looks like an item stack is charged as one
     * stack and its own nested tags are not scanned, so items held inside it are not charged
     * again.
     */
    private static void collect(ServerLevel level, Tag tag, List<ItemStack> result) {
        if (tag instanceof CompoundTag compound) {
            // A compound with an item id and a count is treated as an item stack.
            if (compound.contains("id", Tag.TAG_STRING)
                    && (compound.contains("count", Tag.TAG_ANY_NUMERIC)
                            || compound.contains("Count", Tag.TAG_ANY_NUMERIC))) {
                ItemStack stack = ItemStack.parseOptional(level.registryAccess(), compound);
                if (stack.isEmpty()) {
                    // An id that parses to an empty stack aborts the whole scan rather than being
                    // skipped.
                    throw new IllegalArgumentException("iot.builder.unknown_item: " + compound.getString("id"));
                }
                result.add(stack.copy());
                return;
            }
            for (String key : compound.getAllKeys()) {
                collect(level, compound.get(key), result);
            }
        } else if (tag instanceof ListTag list) {
            for (Tag value : list) {
                collect(level, value, result);
            }
        }
    }

    public static List<ItemStack> requirements(ServerLevel level, CompoundTag nbt) {
        ArrayList<ItemStack> result = new ArrayList<>();
        collect(level, nbt, result);
        return result;
    }

    /**
     * Returns null when any stack is short, after returning everything already taken. An unknown
     * item throws from requirements before anything is taken.
     */
    public static List<ItemStack> pay(ServerLevel level, DeviceRecord device, CompoundTag nbt) {
        ArrayList<ItemStack> paid = new ArrayList<>();
        for (ItemStack required : requirements(level, nbt)) {
            ItemStack taken = MachineStorage.takeExact(level, device, required, required.getCount());
            if (taken.isEmpty()) {
                refund(level, device, paid);
                return null;
            }
            paid.add(taken);
        }
        return paid;
    }

    public static void refund(ServerLevel level, DeviceRecord device, List<ItemStack> paid) {
        for (ItemStack stack : paid) {
            MachineStorage.deposit(level, device, stack);
            // Whatever is still in the stack after deposit is dropped at the device position, so
            // nothing paid is lost.
            if (!stack.isEmpty()) {
                Block.popResource(level, device.position, stack);
            }
        }
    }
}
