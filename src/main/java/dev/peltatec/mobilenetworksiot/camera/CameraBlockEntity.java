/*
 * Holds the id that links a placed camera to its DeviceStore record and saves and loads it under
 * the "device" tag. On server load it copies the record's pitch and yaw into the CameraBlock
 * state.
 */
package dev.peltatec.mobilenetworksiot.camera;

import dev.peltatec.mobilenetworksiot.IoTAddon;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

@DiagnosticsInstrumented
public final class CameraBlockEntity extends BlockEntity {
    /**
     * Stays null until CameraBlock.setPlacedBy assigns it or a saved tag supplies it.
     */
    public UUID deviceId;

    public CameraBlockEntity(final BlockPos pos, final BlockState state) {
        super(IoTAddon.CAMERA_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.level instanceof final ServerLevel server && this.deviceId != null) {
            final DeviceRecord device = DeviceStore.get(server.getServer()).find(this.deviceId);
            // A missing record leaves the state untouched. Yaw is cast to int before dividing by
            // 45, so 45 gives 2, 0 gives 1 and -45 gives 0. Only yaw above -90 and below 90 stays
            // within YAW's 0 to 2.
            if (device != null) {
                // Bring the block state in line with the stored camera angles
                final BlockState state = this.getBlockState()
                        .setValue(CameraBlock.PITCH, CameraAngles.pitchState(device.pitch))
                        .setValue(CameraBlock.YAW, (int) device.yaw / 45 + 1);
                // When nothing changed, the setBlock and its neighbour and client updates are
                // skipped. The new state keeps the same block, so CameraBlock.onRemove keeps the
                // record.
                if (!state.equals(this.getBlockState())) {
                    server.setBlock(this.worldPosition, state, Block.UPDATE_ALL);
                }
            }
        }
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // With no id the tag is left out, and loading then restores null.
        if (this.deviceId != null) {
            tag.putUUID("device", this.deviceId);
        }
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing tag resets the id to null, so no earlier id survives a reload.
        this.deviceId = tag.hasUUID("device") ? tag.getUUID("device") : null;
    }
}
