// Stand-in for Mekanism's TileComponentUpgrade (mekanism.common.tile.component): installed upgrades of the supported kinds
// (each at most its kind's maximum) and the upgrade input/output slots.
package mekanism.common.tile.component;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import mekanism.api.Upgrade;
import mekanism.api.inventory.IInventorySlot;
import mekanism.common.inventory.slot.BasicInventorySlot;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public class TileComponentUpgrade implements ITileComponent {
    private final Set<Upgrade> supported;
    private final Map<Upgrade, Integer> upgrades = new EnumMap<>(Upgrade.class);
    /**
     * Both slots here are plain slots that take any item, whereas Mekanism's upgrade slot accepts
     * only upgrade items of the kinds the machine supports.
     */
    private final BasicInventorySlot upgradeSlot = new BasicInventorySlot();
    private final BasicInventorySlot upgradeOutputSlot = new BasicInventorySlot();

    public TileComponentUpgrade(Set<Upgrade> supported) {
        this.supported = Set.copyOf(supported);
    }

    @Override
    public String getComponentKey() {
        return "componentUpgrade";
    }

    public boolean supports(Upgrade upgrade) {
        return supported.contains(upgrade);
    }

    public int getUpgrades(Upgrade upgrade) {
        return upgrades.getOrDefault(upgrade, 0);
    }

    public IInventorySlot getUpgradeSlot() {
        return upgradeSlot;
    }

    public IInventorySlot getUpgradeOutputSlot() {
        return upgradeOutputSlot;
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider provider) {
        upgrades.clear();
        ListTag list = tag.getList("upgrades", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            int type = entry.getInt("type");
            if (type >= 0 && type < Upgrade.values().length && supports(Upgrade.values()[type])) {
                Upgrade upgrade = Upgrade.values()[type];
                int amount = Math.min(entry.getInt("amount"), upgrade.getMax());
                if (amount > 0) {
                    upgrades.put(upgrade, amount);
                }
            }
        }
        BasicInventorySlot.readSlots(tag.getList("Items", Tag.TAG_COMPOUND), List.of(upgradeSlot, upgradeOutputSlot), provider);
    }

    @Override
    public CompoundTag write(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (!upgrades.isEmpty()) {
            ListTag list = new ListTag();
            upgrades.forEach((upgrade, amount) -> {
                CompoundTag entry = new CompoundTag();
                entry.putInt("type", upgrade.ordinal());
                entry.putInt("amount", amount);
                list.add(entry);
            });
            tag.put("upgrades", list);
        }
        ListTag items = BasicInventorySlot.writeSlots(List.of(upgradeSlot, upgradeOutputSlot), provider);
        if (!items.isEmpty()) {
            tag.put("Items", items);
        }
        return tag;
    }
}
