/*
 * Checks whether a Create bearing contraption can be captured as plain block data, and if so
 * writes it under KEY into a caller's tag. The attach method accepts only a ready
 * ControlledContraptionEntity that has a BearingContraption and a rotation axis, no actors,
 * interactors or seats, and between 1 and MAX_BLOCKS blocks. Each block must pass local and inert
 * and carry no NBT. The resulting compound holds the blocks, axis, facing, angle and stall flag,
 * and it is stored only if withinBytes accepts its serialized size.
 */
package dev.peltatec.mobilenetworksiot.integration;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.ControlledContraptionEntity;
import com.simibubi.create.content.contraptions.bearing.BearingContraption;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** Converts only Create contraptions wholly around the controlling bearing into inert IoT NBT. */
@DiagnosticsInstrumented
public final class CreateContraptionProjection {
    /**
     * Key in the caller's tag under which attach stores the bearing compound.
     */
    public static final String KEY = "iotBearing";
    /**
     * Upper bound on contraption block count, checked before any block is serialized.
     */
    public static final int MAX_BLOCKS = 64;
    /**
     * Upper bound in bytes on the uncompressed serialized bearing compound.
     */
    public static final int MAX_BYTES = 32_768;

    private CreateContraptionProjection() {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.CreateContraptionProjection#<init>()V");
    }

    public static boolean isContraption(Entity entity) {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.CreateContraptionProjection#isContraption(Lnet/minecraft/world/entity/Entity;)Z");
        return entity instanceof AbstractContraptionEntity;
    }

    /**
     * Accepts only non-air blocks with no block entity whose registry namespace is "minecraft"; a
     * chest (block entity) or any modded block fails.
     */
    public static boolean inert(BlockState state) {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.CreateContraptionProjection#inert(Lnet/minecraft/world/level/block/state/BlockState;)Z");
        return !state.isAir()
            && !state.hasBlockEntity()
            && BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft");
    }

    public static boolean local(BlockPos pos) {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.CreateContraptionProjection#local(Lnet/minecraft/core/BlockPos;)Z");
        // Positions are relative to the bearing anchor, so each axis must lie in -16..16, a
        // 33-block span. For example, (16,-16,0) passes and (17,0,0) fails. The long cast keeps
        // Math.abs from returning a negative value for Integer.MIN_VALUE.
        return Math.abs((long) pos.getX()) <= 16
            && Math.abs((long) pos.getY()) <= 16
            && Math.abs((long) pos.getZ()) <= 16;
    }

    /**
     * Measures size by writing the tag to an in-memory stream. A write failure counts as too large
     * rather than propagating.
     */
    public static boolean withinBytes(CompoundTag tag) {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.CreateContraptionProjection#withinBytes(Lnet/minecraft/nbt/CompoundTag;)Z");
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.write(tag, new DataOutputStream(bytes));
            return bytes.size() <= MAX_BYTES;
        } catch (IOException error) {
            return false;
        }
    }

    public static boolean attach(Entity entity, CompoundTag tag) {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.CreateContraptionProjection#attach(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/nbt/CompoundTag;)Z");
        // Any failed precondition returns false before anything is built, and the caller's tag is
        // never modified on a false result.
        if (!(entity instanceof ControlledContraptionEntity controlled)
                || !(controlled.getContraption() instanceof BearingContraption contraption)
                || !controlled.isReadyForRender()
                || controlled.getRotationAxis() == null
                || !contraption.getActors().isEmpty()
                || !contraption.getInteractors().isEmpty()
                || !contraption.getSeats().isEmpty()
                || contraption.getBlocks().isEmpty()
                || contraption.getBlocks().size() > MAX_BLOCKS) {
            return false;
        }

        ListTag blocks = new ListTag();
        for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> entry : contraption.getBlocks().entrySet()) {
            StructureTemplate.StructureBlockInfo info = entry.getValue();
            // The map key must equal the position stored in the block info. A null or empty NBT is
            // allowed, but any non-empty block NBT rejects the whole contraption.
            if (!local(entry.getKey())
                    || !entry.getKey().equals(info.pos())
                    || !inert(info.state())
                    || (info.nbt() != null && !info.nbt().isEmpty())) {
                return false;
            }
            CompoundTag block = new CompoundTag();
            // Position is packed into a single long via BlockPos.asLong.
            block.putLong("pos", info.pos().asLong());
            block.put("state", NbtUtils.writeBlockState(info.state()));
            blocks.add(block);
        }

        // Angle is sampled at partial tick 1.0; NaN or infinite values reject the contraption.
        float angle = controlled.getAngle(1.0F);
        if (!Float.isFinite(angle)) {
            return false;
        }
        CompoundTag bearing = new CompoundTag();
        bearing.put("blocks", blocks);
        bearing.putString("axis", controlled.getRotationAxis().name());
        bearing.putInt("facing", contraption.getFacing().get3DDataValue());
        bearing.putFloat("angle", angle);
        bearing.putBoolean("stalled", controlled.isStalled());
        // Size is checked only after the full compound is built, so every field counts toward
        // MAX_BYTES.
        if (!withinBytes(bearing)) {
            return false;
        }
        // The only write to the caller's tag, reached after every check has passed.
        tag.put(KEY, bearing);
        return true;
    }
}
