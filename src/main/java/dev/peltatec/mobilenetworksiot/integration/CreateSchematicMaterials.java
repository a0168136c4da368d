/*
 * Turns a block state and its raw block-entity tag into schematic-safe NBT plus the items a
 * builder must still supply. For blocks with a block entity, prepare loads the tag into a fresh
 * entity and rewrites it through Create's safe-NBT writers. It then verifies that camo entries and
 * item requirements survive, reloads the safe tag into a second entity, and asks Create's
 * ItemRequirement for the cost. Items already paid in basePaid are deducted from that cost and
 * must be used up exactly. Every rejection surfaces as IllegalArgumentException with the key
 * "iot.builder.unsupported", and other runtime exceptions are wrapped into it.
 */
package dev.peltatec.mobilenetworksiot.integration;

import com.simibubi.create.api.schematic.nbt.PartialSafeNBT;
import com.simibubi.create.api.schematic.nbt.SafeNbtWriterRegistry;
import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;
import com.simibubi.create.content.schematics.requirement.ItemRequirement;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.schematic.NbtMaterials;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Create block-entity safe NBT and native ItemRequirement resolution. */
@DiagnosticsInstrumented
public final class CreateSchematicMaterials {
    private CreateSchematicMaterials() {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.CreateSchematicMaterials#<init>()V");
    }

    public static NbtMaterials.BlockData prepare(
            ServerLevel level,
            BlockState state,
            CompoundTag tag,
            ItemStack basePaid) {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.CreateSchematicMaterials#prepare(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/world/item/ItemStack;)Ldev/peltatec/mobilenetworksiot/schematic/NbtMaterials$BlockData;");
        try {
            // A throwaway entity at BlockPos.ZERO is loaded from a copy of the tag, so the
            // caller's tag is not altered by loading.
            BlockEntity source = state.getBlock() instanceof EntityBlock provider
                ? provider.newBlockEntity(BlockPos.ZERO, state)
                : null;
            if (source != null) {
                source.loadWithComponents(tag.copy(), level.registryAccess());
                source.setLevel(level);
            }

            // For blocks without a block entity, the safe tag is just an unchanged copy of the
            // input.
            CompoundTag safe = tag.copy();
            if (source != null) {
                safe = new CompoundTag();
                // A writer registered for the block-entity type takes precedence. PartialSafeNBT
                // is the fallback, and an entity with neither is rejected.
                SafeNbtWriterRegistry.SafeNbtWriter writer = SafeNbtWriterRegistry.REGISTRY.get(source.getType());
                if (writer != null) {
                    writer.writeSafe(source, safe, level.registryAccess());
                } else if (source instanceof PartialSafeNBT partial) {
                    partial.writeSafe(safe, level.registryAccess());
                } else {
                    throw new IllegalArgumentException("iot.builder.unsupported");
                }

                // Fluid tanks are forced to a 1x1 tank, so a multi-block tank is placed as a
                // single part.
                if (source instanceof FluidTankBlockEntity) {
                    safe.putInt("Size", 1);
                    safe.putInt("Height", 1);
                }
                // If the original tag has a camo entry that the safe writer dropped or changed,
                // the block is rejected rather than placed without it.
                for (String key : List.of("camo", "camo_two")) {
                    if (tag.contains(key) && !Objects.equals(tag.get(key), safe.get(key))) {
                        throw new IllegalArgumentException("iot.builder.unsupported");
                    }
                }

                // Every item the original tag would need must still be needed after sanitizing;
                // the safe tag must not drop contents.
                ensureItemsPreserved(
                    NbtMaterials.requirements(level, tag),
                    NbtMaterials.requirements(level, safe));

                // A second fresh entity loaded only from the safe tag, so the cost below reflects
                // what will actually be placed. The cast holds because source is non-null only for
                // an EntityBlock.
                BlockEntity sourceClone = ((EntityBlock) state.getBlock()).newBlockEntity(BlockPos.ZERO, state);
                if (sourceClone == null) {
                    throw new IllegalArgumentException("iot.builder.unsupported");
                }
                sourceClone.loadWithComponents(safe, level.registryAccess());
                sourceClone.setLevel(level);
                source = sourceClone;
            }

            // For blocks without a block entity, source is null here.
            ItemRequirement requirement = ItemRequirement.of(state, source);
            if (requirement.isInvalid()) {
                throw new IllegalArgumentException("iot.builder.unsupported");
            }

            List<ItemStack> required = new ArrayList<>();
            // Example: basePaid is 3 cobblestone and the requirement stacks are 2 cobblestone then
            // 4 cobblestone. The first stack is fully covered (1 left), the second shrinks to 3,
            // and the result is [3 cobblestone]. The match uses the item only, not its components.
            int remainingBase = basePaid.getCount();
            if (!requirement.isEmpty()) {
                for (ItemRequirement.StackRequirement stack : requirement.getRequiredItems()) {
                    // Requirements that damage rather than consume an item are rejected.
                    if (stack.usage != ItemRequirement.ItemUseType.CONSUME) {
                        throw new IllegalArgumentException("iot.builder.unsupported");
                    }
                    ItemStack copy = stack.stack.copy();
                    if (remainingBase > 0 && copy.is(basePaid.getItem())) {
                        int taken = Math.min(remainingBase, copy.getCount());
                        remainingBase -= taken;
                        copy.shrink(taken);
                    }
                    if (!copy.isEmpty()) {
                        required.add(copy);
                    }
                }
            }
            // Any paid base item left unmatched means the payment did not fit this block. With 3
            // paid but only 2 required, 1 remains and the block is rejected; a paid count of 0
            // always passes.
            if (remainingBase != 0) {
                throw new IllegalArgumentException("iot.builder.unsupported");
            }
            return new NbtMaterials.BlockData(safe, required);
        } catch (IllegalArgumentException invalid) {
            throw invalid;
        } catch (RuntimeException unexpected) {
            throw new IllegalArgumentException("iot.builder.unsupported", unexpected);
        }
    }

    /**
     * Checks that the before list is contained, as a multiset, in the after list, matching by item
     * and components and pooling counts across candidate stacks. For example, before [5 X] against
     * after [3 X, 2 X] passes, but against [4 X] it fails. Candidates are shrunk on copies, so the
     * caller's list is untouched, and a candidate used by one entry is unavailable to later ones.
     */
    private static void ensureItemsPreserved(List<ItemStack> before, List<ItemStack> after) {
        IoTDiagnostics.hit(
            "dev.peltatec.mobilenetworksiot.integration.CreateSchematicMaterials#ensureItemsPreserved(Ljava/util/List;Ljava/util/List;)V");
        List<ItemStack> remaining = after.stream().map(ItemStack::copy).toList();
        for (ItemStack required : before) {
            int count = required.getCount();
            for (ItemStack candidate : remaining) {
                if (ItemStack.isSameItemSameComponents(required, candidate)) {
                    int taken = Math.min(count, candidate.getCount());
                    count -= taken;
                    candidate.shrink(taken);
                }
            }
            if (count != 0) {
                throw new IllegalArgumentException("iot.builder.unsupported");
            }
        }
    }
}
