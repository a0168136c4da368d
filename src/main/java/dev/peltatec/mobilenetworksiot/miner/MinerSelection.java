/*
 * Runs per-player, server-side click sessions that collect an area's two corners and then a
 * container for a device, and passes the finished settings to that device's runtime. begin
 * validates the settings and opens a Selection in the shared SELECTIONS map, keyed by player.
 * interact filters right-clicks and routes them to select, which advances the session's phase; on
 * the last click, select configures the device and removes the session. reply reports each step to
 * the client, and tick drops sessions whose game-time deadline has passed. Every method records a
 * hit through IoTDiagnostics and passes any throwable to IoTDiagnostics.unexpected before
 * rethrowing it.
 */
package dev.peltatec.mobilenetworksiot.miner;

import com.nathan.mobilenetworks.MobileNetworks;

import dev.peltatec.mobilenetworksiot.automation.AutomationRuntime;
import dev.peltatec.mobilenetworksiot.automation.InventoryAccess;
import dev.peltatec.mobilenetworksiot.device.DeviceKinds;
import dev.peltatec.mobilenetworksiot.device.DeviceNames;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;
import dev.peltatec.mobilenetworksiot.rack.RackBlock;
import dev.peltatec.mobilenetworksiot.tools.SmartGlasses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@DiagnosticsInstrumented
/** Shared server-side region/chest selection sessions and their phase rules. */
public final class MinerSelection {
    /** Client-side flag: while set, selection right-clicks are consumed on the client. */
    public static boolean clientActive;
    /** First selected corner on the client. */
    public static BlockPos clientA;
    /** Second selected corner on the client. */
    public static BlockPos clientB;
    /** Active selections keyed by the selecting player. */
    private static final Map<UUID, Selection> SELECTIONS;

    static {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerSelection#<clinit>()V");
        try {
            // A plain HashMap with no locking, so sessions are only consistent while all reads and
            // writes come from the same thread.
            SELECTIONS = new HashMap<>();
        } catch (Throwable error) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerSelection#<clinit>()V", error, null);
            throw error;
        }
    }

    /** One timed selection, carrying the command that will be applied once enough targets are chosen. */
    @DiagnosticsInstrumented
    private static final class Selection {
        /**
         * The device is held by id, not by record, so select has to look it up again in the
         * DeviceStore and can notice that it was removed.
         */
        final UUID device;
        final String type;
        final CompoundTag config;
        final boolean chestOnly;
        /**
         * Deadline in overworld game time, six thousand ticks after the session opens; select and
         * tick compare it against the same overworld clock.
         */
        final long expires;
        /**
         * Phase 0 waits for the first corner and 1 for the second. Phase 2 waits for the
         * container, and phase 3 is used only by farmer and caretaker for their second container.
         */
        int phase;

        Selection(DeviceRecord d, CompoundTag data, boolean chestOnly, long now) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerSelection$Selection#<init>(Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;ZJ)V");
            try {
            device = d.id;
            type = d.type;
            // The settings are copied, so later corner and chest writes go into this session's tag
            // and not into the caller's data.
            config = data.copy();
            this.chestOnly = chestOnly;
            expires = now + 6000L;
            // Storage devices, chest-only sessions and miners in tunnel mode need no area, so they
            // start at phase 2 and the next click picks the container.
            phase = d.type.equals("storage") || chestOnly
                    || DeviceKinds.miner(d) && data.getString("mode").equals("tunnel") ? 2 : 0;
            if (!chestOnly) {
                // Both corners are seeded with the device's own position, so a session that
                // finishes without corner clicks still carries defined "a" and "b" values.
                config.putLong("a", d.position.asLong());
                config.putLong("b", d.position.asLong());
            }
            } catch (Throwable error) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerSelection$Selection#<init>(Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;ZJ)V", error, d);
                throw error;
            }
        }
    }

    /** Returns whether the player has an active selection. */
    public static boolean selecting(UUID owner) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerSelection#selecting(Ljava/util/UUID;)Z");
        try {
            return SELECTIONS.containsKey(owner);
        } catch (Throwable error) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerSelection#selecting(Ljava/util/UUID;)Z", error, null);
            throw error;
        }
    }

    /** Utility class. */
    private MinerSelection() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerSelection#<init>()V");
        try {
        } catch (Throwable error) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerSelection#<init>()V", error, null);
            throw error;
        }
    }
    /** Validates the settings, then starts a selection or, for fast-miner tunnels, configures immediately. */

    public static void begin(ServerPlayer p, DeviceRecord d, CompoundTag data) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerSelection#begin(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;)V");
        try {
        // The player must stand in the device's dimension, matched by the dimension's id string.
        if (!p.serverLevel().dimension().location().toString().equals(d.dimension)) {
            throw new IllegalArgumentException("iot.error.selection_dimension");
        }
        // A "chest" selection only re-points an already configured miner's container and skips the
        // corners.
        boolean chestOnly = data.getString("selection").equals("chest");
        if (!DeviceKinds.miner(d)) {
            AutomationRuntime.validateSettings(p, d, data);
        } else {
            // The layer check runs only when a layer is given; an absent layer is not checked
            // here.
            if (data.contains("layer") && data.getInt("layer") < -59) {
                throw new IllegalArgumentException("iot.error.bedrock_layer");
            }
            // Only 2 to 5 pass, which are Minecraft's horizontal direction ids. A missing
            // "direction" reads as 0 and is rejected.
            if (data.getInt("direction") < 2 || data.getInt("direction") > 5) {
                 throw new IllegalArgumentException("iot.error.settings");
            }
            String mode = data.getString("mode");
            if (!Set.of("mine", "flatten", "tunnel").contains(mode)) throw new IllegalArgumentException("iot.error.settings");
            String name = DeviceNames.clean(data.getString("name"));
            // The cleaned name must be free among this owner's devices; passing d.id lets the
            // device keep its own current name.
            if (!DeviceStore.get(p.getServer()).available(d.owner, name, d.id)) throw new IllegalArgumentException("iot.error.duplicate");
            int length = data.getInt("length");
            if (length < 1 || length > 30000000) throw new IllegalArgumentException("iot.error.tunnel_length");
            if (!Set.of("off", "yes", "no").contains(data.getString("filterMode"))) throw new IllegalArgumentException("iot.error.filter");
            MinerRuntime.validateFilter(data);
            // Chest-only needs an earlier area setup, which is seen as an "origin" entry in the
            // machine state.
            if (chestOnly && !d.machine.contains("origin")) throw new IllegalArgumentException("iot.error.selection_area_first");
        }
        // Fast-miner tunnels are configured at once, without clicks. The container is the miner's
        // own position and the layer is its own Y. Any open session of the player is dropped
        // first.
        if (d.type.equals("fast_miner") && data.getString("mode").equals("tunnel")) {
            SELECTIONS.remove(p.getUUID());
            CompoundTag config = data.copy();
            config.putString("command", "configure");
            config.putLong("chest", d.position.asLong());
            config.putInt("layer", d.position.getY());
            MinerRuntime.command(p, d, config, true);
            // This Selection is built only so that reply can report completion; it is never
            // stored.
            reply(p, new Selection(d, config, false, p.getServer().overworld().getGameTime()), true);
            return;
        }
        var selection = new Selection(d, data, chestOnly, p.getServer().overworld().getGameTime());
        // put replaces any session the player already had, so each player has at most one session.
        SELECTIONS.put(p.getUUID(), selection);
        // The device is stopped before reselection: a central stops its members, the job is
        // cleared, the state becomes idle and the runtime releases the device. setDirty lets the
        // store save these changes.
        if (d.type.equals("miner_central")) MinerCentral.stopMembers(p.getServer(), d);
        d.machine.putString("job", "");
        d.machine.putString("state", "idle");
        MinerRuntime.release(d.id);
        DeviceStore.get(p.getServer()).setDirty();
        reply(p, selection, false);
        } catch (Throwable error) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerSelection#begin(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/nbt/CompoundTag;)V", error, d);
            throw error;
        }
    }
    /** Sends the selection state to the client and shows the next step or the completion message. */

    private static void reply(ServerPlayer p, Selection s, boolean done) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerSelection#reply(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/miner/MinerSelection$Selection;Z)V");
        try {
        CompoundTag t = IoTNetwork.message("selection");
        t.putBoolean("active", !done);
        t.putInt("phase", s.phase);
        // Corner "a" is sent from phase 1 and "b" from phase 2. Both are sent only for area
        // sessions that are not chest-only, storage, or tunnel mode.
        if (s.phase >= (s.chestOnly || s.type.equals("storage") ? 0 : 1)
                && !s.chestOnly && !s.type.equals("storage")
                && !s.config.getString("mode").equals("tunnel")) t.putLong("a", s.config.getLong("a"));
        if (s.phase >= (s.chestOnly || s.type.equals("storage") ? 0 : 2)
                && !s.chestOnly && !s.type.equals("storage")
                && !s.config.getString("mode").equals("tunnel")) t.putLong("b", s.config.getLong("b"));
        IoTNetwork.send(p, t);
        // The message key depends on the session. A finished session gets a miner or generic done
        // text, and storage gets an input or output hint from its "selection" setting. Any other
        // session gets the step text for its phase, such as "iot.selection.step.1" after the first
        // corner.
        String key = done ? (DeviceKinds.miner(s.type) ? "iot.selection.done" : "iot.selection.done.device")
                : s.type.equals("storage")
                ? (s.config.getString("selection").equals("input") ? "iot.selection.input" : "iot.selection.output")
                : "iot.selection.step." + s.phase;
        p.displayClientMessage(Component.translatable(key), false);
        } catch (Throwable error) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerSelection#reply(Lnet/minecraft/server/level/ServerPlayer;Ldev/peltatec/mobilenetworksiot/miner/MinerSelection$Selection;Z)V", error, null);
            throw error;
        }
    }
    /** Consumes screwdriver or empty-handed smart-glasses right-clicks while a selection is active. */

    public static void interact(PlayerInteractEvent.RightClickBlock e) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerSelection#interact(Lnet/neoforged/neoforge/event/entity/player/PlayerInteractEvent$RightClickBlock;)V");
        try {
        // Only a screwdriver click, or an empty-handed click while smart glasses are worn, counts
        // as a selection click; every other click keeps its normal behaviour.
        if (!e.getItemStack().is(MobileNetworks.SCREWDRIVER.get())
                && !(SmartGlasses.worn(e.getEntity()) && e.getItemStack().isEmpty())) return;
        // On the client the click is cancelled while clientActive is set, so the normal block
        // interaction does not also run.
        if (e.getLevel().isClientSide) {
            if (clientActive) {
                e.setCanceled(true);
                e.setCancellationResult(InteractionResult.SUCCESS);
            }
            return;
        }
        // On the server, only players with an open session are affected; for everyone else the
        // event passes through.
        if (!(e.getEntity() instanceof ServerPlayer p) || !SELECTIONS.containsKey(p.getUUID())) return;
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        // Sneaking while clicking cancels the session, and the client is told to stop showing it.
        if (p.isShiftKeyDown()) {
            forget(p.getUUID());
            CompoundTag t = IoTNetwork.message("selection");
            t.putBoolean("active", false);
            IoTNetwork.send(p, t);
            p.displayClientMessage(Component.translatable("iot.selection.cancelled"), false);
            return;
        }
        select(p, e.getPos());
        } catch (Throwable error) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerSelection#interact(Lnet/neoforged/neoforge/event/entity/player/PlayerInteractEvent$RightClickBlock;)V", error, null);
            throw error;
        }
    }
    /** Applies one accepted selection click according to its current phase. */

    public static void select(ServerPlayer p, BlockPos pos) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerSelection#select(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/core/BlockPos;)V");
        try {
        Selection s = SELECTIONS.get(p.getUUID());
        if (s == null) return;
        DeviceStore store = DeviceStore.get(p.getServer());
        DeviceRecord d = store.find(s.device);
        // A session whose device is gone, now belongs to someone else, or has expired is ended
        // without a chat message; only the client's selection display is switched off.
        if (d == null || !d.owner.equals(p.getUUID()) || s.expires < p.getServer().overworld().getGameTime()) {
            forget(p.getUUID());
            CompoundTag t = IoTNetwork.message("selection");
            t.putBoolean("active", false);
            IoTNetwork.send(p, t);
            return;
        }
        // Rejections from here on use action-bar messages and leave the session and its phase
        // unchanged, so the player can simply click again.
        if (!p.serverLevel().dimension().location().toString().equals(d.dimension)) {
            p.displayClientMessage(Component.translatable("iot.error.selection_dimension"), true);
            return;
        }
        // A squared distance above 64 means the clicked block's centre is more than 8 blocks from
        // the player.
        if (pos.distToCenterSqr(p.position()) > 64D) {
            p.displayClientMessage(Component.translatable("iot.error.selection_reach"), true);
            return;
        }
        if (p.serverLevel().isOutsideBuildHeight(pos) || !p.serverLevel().getWorldBorder().isWithinBounds(pos)) {
            p.displayClientMessage(Component.translatable(p.serverLevel().isOutsideBuildHeight(pos)
                    ? "iot.error.build_height" : "iot.error.world_border"), true);
            return;
        }
        // Non-miner devices accept clicks only within 512 blocks of the device on X and on Z. For
        // example, a device at x=100 rejects a click at x=700, since 600 > 512. The long casts
        // keep the subtraction from overflowing near the world's coordinate limits.
        if (!Set.of("miner", "fast_miner", "miner_central").contains(d.type)
         && (Math.abs((long) pos.getX() - d.position.getX()) > 512L
         || Math.abs((long) pos.getZ() - d.position.getZ()) > 512L)) {
            p.displayClientMessage(Component.translatable("iot.error.area"), true);
            return;
        }
        if (s.phase < 2) {
            if (Set.of("miner", "fast_miner", "miner_central").contains(d.type)
                    && pos.getY() < -59) {
                p.displayClientMessage(Component.translatable("iot.error.bedrock_layer"), true);
                return;
            }
            // The stored corner is whatever AutomationRuntime.selectionPoint returns for the
            // click, not necessarily the clicked block itself.
            BlockPos stored = AutomationRuntime.selectionPoint(p.serverLevel(), d, s.config, pos);
            s.config.putLong(s.phase == 0 ? "a" : "b", stored.asLong());
            // In flatten mode, the first corner's Y becomes the working layer.
            if (s.phase == 0 && s.config.getString("mode").equals("flatten")) s.config.putInt("layer", pos.getY());
            s.phase++;
            // Project devices finish after two corners. The corners go straight into the machine
            // state, and no container is asked for.
            if (s.phase == 2 && DeviceKinds.project(d.type)) {
                d.machine.putLong("a", s.config.getLong("a"));
                d.machine.putLong("b", s.config.getLong("b"));
                d.machine.putString("job", "");
                d.machine.putString("state", "idle");
                store.setDirty();
                SELECTIONS.remove(p.getUUID());
                reply(p, s, true);
                return;
            }
            // A fast miner finishes after two corners, using its own position as the container. It
            // keeps the flatten layer when one was recorded and otherwise uses its own Y.
            if (s.phase == 2 && d.type.equals("fast_miner")) {
                s.config.putString("command", "configure");
                s.config.putLong("chest", d.position.asLong());
                s.config.putInt("layer", s.config.contains("layer") ? s.config.getInt("layer") : d.position.getY());
                // A refused setup is shown like the other machines' below, and the selection stays open
                // and starts again from the first corner.
                try { MinerRuntime.command(p, d, s.config, true); } catch (IllegalArgumentException ex) { p.displayClientMessage(Component.translatable(ex.getMessage()), false); s.phase = 0; reply(p, s, false); return; }
                SELECTIONS.remove(p.getUUID());
                reply(p, s, true);
                return;
            }
            reply(p, s, false);
            return;
        }
        // Container clicks must hit an accessible inventory, or a rack block for a storage device.
        if (!InventoryAccess.available(p.serverLevel(), pos)
                && !(d.type.equals("storage") && p.serverLevel().getBlockState(pos).getBlock() instanceof RackBlock)) {
            p.displayClientMessage(Component.translatable("iot.error.chest"), true);
            return;
        }
        // Farmer and caretaker take two containers. The phase-2 click is stored as "chest" and
        // moves to phase 3, and the phase-3 click falls through below and is stored as "supply".
        if ((d.type.equals("farmer") || d.type.equals("caretaker")) && s.phase == 2) {
            s.config.putLong("chest", pos.asLong());
            s.phase = 3;
            reply(p, s, false);
            return;
        }
        try {
            if (d.type.equals("miner_central")) {
                s.config.putString("command", "centralConfigure");
                s.config.putLong("chest", pos.asLong());
                MinerCentral.command(p, d, s.config, true);
            } else if (!DeviceKinds.miner(d)) {
                // Storage keeps the canonical position that AutomationRuntime returns for the
                // clicked block as its "chest". Other non-miners store the click as-is as
                // "supply".
                s.config.putLong(d.type.equals("storage") ? "chest" : "supply",
                        (d.type.equals("storage") ? AutomationRuntime.canonical(p.serverLevel(), pos) : pos).asLong());
                AutomationRuntime.configureSelection(p, d, s.config);
            } else if (s.chestOnly) {
                d.machine.putLong("chest", pos.asLong());
                store.setDirty();
            } else {
                s.config.putString("command", "configure");
                s.config.putLong("chest", pos.asLong());
                // Except in flatten mode, the layer is the miner's Y limited to the range from the
                // minimum build height to 11 below the maximum. For example, with a maximum of
                // 320, a miner at Y=315 gets layer 309.
                s.config.putInt("layer", s.config.getString("mode").equals("flatten") ? s.config.getInt("layer")
                        : Math.max(p.serverLevel().getMinBuildHeight(), Math.min(d.position.getY(),
                        p.serverLevel().getMaxBuildHeight() - 11)));
                MinerRuntime.command(p, d, s.config, true);
            }
            // The session is removed only after configuration succeeds.
            SELECTIONS.remove(p.getUUID());
            reply(p, s, true);
        } catch (IllegalArgumentException ex) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerSelection#select(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/core/BlockPos;)V", ex, null);
            p.displayClientMessage(Component.translatable(ex.getMessage()), false);
        }
        } catch (Throwable error) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerSelection#select(Lnet/minecraft/server/level/ServerPlayer;Lnet/minecraft/core/BlockPos;)V", error, null);
            throw error;
        }
    }
    /** Expires abandoned selection sessions on the server tick. */

    public static void tick(MinecraftServer server) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerSelection#tick(Lnet/minecraft/server/MinecraftServer;)V");
        try {
        long now = server.overworld().getGameTime();
        // The loop walks a copy of the keys, so sessions can be removed while iterating.
        for (UUID id : new ArrayList<>(SELECTIONS.keySet())) {
            var s = SELECTIONS.get(id);
            if (s.expires >= now) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            // Only online players are told about the expiry; an offline player's session is
            // dropped silently.
            if (p != null) {
                CompoundTag t = IoTNetwork.message("selection");
                t.putBoolean("active", false);
                IoTNetwork.send(p, t);
                p.displayClientMessage(Component.translatable("iot.selection.expired"), false);
            }
            SELECTIONS.remove(id);
        }
        } catch (Throwable error) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerSelection#tick(Lnet/minecraft/server/MinecraftServer;)V", error, null);
            throw error;
        }
    }
    /** Removes one player's selection session without changing device state. */

    public static void forget(UUID owner) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerSelection#forget(Ljava/util/UUID;)V");
        try {
        // No message is sent here, so callers must update the client themselves, as interact and
        // select do.
        SELECTIONS.remove(owner);
        } catch (Throwable error) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerSelection#forget(Ljava/util/UUID;)V", error, null);
            throw error;
        }
    }
    /** Clears all selection sessions. */

    public static void clear() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.miner.MinerSelection#clear()V");
        try {
        SELECTIONS.clear();
        } catch (Throwable error) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.miner.MinerSelection#clear()V", error, null);
            throw error;
        }
    }
}
