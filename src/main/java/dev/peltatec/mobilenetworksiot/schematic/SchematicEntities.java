/*
 * Rebuilds a schematic's entity from its saved NBT at a device's build site and charges the
 * device's storage for it. place copies the NBT, and transform moves each entity and passenger
 * through the device's 3x3 transform matrix to the anchor. It then loads the entity tree, takes
 * one cost item per non-item entity plus any item stacks nested in the NBT, and spawns it. Every
 * failure after payment begins hands back what was taken through NbtMaterials.refund and throws an
 * IllegalArgumentException whose message is a translation key.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.automation.MachineStorage;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.phys.Vec3;

@DiagnosticsInstrumented
public final class SchematicEntities {
    public SchematicEntities() {
    }

    /**
     * Multiplies by t read as a row-major 3x3 matrix; with t = {0,0,1, 0,1,0, -1,0,0}, (1,0,0)
     * maps to (0,0,-1).
     */
    private static Vec3 vector(int[] t, Vec3 vector) {
        return new Vec3(
                t[0] * vector.x + t[1] * vector.y + t[2] * vector.z,
                t[3] * vector.x + t[4] * vector.y + t[5] * vector.z,
                t[6] * vector.x + t[7] * vector.y + t[8] * vector.z);
    }

    private static ListTag position(Vec3 vector) {
        ListTag result = new ListTag();
        result.add(DoubleTag.valueOf(vector.x));
        result.add(DoubleTag.valueOf(vector.y));
        result.add(DoubleTag.valueOf(vector.z));
        return result;
    }

    /**
     * Drops the saved UUIDs and leash data, then rewrites position, hanging-block position, look
     * direction and facing, and recurses into passengers so riders move with their mount.
     */
    private static void transform(CompoundTag entity, int[] t, BlockPos offset) {
        entity.remove("UUID");
        entity.remove("UUIDMost");
        entity.remove("UUIDLeast");
        entity.remove("Leash");
        ListTag pos = entity.getList("Pos", Tag.TAG_DOUBLE);
        // With the matrix above, Pos (2.5,0,0.5) becomes (2,-0.5,0), then (0,-0.5,-2), then
        // (0.5,0,-1.5) plus the offset.
        if (pos.size() == 3) {
            // Rotate about the block centre, then move to the placement offset.
            Vec3 transformed = vector(t, new Vec3(
                    pos.getDouble(0) - 0.5,
                    pos.getDouble(1) - 0.5,
                    pos.getDouble(2) - 0.5))
                    .add(0.5, 0.5, 0.5)
                    .add(Vec3.atLowerCornerOf(offset));
            entity.put("Pos", position(transformed));
        }
        // TileX/Y/Z is a whole block position, so it goes through the block transform instead of
        // the centred vector maths.
        if (entity.contains("TileX")) {
            BlockPos tile = SchematicTransform.apply(t, new BlockPos(
                    entity.getInt("TileX"), entity.getInt("TileY"), entity.getInt("TileZ"))).offset(offset);
            entity.putInt("TileX", tile.getX());
            entity.putInt("TileY", tile.getY());
            entity.putInt("TileZ", tile.getZ());
        }
        // Rotation is stored as yaw then pitch; the look vector is rotated and both angles are
        // recomputed from it, so any turn the matrix makes is carried over.
        ListTag rotation = entity.getList("Rotation", Tag.TAG_FLOAT);
        if (rotation.size() == 2) {
            Vec3 look = vector(t, Vec3.directionFromRotation(rotation.getFloat(1), rotation.getFloat(0)));
            ListTag result = new ListTag();
            result.add(FloatTag.valueOf((float) Math.toDegrees(Math.atan2(-look.x, look.z))));
            result.add(FloatTag.valueOf((float) Math.toDegrees(Math.atan2(-look.y, Math.hypot(look.x, look.z)))));
            entity.put("Rotation", result);
        }
        if (entity.contains("Facing")) {
            Direction facing = Direction.from3DDataValue(entity.getByte("Facing"));
            entity.putByte("Facing", (byte) SchematicTransform.direction(t, facing).get3DDataValue());
        }
        // Motion is zeroed so placed entities start at rest.
        entity.put("Motion", position(Vec3.ZERO));
        for (Tag passenger : entity.getList("Passengers", Tag.TAG_COMPOUND)) {
            transform((CompoundTag) passenger, t, offset);
        }
    }

    public static boolean place(ServerLevel level, DeviceRecord device, LitematicCodec.Document document, CompoundTag source) {
        // Works on a copy so the document's stored NBT stays unchanged.
        CompoundTag nbt = source.copy();
        int[] t = device.machine.getIntArray("transform");
        // The offset puts the transformed schematic's minimum corner on the device anchor.
        BlockPos offset = BlockPos.of(device.machine.getLong("anchor")).subtract(
                SchematicTransform.minimum(t, document.min(), document.max()));
        transform(nbt, t, offset);
        // Each loaded entity, passengers included, gets a fresh random UUID.
        Entity parsed = EntityType.loadEntityRecursive(nbt, level, entity -> {
            entity.setUUID(UUID.randomUUID());
            return entity;
        });
        if (parsed == null) {
            throw new IllegalArgumentException("iot.builder.unsupported: " + nbt.getString("id"));
        }

        ArrayList<ItemStack> paid = new ArrayList<>();
        // Each entity in the tree must stand where the device may build, item entities included;
        // an item entity is not charged a cost item.
        for (Entity entity : parsed.getSelfAndPassengers().toList()) {
            if (!MinerRuntime.allowed(level, device, entity.blockPosition())) {
                NbtMaterials.refund(level, device, paid);
                throw new IllegalArgumentException("iot.error.protected");
            }
            if (entity instanceof ItemEntity) {
                continue;
            }
            // The cost item falls back from the pick result to the spawn egg, then to an item with
            // the same registry id as the entity type.
            ItemStack required = entity.getPickResult();
            if (required == null || required.isEmpty()) {
                SpawnEggItem egg = SpawnEggItem.byId(entity.getType());
                if (egg != null) {
                    required = new ItemStack(egg);
                } else {
                    ResourceLocation identifier = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
                    Item item = BuiltInRegistries.ITEM.get(identifier);
                    required = new ItemStack(item);
                }
            }
            if (required.isEmpty()) {
                NbtMaterials.refund(level, device, paid);
                throw new IllegalArgumentException("iot.builder.unsupported: " + nbt.getString("id"));
            }
            // Exactly one item is taken, matched by item alone, whatever the required stack holds.
            ItemStack payment = MachineStorage.take(level, device, required.getItem(), 1);
            if (payment.isEmpty()) {
                NbtMaterials.refund(level, device, paid);
                throw new IllegalArgumentException("iot.builder.missing_item: "
                        + BuiltInRegistries.ITEM.getKey(required.getItem()));
            }
            paid.add(payment);
        }

        List<ItemStack> contents;
        try {
            // pay charges the item stacks nested in the entity's NBT; it throws on an unknown item
            // and returns null when storage is short.
            contents = NbtMaterials.pay(level, device, nbt);
        } catch (IllegalArgumentException exception) {
            NbtMaterials.refund(level, device, paid);
            throw exception;
        }
        if (contents == null) {
            NbtMaterials.refund(level, device, paid);
            throw new IllegalArgumentException("iot.builder.missing_contents");
        }
        paid.addAll(contents);
        // Success needs the spawn to go through and each entity in the tree to be the instance the
        // level now holds under its UUID.
        if (level.tryAddFreshEntityWithPassengers(parsed)
                && !parsed.getSelfAndPassengers().anyMatch(entity -> level.getEntity(entity.getUUID()) != entity)) {
            return true;
        }
        // Otherwise the whole tree is discarded and everything paid is handed back.
        parsed.getSelfAndPassengers().forEach(Entity::discard);
        NbtMaterials.refund(level, device, paid);
        throw new IllegalArgumentException("iot.error.protected");
    }
}
