/*
 * Decides whether a block from one dye-variant namespace can be copied into a schematic, and
 * validates its saved block entity data before returning a copy. supports gates on registry
 * namespace and block class. prepare builds a fresh entity through factory, checks the paid item
 * with acceptsBase, and checks the type of each allowed NBT key. It then loads the data into the
 * entity, saves it back and requires the normalized result to match. Every failed check throws the
 * same IllegalArgumentException.
 */
package dev.peltatec.mobilenetworksiot.schematic;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

@DiagnosticsInstrumented
final class DafPublicBlockMaterials {
    private static final String PREFIX = "cy.jdkdigital.dyenamicsandfriends.common.block.";
    /**
     * Maps each supported block class name to the exact block entity class its factory must
     * produce; its keys are also the set of blocks that supports accepts.
     */
    private static final Map<String, String> CLASSES = Map.of(
            PREFIX + "comforts.DyenamicsSleepingBagBlock",
            PREFIX + "entity.comforts.DyenamicsSleepingBagBlockEntity",
            PREFIX + "comforts.DyenamicsHammockBlock",
            PREFIX + "entity.comforts.DyenamicsHammockBlockEntity",
            PREFIX + "elevatorid.DyenamicsElevatorBlock",
            PREFIX + "entity.elevatorid.DyenamicsElevatorBlockEntity"
    );
    /**
     * Top-level keys allowed in the original block entity tag; prepare rejects data carrying any
     * other key before it looks at any values.
     */
    private static final Set<String> FIELDS = Set.of("id", "x", "y", "z", "components", "held_id");

    private DafPublicBlockMaterials() {}

    static boolean supports(BlockState state) {
        // Both the registry namespace and the runtime class must match, so a subclass, or a
        // same-named block from another namespace, is refused.
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace()
                .equals("dyenamicsandfriends")
                && CLASSES.containsKey(state.getBlock().getClass().getName());
    }

    private static BlockEntity factory(BlockState state) {
        if (!supports(state) || !(state.getBlock() instanceof EntityBlock entityBlock)) {
            throw unsupported();
        }
        // The position does not matter here because normalized strips x, y and z before prepare
        // compares the tags.
        var entity = entityBlock.newBlockEntity(BlockPos.ZERO, state);
        // A null entity, an unexpected entity class, a type not valid for this state, or a type
        // from another namespace each reject the block.
        if (entity == null
                || !entity.getClass().getName()
                .equals(CLASSES.get(entityBlock.getClass().getName()))
                || !entity.getType().isValid(state)
                || !BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()).getNamespace()
                .equals("dyenamicsandfriends")) {
            throw unsupported();
        }
        return entity;
    }

    static boolean acceptsBase(BlockState state, ItemStack candidate) {
        if (candidate.isEmpty() || candidate.getItem() != state.getBlock().asItem()) {
            return false;
        }

        // Entries with an empty value remove a default component and pass; only components added
        // or changed on the stack are checked.
        for (var change : candidate.getComponentsPatch().entrySet()) {
            // Only a custom name may be added on top of the plain block item.
            if (change.getValue().isPresent()
                    && change.getKey() != DataComponents.CUSTOM_NAME) {
                return false;
            }
        }
        return true;
    }

    static NbtMaterials.BlockData prepare(
            ServerLevel level, BlockState state,
            CompoundTag original, ItemStack paid
    ) {
        var entity = factory(state);
        // The head half of a bed may arrive with an empty paid stack and skip the item check; the
        // foot half, and every other block, must pass acceptsBase.
        boolean pairedBedHead = paid.isEmpty()
                && state.getBlock() instanceof BedBlock
                && state.getValue(BedBlock.PART) == BedPart.HEAD;
        if (!pairedBedHead && !acceptsBase(state, paid)) {
            throw unsupported();
        }

        for (var key : original.getAllKeys()) {
            if (!FIELDS.contains(key)) {
                throw unsupported();
            }
        }

        var type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType()).toString();
        // When present, the id must be a string equal to the registry key of the entity type built
        // by factory.
        if (original.contains("id")
                && (!original.contains("id", Tag.TAG_STRING)
                || !original.getString("id").equals(type))) {
            throw unsupported();
        }
        for (var key : List.of("x", "y", "z")) {
            if (original.contains(key) && !original.contains(key, Tag.TAG_INT)) {
                throw unsupported();
            }
        }
        boolean elevator = state.getBlock().getClass().getName().equals(PREFIX + "elevatorid.DyenamicsElevatorBlock");
        // held_id is accepted only on the elevator block, and only as a byte equal to zero.
        if (original.contains("held_id")
                && (!elevator
                || !original.contains("held_id", Tag.TAG_BYTE)
                || original.getByte("held_id") != 0)) {
            throw unsupported();
        }

        if (original.contains("components")) {
            if (!original.contains("components", Tag.TAG_COMPOUND)) {
                throw unsupported();
            }
            var components = original.getCompound("components");
            // Only the custom name component is allowed.
            if (components.getAllKeys().stream().anyMatch(key ->
                    !key.equals("minecraft:custom_name"))) {
                throw unsupported();
            }
            // Decoding against the level's registries confirms that the custom name is well
            // formed; an error or an empty result rejects the data.
            var decoded = DataComponentMap.CODEC.parse(
                    level.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                    components
            );
            if (decoded.error().isPresent() || decoded.result().isEmpty()) {
                throw unsupported();
            }
        }

        // Loads a copy so the caller's tag is left unchanged, then saves it back; any key the
        // entity drops, adds or rewrites makes the normalized tags differ and rejects the block.
        entity.loadWithComponents(original.copy(), level.registryAccess());
        var actual = normalized(entity.saveWithFullMetadata(level.registryAccess()), elevator);
        if (!actual.equals(normalized(original, elevator))) {
            throw unsupported();
        }
        // Returns a fresh copy of the accepted tag with an empty list.
        return new NbtMaterials.BlockData(original.copy(), List.of());
    }

    // Strips position/id metadata and fills defaults so saved and original data compare equal.
    private static CompoundTag normalized(CompoundTag original, boolean elevator) {
        // Works on a copy. Example: an elevator tag holding only id, x, y and z normalizes to a
        // tag holding just held_id 0.
        var out = original.copy();
        for (var key : List.of("id", "x", "y", "z")) {
            out.remove(key);
        }
        if (out.contains("components", Tag.TAG_COMPOUND)
                && out.getCompound("components").isEmpty()) {
            out.remove("components");
        }
        if (elevator && !out.contains("held_id")) {
            out.putByte("held_id", (byte) 0);
        }
        return out;
    }

    /**
     * Every rejection in this class uses this one message key, so callers cannot tell which check
     * failed.
     */
    private static IllegalArgumentException unsupported() {
        return new IllegalArgumentException(
                "iot.builder.unsupported"
        );
    }
}
