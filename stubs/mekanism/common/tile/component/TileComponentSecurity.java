// Stand-in for Mekanism's TileComponentSecurity (mekanism.common.tile.component): a machine's owner and security mode.
package mekanism.common.tile.component;

import java.util.UUID;
import mekanism.api.security.SecurityMode;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public class TileComponentSecurity implements ITileComponent {
    private UUID ownerUUID;
    private SecurityMode securityMode = SecurityMode.PUBLIC;

    @Override
    public String getComponentKey() {
        return "componentSecurity";
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID owner) {
        ownerUUID = owner;
    }

    public SecurityMode getMode() {
        return securityMode;
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider provider) {
        ownerUUID = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        securityMode = tag.contains("securityMode", Tag.TAG_INT) ? SecurityMode.byIndex(tag.getInt("securityMode")) : SecurityMode.PUBLIC;
    }

    @Override
    public CompoundTag write(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        if (ownerUUID != null) {
            tag.putUUID("owner", ownerUUID);
        }
        tag.putInt("securityMode", securityMode.ordinal());
        return tag;
    }
}
