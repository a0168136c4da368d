/*
 * Handles two server-side actions of the smart glasses. A right-click handler runs when the
 * glasses are worn, the main hand is empty and no miner selection is in progress; it resolves the
 * clicked block to its root device and opens that device's network settings, cancelling the normal
 * interaction. `inspect` builds a reply holding the signal bars and tier, plus whichever living
 * entity or block lies within six blocks along the wearer's view. No state is kept between calls,
 * and each reply is a fresh tag.
 */
package dev.peltatec.mobilenetworksiot.tools;

import dev.peltatec.mobilenetworksiot.camera.CameraBlockEntity;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.integration.MobileNetworkBridge;
import dev.peltatec.mobilenetworksiot.miner.MinerBlockEntity;
import dev.peltatec.mobilenetworksiot.miner.MinerSelection;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.rack.RackBlock;
import dev.peltatec.mobilenetworksiot.rack.RackBlockEntity;
import dev.peltatec.mobilenetworksiot.television.TelevisionBlock;
import dev.peltatec.mobilenetworksiot.television.TelevisionBlockEntity;
import dev.peltatec.mobilenetworksiot.television.TelevisionPartBlockEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/// Server side of the smart glasses: opening device settings and inspecting what the wearer looks at.
@DiagnosticsInstrumented
@EventBusSubscriber(modid = "mobilenetworksiot")
public final class SmartGlassesRuntime {
    /// The glasses act as a local controller while worn with an empty main hand.
    public static boolean localController(ServerPlayer player) {
        // Holding any item in the main hand turns the glasses off as a controller, so this handler
        // leaves such clicks alone.
        return SmartGlasses.worn(player) && player.getMainHandItem().isEmpty();
    }

    /// Right-clicking a device through the glasses opens its settings.
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.RightClickBlock event) {
        // The event fires once per hand, so skipping the off hand keeps one click from opening
        // settings twice. A player in the middle of a miner selection keeps their clicks for that
        // selection.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND
                || !localController(player)
                || MinerSelection.selecting(player.getUUID())) return;
        var pos = event.getPos(); var state = player.serverLevel().getBlockState(pos);
        // Any cell of a television or rack resolves to its root as the screwdriver's does, and a
        // tilted television's part cell names its root, so every part opens the same settings.
        if (state.getBlock() instanceof TelevisionBlock) pos = TelevisionBlock.origin(pos, state);
        else if (state.getBlock() instanceof RackBlock) pos = RackBlock.root(pos, state);
        BlockEntity entity = player.serverLevel().getBlockEntity(pos);
        // A part cell is followed one hop to its root. If the root is null the part itself is
        // kept, and since it is none of the four device types, nothing opens.
        if (entity instanceof TelevisionPartBlockEntity part && part.root != null)
            entity = player.serverLevel().getBlockEntity(part.root);
        /// Each appliance names its owned network slot, so sighting one opens the same setup as its block.
        UUID owned = entity instanceof MinerBlockEntity miner ? miner.deviceId
                : entity instanceof CameraBlockEntity camera ? camera.deviceId
                : entity instanceof TelevisionBlockEntity screen ? screen.deviceId
                : entity instanceof RackBlockEntity rack ? rack.deviceId : null;
        // Only the four device types produce an id, so other blocks pass through untouched.
        // Cancelling with SUCCESS stops the block's own use action.
        if (owned != null) {
            IoTNetwork.openSettings(player, owned);
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /// Describes the entity or block in view. Loot-table and locked containers reveal no contents.
    public static CompoundTag inspect(ServerPlayer player) {
        // The reply always carries the glasses tag, even when the glasses are not worn; it then
        // holds no readings.
        CompoundTag reply = IoTNetwork.message("glasses");
        if (!SmartGlasses.worn(player)) return reply;
        ServerLevel level = player.serverLevel();
        /// Signal strength at the wearer's position.
        MobileNetworkBridge.Signal reading = MobileNetworkBridge.signal(player, level, player.blockPosition(),
                MobileNetworkBridge.inheritedNetwork(player));
        reply.putInt("bars", reading.bars());
        reply.putString("tier", reading.tier());
        // This block ray reaches 6 blocks from the eyes at partial tick 0 and ignores fluids.
        // Entities need the separate search below.
        HitResult hit = player.pick(6, 0, false);
        Vec3 eye = player.getEyePosition();
        Vec3 view = eye.add(player.getViewVector(0).scale(6));
        // The search box is the player's box swept 6 blocks along the view and grown by 1, so
        // entities near the ray are considered. Only living entities qualify.
        EntityHitResult entity = ProjectileUtil.getEntityHitResult(level, player, eye, view,
                player.getBoundingBox().expandTowards(player.getViewVector(0).scale(6)).inflate(1),
                candidate -> candidate instanceof LivingEntity);
        // The entity wins if the block ray missed or the entity is nearer. Comparing squared
        // distances orders them the same as plain distances, so an entity at 3 blocks (9) beats a
        // block at 5 (25).
        if (entity != null && (hit.getType() == HitResult.Type.MISS
                || entity.getLocation().distanceToSqr(eye) < hit.getLocation().distanceToSqr(eye))) {
            LivingEntity living = (LivingEntity) entity.getEntity();
            reply.putString("name", living.getType().getDescriptionId());
            reply.putFloat("health", living.getHealth());
            reply.putFloat("maxHealth", living.getMaxHealth());
            /// Babies report the ticks left until they grow up.
            if (living instanceof AgeableMob baby && baby.isBaby())
                reply.putInt("adultTicks", Math.max(0, -baby.getAge()));
            return reply;
        }
        // A miss, or any non-block hit, returns only the signal fields.
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK) return reply;
        BlockPos target = block.getBlockPos();
        var state = level.getBlockState(target);
        reply.putString("name", state.getBlock().getDescriptionId());
        reply.putLong("pos", target.asLong());
        BlockEntity be = level.getBlockEntity(target);
        // The block entity is serialised so that generic fields can be read. A block without one
        // gets an empty tag, so every later lookup finds nothing.
        CompoundTag data = be == null ? new CompoundTag() : be.saveWithoutMetadata(level.registryAccess());
        ListTag details = new ListTag();
        // A pending loot table or a non-blank lock seals the block: its contents are hidden and
        // the reply gains a sealed flag.
        boolean sealed = data.contains("LootTable") || !data.getString("Lock").isBlank();
        if (be instanceof AbstractFurnaceBlockEntity) reply.putBoolean("furnace", true);
        ListTag items = new ListTag();
        /// Containers list up to 12 filled slots; furnaces list every slot, empty ones included.
        if (!sealed && be instanceof Container inventory) {
            // The cap of 12 counts listed entries, so a chest with slots 0 to 20 filled lists
            // slots 0 to 11.
            for (int i = 0; i < inventory.getContainerSize() && items.size() < 12; i++) {
                // The furnace flag is read back from the reply, so empty furnace slots get an
                // empty stack tag and their slot positions stay visible.
                if (!inventory.getItem(i).isEmpty() || reply.getBoolean("furnace")) {
                    CompoundTag item = new CompoundTag();
                    item.putInt("slot", i);
                    item.put("stack", inventory.getItem(i).isEmpty() ? new CompoundTag() : inventory.getItem(i).save(level.registryAccess()));
                    items.add(item);
                }
            }
        } else if (!sealed) {
            // Block entities that are not containers fall back to their saved Items list, with no
            // cap. Stacks that parse as empty are skipped, and the slot number comes from the Slot
            // byte.
            for (var value : data.getList("Items", Tag.TAG_COMPOUND)) {
                CompoundTag item = (CompoundTag) value;
                if (!ItemStack.parseOptional(level.registryAccess(), item).isEmpty()) {
                    CompoundTag trail = new CompoundTag();
                    trail.putInt("slot", item.getByte("Slot"));
                    trail.put("stack", item.copy());
                    items.add(trail);
                }
            }
            /// Single-item blocks such as lecterns and jukeboxes keep their item outside the Items list.
            for (String key : List.of("Book", "RecordItem", "item"))
                if (data.contains(key, Tag.TAG_COMPOUND) && !ItemStack.parseOptional(level.registryAccess(), data.getCompound(key)).isEmpty()) {
                    CompoundTag trail = new CompoundTag();
                    // The slot here is the running list size, not a real slot, so a single Items
                    // entry followed by a Book gives the book slot 1.
                    trail.putInt("slot", items.size());
                    trail.put("stack", data.getCompound(key).copy());
                    items.add(trail);
                }
        }
        reply.put("items", items);
        if (sealed) reply.putBoolean("sealed", true);
        if (be instanceof BeehiveBlockEntity) {
            /// Hive data may keep its bee list under either capitalisation.
            int bees = data.getList("Bees", Tag.TAG_COMPOUND).size();
            // The lowercase key is tried only when the capitalised list is empty or absent.
            if (bees == 0) bees = data.getList("bees", Tag.TAG_COMPOUND).size();
            reply.putInt("bees", bees);
        }
        for (String key : List.of("BurnTime", "CookTime", "CookTimeTotal", "BrewTime", "Fuel", "TransferCooldown", "SpawnDelay", "Levels", "RecordStartTick"))
            if (data.contains(key, Tag.TAG_ANY_NUMERIC)) {
                CompoundTag detail = new CompoundTag();
                detail.putString("key", key);
                detail.putLong("value", data.getLong(key));
                details.add(detail);
            }
        // Every block-state property is appended after the numeric fields. A text entry uses the
        // text key and a numeric one the value key, which tells the two kinds apart.
        for (var property : state.getValues().entrySet()) {
            CompoundTag detail = new CompoundTag();
            detail.putString("key", property.getKey().getName());
            detail.putString("text", property.getValue().toString());
            details.add(detail);
        }
        reply.put("details", details);
        return reply;
    }
}
