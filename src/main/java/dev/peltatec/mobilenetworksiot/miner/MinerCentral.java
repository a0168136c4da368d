/*
 * Coordinates a group of miner devices under one central device, keeping all state in the NBT of
 * each `DeviceRecord.machine` in `DeviceStore` and marking the store dirty after changes.
 * `command` checks player requests (deposit, return home, stop, select, configure, start). A start
 * stores the area and chest, resets progress fields and hands the area to `CountedMiningPlan` for
 * analysis. `tick` advances that analysis for every central in the "analyze" job within one shared
 * 3 ms budget, and calls `dispatch` to split the returned sectors among the miners. Every 20 game
 * ticks it also tracks home returns and work completion, restarting through `MiningRecheck` or
 * finishing. Rejections are `IllegalArgumentException`s whose message is a key such as
 * `iot.error.chest`.
 */
package dev.peltatec.mobilenetworksiot.miner;

import dev.peltatec.mobilenetworksiot.automation.InventoryAccess;
import dev.peltatec.mobilenetworksiot.device.DeviceKinds;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DeviceStore;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.integration.PhoneNotifications;
import dev.peltatec.mobilenetworksiot.network.IoTNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * All methods are static; the instance constructor holds no state.
 */
@DiagnosticsInstrumented
public final class MinerCentral {
    public MinerCentral() { }
    /**
     * Only the central's owner may issue commands. `local` decides what is allowed: remote calls
     * may use `depositAll`, `homeAll`, `stop` and `centralStart`, while `select` and
     * `centralConfigure` need `local`.
     */
    public static void command(ServerPlayer player, DeviceRecord c, CompoundTag r, boolean local) {
        DeviceStore s = DeviceStore.get(player.getServer());
        if (!c.owner.equals(player.getUUID())) throw new IllegalArgumentException("iot.error.owner");
        String command = r.getString("command");
        if (command.equals("depositAll")) {
            List<DeviceRecord> ms = members(player.getServer(), c);
            if (ms.isEmpty()) throw new IllegalArgumentException("iot.error.central_miners");
            // Every member is checked before any deposit, so one miner without a chest rejects the
            // whole command and no miner deposits.
            for (DeviceRecord m : ms) if (!m.machine.contains("chest")) throw new IllegalArgumentException("iot.error.chest");
            for (DeviceRecord m : ms) MinerRuntime.depositNow(IoTNetwork.level(player, m), m);
            return;
        }
        if (command.equals("homeAll")) {
            // The plan is cancelled first so a pending analysis cannot dispatch miners that are
            // being sent home.
            CountedMiningPlan.get(player.getServer()).cancel(IoTNetwork.level(player, c), c.id);
            List<DeviceRecord> ms = members(player.getServer(), c);
            if (ms.isEmpty()) throw new IllegalArgumentException("iot.error.central_miners");
            for (DeviceRecord m : ms) {
                ServerLevel l = IoTNetwork.level(player, m);
                // Miners whose level is not loaded, or with no stored home, get no command but
                // stay in `activeMiners` and `total`. The periodic home check in `tick` then
                // treats a missing home as a failure.
                if (l != null && m.machine.contains("home")) {
                    CompoundTag q = new CompoundTag();
                    q.putString("command", "home");
                    MinerRuntime.command(MinerRuntime.actor(l, m), m, q, true);
                }
            }
            // `activeMiners` is replaced by the current member set, and `completed`/`total`
            // restart from 0 of that count for the home-progress check in `tick`.
            ListTag active = new ListTag();
            ms.forEach(m -> active.add(StringTag.valueOf(m.id.toString())));
            c.machine.put("activeMiners", active);
            c.machine.putInt("completed", 0);
            c.machine.putInt("total", ms.size());
            c.machine.putString("job", "home");
            c.machine.putString("state", "returning");
            s.setDirty();
            return;
        }
        if (command.equals("stop")) {
            stopMembers(player.getServer(), c);
            c.machine.putString("job", "");
            c.machine.putString("state", "idle");
            c.machine.remove("lastError");
            s.setDirty();
            return;
        }
        if (command.equals("select")) {
            if (!local) throw new IllegalArgumentException("iot.error.screwdriver");
            MinerSelection.begin(player, c, r);
            return;
        }
        // Only the two central commands pass here, and a remote call only with `centralStart`. For
        // example, a remote `centralConfigure` is rejected with the screwdriver key.
        if (!Set.of("centralStart", "centralConfigure").contains(command) || (!local && !command.equals("centralStart"))) throw new IllegalArgumentException("iot.error.screwdriver");
        boolean start = command.equals("centralStart");
        // Remote starts reuse the area and chest stored on the central
        if (start && !local) {
            // The request is copied before the stored positions are written into it, so the
            // caller's tag is left as it was.
            r = r.copy();
            for (String key : List.of("a", "b", "chest")) {
                if (!c.machine.contains(key)) throw new IllegalArgumentException(key.equals("chest") ? "iot.error.chest" : "iot.error.selection_area_first");
                r.putLong(key, c.machine.getLong(key));
            }
        }
        // An explicit `miners` list in the request wins; otherwise the list saved on the central
        // is used.
        ListTag ids = r.contains("miners", Tag.TAG_LIST) ? r.getList("miners", Tag.TAG_STRING) : c.machine.getList("miners", Tag.TAG_STRING);
        // Reads as (start && empty) || size > 32. A configure may save an empty list, but more
        // than 32 ids is rejected in both modes.
        if (start && ids.isEmpty() || ids.size() > 32) throw new IllegalArgumentException("iot.error.central_miners");
        ArrayList<DeviceRecord> machines = new ArrayList<>();
        HashSet<UUID> seen = new HashSet<>();
        for (Tag tag : ids) {
            // A malformed id makes `UUID.fromString` throw `IllegalArgumentException`, the same
            // type `tick` catches.
            UUID id = UUID.fromString(tag.getAsString());
            DeviceRecord m = s.find(id);
            // A duplicate id fails because `seen.add` returns false. Each miner must be a miner
            // kind with the same owner and dimension as the central. On start it must also be
            // enabled and have an empty job.
            if (m == null || !seen.add(id) || !DeviceKinds.miner(m) || !m.owner.equals(c.owner) || !m.dimension.equals(c.dimension)
                    || (start && (!m.enabled || !m.machine.getString("job").isEmpty()))) throw new IllegalArgumentException("iot.error.central_worker");
            machines.add(m);
        }
        ServerLevel level = IoTNetwork.level(player, c);
        // Positions are checked against the central's level before anything is saved or started.
        for (String key : List.of("a", "b", "chest")) if (r.contains(key)) MinerRuntime.validatePosition(level, BlockPos.of(r.getLong(key)));
        CompoundTag state = c.machine;
        if (!start) {
            state.put("miners", ids.copy());
            // A configure replaces the stored area: any of `a`, `b`, `chest` absent from the
            // request is removed, not kept.
            for (String key : List.of("a", "b", "chest")) if (r.contains(key)) state.putLong(key, r.getLong(key)); else state.remove(key);
            s.setDirty();
            return;
        }
        if (!r.contains("a") || !r.contains("b")) throw new IllegalArgumentException("iot.error.selection_area_first");
        if (!r.contains("chest")) throw new IllegalArgumentException("iot.error.chest");
        BlockPos a = BlockPos.of(r.getLong("a")), b = BlockPos.of(r.getLong("b")), chest = BlockPos.of(r.getLong("chest"));
        // The lower corner must be at Y -59 or higher; a box reaching Y -60 is rejected with the
        // bedrock key.
        if (Math.min(a.getY(), b.getY()) < -59) throw new IllegalArgumentException("iot.error.bedrock_layer");
        // Loads the chest's chunk so the inventory check below can see the block.
        level.getChunkAt(chest);
        if (!InventoryAccess.available(level, chest)) throw new IllegalArgumentException("iot.error.chest");
        // A central that is already analyzing, working or homing cannot start again. The automatic
        // restart in `tick` clears `job` before calling here so that it passes.
        if (Set.of("work", "analyze", "home").contains(state.getString("job"))) throw new IllegalArgumentException("iot.error.central_busy");
        for (DeviceRecord machine : machines) {
            // A miner linked to another central may be taken over only if that central is not
            // analyzing or working.
            if (machine.machine.hasUUID("central") && !machine.machine.getUUID("central").equals(c.id)) {
                DeviceRecord central = s.find(machine.machine.getUUID("central"));
                if (central != null && Set.of("work", "analyze").contains(central.machine.getString("job"))) throw new IllegalArgumentException("iot.error.central_worker");
            }
        }
        // The plan is registered before the miners are relinked, so a throwing `begin` leaves the
        // miners untouched.
        CountedMiningPlan.get(player.getServer()).begin(level, c, a, b, chest, machines);
        for (DeviceRecord m : machines) {
            m.machine.putUUID("central", c.id);
            // `home` and the waiting state are set only for installed miners. `plannedWork` and
            // `completionNotified` are reset for all.
            if (IoTNetwork.installed(level, m)) {
                m.machine.putLong("home", m.position.asLong());
                m.machine.putString("state", "waiting_analysis");
            }
            m.machine.putLong("plannedWork", 0L);
            m.machine.putBoolean("completionNotified", false);
        }
        state.put("miners", ids.copy());
        state.put("activeMiners", ids.copy());
        state.putLong("a", a.asLong());
        state.putLong("b", b.asLong());
        state.putLong("chest", chest.asLong());
        state.putLong("activeChest", chest.asLong());
        // `scanTotal` and `scanDone` give analysis progress; `tick` updates `scanDone` from the
        // plan.
        state.putLong("scanTotal", MinerPlan.volume(a, b));
        state.putLong("scanDone", 0L);
        state.putLong("plannedWork", 0L);
        state.putInt("completed", 0);
        state.putInt("total", machines.size());
        state.putString("job", "analyze");
        state.putString("mode", "mine");
        MiningRecheck.reset(c);
        state.putString("state", "analyzing");
        state.remove("lastError");
        s.setDirty();
    }

    /**
     * Returns false, changing nothing, when the chest's chunk or any miner's chunk is not loaded
     * or a miner is not installed; `tick` then shows "waiting_miners". Throws when the chest has
     * no inventory or a listed miner is missing, disabled, owned by someone else, linked elsewhere
     * or busy.
     */
    private static boolean dispatch(ServerLevel level, DeviceRecord central, List<CountedMiningPlan.Sector> sectors) {
        DeviceStore store = DeviceStore.get(level.getServer());
        // `activeChest` is preferred so a run keeps using the chest captured at start even if
        // `chest` is later reconfigured.
        long destination = central.machine.contains("activeChest") ? central.machine.getLong("activeChest") : central.machine.getLong("chest");
        BlockPos chest = BlockPos.of(destination);
        if (!level.hasChunkAt(chest)) return false;
        if (!InventoryAccess.available(level, chest)) throw new IllegalArgumentException("iot.error.chest");
        ArrayList<DeviceRecord> ready = new ArrayList<>();
        // All active miners are validated before any assignment, so a rejection never leaves a
        // partly dispatched group.
        for (Tag tag : central.machine.getList("activeMiners", Tag.TAG_STRING)) {
            DeviceRecord machine = store.find(UUID.fromString(tag.getAsString()));
            if (machine == null || !machine.enabled || !machine.owner.equals(central.owner) || !machine.machine.hasUUID("central") || !machine.machine.getUUID("central").equals(central.id) || !machine.machine.getString("job").isEmpty()) throw new IllegalArgumentException("iot.error.central_worker");
            if (!level.hasChunkAt(machine.position)) return false;
            if (!IoTNetwork.installed(level, machine)) return false;
            ready.add(machine);
        }
        // Largest sectors first, each to the closest miner still free
        ArrayList<DeviceRecord> remaining = new ArrayList<>(ready);
        HashMap<UUID, CountedMiningPlan.Sector> assigned = new HashMap<>();
        // Sectors are handled in descending block count, and each takes the remaining miner with
        // the smallest Manhattan distance to the sector box. The distance is measured to the point
        // of the box nearest the miner, found by clamping each coordinate. For example, a miner at
        // x=0 and a box spanning x 10 to 20 clamps to 10, adding 10 to the distance. `Math.clamp`
        // throws `IllegalArgumentException` if a sector's `a` coordinate exceeds its `b`
        // coordinate.
        for (CountedMiningPlan.Sector sector : sectors.stream().sorted(Comparator.comparingLong(CountedMiningPlan.Sector::blocks).reversed()).toList()) {
            DeviceRecord machine = remaining.stream().min(Comparator.comparingLong(candidate -> {
                BlockPos nearest = new BlockPos(Math.clamp(candidate.position.getX(), sector.a().getX(), sector.b().getX()),
                        Math.clamp(candidate.position.getY(), sector.a().getY(), sector.b().getY()),
                        Math.clamp(candidate.position.getZ(), sector.a().getZ(), sector.b().getZ()));
                return candidate.position.distManhattan(nearest);
            })).orElseThrow();
            assigned.put(machine.id, sector);
            remaining.remove(machine);
        }
        // Miners left without a sector are parked with an empty job and `completionNotified` true.
        // The completion check in `tick` counts them as done at once.
        for (DeviceRecord machine : ready) {
            CompoundTag t = machine.machine;
            CountedMiningPlan.Sector sector = assigned.get(machine.id);
            // Home and origin are taken from the miner's current position at dispatch time.
            t.putLong("home", machine.position.asLong());
            t.remove("target");
            t.putLong("plannedWork", sector == null ? 0 : sector.blocks());
            if (sector == null) {
                t.putString("job", "");
                t.putString("state", "home");
                t.putBoolean("completionNotified", true);
                t.remove("sectorPlan");
                continue;
            }
            t.putString("mode", "mine");
            t.putLong("a", sector.a().asLong());
            t.putLong("b", sector.b().asLong());
            // Every worker unloads into the same destination chosen above.
            t.putLong("chest", destination);
            t.putLong("origin", machine.position.asLong());
            t.putInt("layer", sector.a().getY());
            t.putLong("cursor", 0L);
            MiningRecheck.reset(machine);
            t.putString("strategy", MiningStrategies.select(sector.a(), sector.b()));
            // Per-run routing fields are reset or removed so progress from an earlier run is not
            // resumed in the new sector.
            t.putLong("workSection", -1L);
            t.putBoolean("workSectionRouting", true);
            t.remove("workSectionsDone");
            t.putInt("workBit", 0);
            t.remove("workVisited");
            t.remove("workTargetBit");
            t.remove("workTargetSection");
            t.putBoolean("workExhausted", false);
            t.putBoolean("sectorPlan", true);
            t.putBoolean("completionNotified", false);
            t.putString("job", "work");
            t.putString("state", "working");
            t.putLong("nextAction", 0L);
        }
        // The plan is told the sectors went out before the central switches to "work".
        CountedMiningPlan.get(level.getServer()).dispatched(level, central.id);
        central.machine.putString("job", "work");
        central.machine.putString("state", "working");
        store.setDirty();
        return true;
    }

    /**
     * Builds the stop request sent to each member.
     */
    private static CompoundTag stop() { CompoundTag r = new CompoundTag(); r.putString("command", "stop"); return r; }

    /**
     * Cancels the plan in the central's dimension, then sends stop to every current member whose
     * level is loaded. Members in unloaded levels receive nothing.
     */
    public static void stopMembers(MinecraftServer server, DeviceRecord c) {
        ServerLevel centralLevel = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(c.dimension)));
        CountedMiningPlan.get(server).cancel(centralLevel, c.id);
        for (DeviceRecord m : members(server, c)) {
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(m.dimension)));
            if (level != null) MinerRuntime.command(MinerRuntime.actor(level, m), m, stop(), true);
        }
    }

    /**
     * A miner belongs to the central when it links back to it or is listed in `miners` or
     * `activeMiners`, and it must share the owner and dimension. A listed miner that now links to
     * another central is left out while that central is analyzing, working or homing. It counts
     * again once that central is idle.
     */
    private static List<DeviceRecord> members(MinecraftServer server, DeviceRecord central) {
        DeviceStore s = DeviceStore.get(server);
        HashSet<UUID> listed = new HashSet<>();
        for (String key : List.of("miners", "activeMiners")) for (Tag tag : central.machine.getList(key, Tag.TAG_STRING)) listed.add(UUID.fromString(tag.getAsString()));
        return s.owned(central.owner).stream().filter(m -> {
            if (!DeviceKinds.miner(m) || !m.dimension.equals(central.dimension)) return false;
            boolean linked = m.machine.hasUUID("central") && m.machine.getUUID("central").equals(central.id);
            // Skip miners currently busy for another central
            if (!linked && m.machine.hasUUID("central")) {
                DeviceRecord owner = s.find(m.machine.getUUID("central"));
                if (owner != null && Set.of("analyze", "work", "home").contains(owner.machine.getString("job"))) return false;
            }
            return linked || listed.contains(m.id);
        }).toList();
    }

    /**
     * Reports every owned miner in the central's dimension, whether or not it is a member, so the
     * screen can offer candidates.
     */
    public static void describe(ServerPlayer player, DeviceRecord central, CompoundTag reply) {
        ListTag list = new ListTag();
        for (DeviceRecord m : DeviceStore.get(player.getServer()).owned(central.owner)) {
            if (!DeviceKinds.miner(m) || !m.dimension.equals(central.dimension)) continue;
            CompoundTag row = new CompoundTag();
            row.putUUID("id", m.id); row.putString("name", m.name); row.putString("state", m.machine.getString("state")); row.putString("job", m.machine.getString("job")); row.putBoolean("enabled", m.enabled); row.putLong("cursor", m.machine.getLong("cursor")); row.putLong("plannedWork", m.machine.getLong("plannedWork")); list.add(row);
        }
        reply.put("miners", list);
    }

    /**
     * Analysis runs on every call; the home and work checks run only on game ticks divisible by
     * 20.
     */
    public static void tick(MinecraftServer server) {
        DeviceStore store = DeviceStore.get(server);
        // Time budget for area analysis in this tick
        long deadline = System.nanoTime() + 3_000_000L;
        List<DeviceRecord> analyzing = store.all().stream()
                .filter(c -> c.type.equals("miner_central") && c.machine.getString("job").equals("analyze")).toList();
        // The starting central rotates with game time so the budget is shared fairly. With three
        // analyzing centrals at game time 7, start is 1 and the order is 1, 2, 0.
        int start = analyzing.isEmpty() ? 0 : Math.floorMod(server.overworld().getGameTime(), analyzing.size());
        for (int offset = 0; offset < analyzing.size(); offset++) {
            DeviceRecord central = analyzing.get((start + offset) % analyzing.size());
            ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(central.dimension)));
            try {
                // A disabled central or an unloaded dimension ends the analysis through the
                // failure path below.
                if (!central.enabled || level == null) throw new IllegalArgumentException("iot.error.central_worker");
                CountedMiningPlan plans = CountedMiningPlan.get(server);
                List<CountedMiningPlan.Sector> sectors = plans.analyze(level, central.id, deadline);
                central.machine.putLong("scanDone", plans.scanned(central.id));
                central.machine.putLong("plannedWork", plans.blocks(central.id));
                // A null sector list means analysis is not finished yet. A false return from
                // `dispatch` means the sectors are ready but some chunk or miner is not.
                if (sectors != null && !dispatch(level, central, sectors)) central.machine.putString("state", "waiting_miners");
            } catch (IllegalArgumentException | IllegalStateException failure) {
                stopMembers(server, central);
                central.machine.putString("job", "");
                central.machine.putString("state", "error");
                central.machine.putString("lastError", failure.getMessage());
                IoTDiagnostics.failure(server, central, failure.getMessage());
                PhoneNotifications.enqueue(central, central.name + ": a análise foi interrompida; verifique as mineradoras e a área.");
            }
            store.setDirty();
            // The deadline is checked after each central, so at least one central advances per
            // call even when the budget is already spent.
            if (System.nanoTime() >= deadline) break;
        }
        if (server.overworld().getGameTime() % 20L != 0L) return;
        for (DeviceRecord central : store.all()) if (central.type.equals("miner_central")) {
            // A central with an empty job but state "returning" is also tracked as homing.
            String job = central.machine.getString("job"); boolean legacyReturning = job.isEmpty() && central.machine.getString("state").equals("returning");
            if (!job.equals("home") && !legacyReturning) continue;
            List<DeviceRecord> members = members(server, central);
            int complete = 0; boolean failed = !central.enabled || members.isEmpty();
            for (DeviceRecord member : members) {
                // A disabled member or one without a home fails the return. A member counts as
                // home when it stands on its home position with no job. A member that is idle
                // elsewhere fails unless its state begins with "recover".
                if (!member.enabled || !member.machine.contains("home")) failed = true;
                else if (member.position.equals(BlockPos.of(member.machine.getLong("home"))) && member.machine.getString("job").isEmpty()) complete++;
                else if (member.machine.getString("job").isEmpty() && !member.machine.getString("state").startsWith("recover")) failed = true;
            }
            central.machine.putInt("completed", complete); central.machine.putInt("total", members.size());
            // The job stays "home" only while nothing failed and some members are still away. For
            // example, two of three home with no failure keeps job "home" and state "returning".
            central.machine.putString("job", !failed && complete != members.size() ? "home" : "");
            central.machine.putString("state", failed ? "error" : complete == members.size() ? "home" : "returning");
            if (failed) central.machine.putString("lastError", "iot.error.central_worker");
            if (failed) IoTDiagnostics.failure(server, central, "home: iot.error.central_worker");
            store.setDirty();
        }
        // Counts the active list (falling back to `miners`) against each miner's link and idle
        // state.
        for (DeviceRecord central : store.all()) if (central.type.equals("miner_central") && central.machine.getString("job").equals("work")) {
            ListTag ids = central.machine.getList(central.machine.contains("activeMiners") ? "activeMiners" : "miners", Tag.TAG_STRING);
            int complete = 0, total = ids.size(); boolean failed = !central.enabled;
            for (Tag tag : ids) {
                DeviceRecord m = store.find(UUID.fromString(tag.getAsString()));
                if (m == null || !m.enabled || !m.machine.hasUUID("central") || !m.machine.getUUID("central").equals(central.id)) { failed = true; continue; }
                // An idle miner counts as done only once `completionNotified` is set; an idle
                // miner without it is treated as stuck.
                if (m.machine.getString("job").isEmpty() && m.machine.getBoolean("completionNotified")) complete++;
                else if (m.machine.getString("job").isEmpty()) failed = true;
            }
            central.machine.putInt("completed", complete); central.machine.putInt("total", total);
            if (failed || complete == total) {
                if (!failed) {
                    ServerLevel level = IoTNetwork.level(MinerRuntime.actor(server.overworld(), central), central);
                    if (level != null) {
                        // Blocks left behind in the area trigger another run
                        BlockPos next = MiningRecheck.next(level, central);
                        if (next != null) {
                            // Clearing the job lets the busy check in `command` pass. The stored
                            // machine tag is copied as the request, so the start reuses the saved
                            // miners, area and chest.
                            central.machine.putString("job", "");
                            CompoundTag s = central.machine.copy();
                            s.putString("command", "centralStart");
                            try {
                                command(MinerRuntime.actor(level, central), central, s, true);
                                // `command` has already updated the state and marked the store
                                // dirty.
                                continue;
                            } catch (IllegalArgumentException | IllegalStateException failure) {
                                // A failed restart turns into a work failure carrying the
                                // restart's error key.
                                failed = true;
                                central.machine.putString("lastError", failure.getMessage());
                            }
                        }
                        // Until `verifyFinished` is set, the central stays in the "work" job with
                        // state "verifying" and is checked again on a later cycle instead of
                        // completing.
                        if (!failed && !central.machine.getBoolean("verifyFinished")) {
                            central.machine.putString("state", "verifying");
                            continue;
                        }
                    }
                }
                // On failure every member is stopped; on success only the plan is cancelled, since
                // the miners are already idle.
                if (failed) stopMembers(server, central);
                else {
                    ServerLevel level = server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(central.dimension)));
                    if (level != null) CountedMiningPlan.get(server).cancel(level, central.id);
                }
                central.machine.putString("job", ""); central.machine.putString("state", failed ? "error" : "complete");
                if (failed) IoTDiagnostics.failure(server, central, "work: iot.error.central_worker");
                // Notifies the owner of either outcome.
                PhoneNotifications.enqueue(central, central.name + (failed ? " encontrou uma mineradora bloqueada ou indisponivel." : " concluiu o trabalho de todas as mineradoras."));
            }
            store.setDirty();
        }
    }
}
