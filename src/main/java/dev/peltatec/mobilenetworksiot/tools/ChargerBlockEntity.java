/*
 * Runs a solar charger block. On each tick it checks for daytime and open sky above the block,
 * banks solar energy in an internal buffer, and passes part of that buffer to items in its five
 * slots that expose an energy capability. The inventory and the energy buffer both mark the block
 * entity changed whenever they change, so saving picks them up. The rotating start slot is saved
 * with them.
 */
package dev.peltatec.mobilenetworksiot.tools;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;

@DiagnosticsInstrumented
public final class ChargerBlockEntity extends BlockEntity {
    public static final int CAPACITY = 20_000;
    public static final int SOLAR_PER_TICK = 100;
    public static final int CHARGE_PER_SLOT = 500;

    public final SimpleContainer inventory = new SimpleContainer(5) {
        // A player can use the container only while the block entity still exists, the player is
        // in the same level, and the player is within 8 blocks of the block's centre (64 is 8
        // squared).
        @Override public boolean stillValid(Player p) { return !ChargerBlockEntity.this.isRemoved()
                                                            && ChargerBlockEntity.this.level == p.level()
                                                            && ChargerBlockEntity.this.worldPosition.distToCenterSqr(p.position()) <= 64; }
    };
    /**
     * Each transfer is capped at CAPACITY / 8 = 2,500 in either direction, which covers both the
     * 100 solar input and the 500 per-slot output.
     */
    public final EnergyStorage energy = new EnergyStorage(CAPACITY, CAPACITY / 8, CAPACITY / 8) {
        @Override public int receiveEnergy(int maxReceive, boolean simulate) {
            int received = super.receiveEnergy(maxReceive, simulate);
            // Simulated or zero transfers leave the save state untouched.
            if (!simulate && received > 0) setChanged();
            return received;
        }
        @Override public int extractEnergy(int maxExtract, boolean simulate) {
            int extracted = super.extractEnergy(maxExtract, simulate);
            if (!simulate && extracted > 0) setChanged();
            return extracted;
        }
    };

    private int nextSlot;

    public ChargerBlockEntity(BlockPos pos, BlockState state) {
        super(IoTAddon.CHARGER_ENTITY.get(), pos, state);
        inventory.addListener(c -> setChanged());
    }

    public boolean solar() { return solarStatus() == 0; }

    // 0 = in sunlight, 1 = night, 2 = sky blocked above, 3 = no level or no skylight
    public int solarStatus() {
        if (level == null || !level.dimensionType().hasSkyLight()) return 3;
        // Dimensions with a fixed time use that time instead of the day time. For example, a day
        // time of 36,500 gives 36,500 mod 24,000 = 12,500, which counts as night.
        if (Math.floorMod(level.dimensionType().fixedTime().orElse(level.getDayTime()), 24_000L) >= 12_000L) return 1;
        // Scans at most 100 blocks upward and stops at the build limit. Any block that does not
        // pass skylight down counts as covered.
        for (int i = 1; i <= 100; i++) {
            BlockPos p = worldPosition.above(i);
            if (p.getY() >= level.getMaxBuildHeight()) break;
            var s = level.getBlockState(p);
            if (!s.propagatesSkylightDown(level, p)) return 2;
        }
        return 0;
    }

    public void tick() {
        boolean solar = solar();
        if (solar) energy.receiveEnergy(SOLAR_PER_TICK, false);
        // At night or under cover, the block neither collects energy nor charges items.
        if (!solar) return;
        // Round-robin over the slots, starting after the last slot that was charged first
        int firstFilled = -1;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            int slot = (nextSlot + i) % inventory.getContainerSize();
            ItemStack stack = inventory.getItem(slot);
            IEnergyStorage storage = stack.getCapability(Capabilities.EnergyStorage.ITEM);
            if (storage == null) continue;
            // The simulated extract limits the offer to what the buffer holds, so only the amount
            // the item actually accepted is removed.
            int canExtract = energy.extractEnergy(CHARGE_PER_SLOT, true);
            int accepted = storage.receiveEnergy(canExtract, false);
            if (accepted <= 0) continue;
            if (firstFilled < 0) firstFilled = slot;
            energy.extractEnergy(accepted, false);
            inventory.setChanged();
        }
        // For example, with nextSlot = 3 and slots 4 and 1 accepting energy, firstFilled is 4, so
        // nextSlot becomes 0. If no slot accepts, the start slot stays where it is.
        if (firstFilled >= 0) nextSlot = (firstFilled + 1) % inventory.getContainerSize();
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("items", inventory.createTag(registries));
        tag.put("energy", energy.serializeNBT(registries));
        tag.putInt("nextSlot", nextSlot);
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        inventory.fromTag(tag.getList("items", Tag.TAG_COMPOUND), registries);
        // When the tag has no energy entry, the buffer keeps its current value.
        if (tag.contains("energy")) energy.deserializeNBT(registries, tag.get("energy"));
        // floorMod keeps the restored slot in the range 0..4, even for a negative saved value.
        nextSlot = Math.floorMod(tag.getInt("nextSlot"), inventory.getContainerSize());
    }
}
