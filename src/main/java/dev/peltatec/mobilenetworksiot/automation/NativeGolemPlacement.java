/*
 * Predicts and checks golem formation for a single head-block placement on a server level.
 * `capture` applies the requested state in an in-memory overlay, runs the snow, iron and optional
 * copper patterns against it, and records each match as an `Effect` with the cells it consumes.
 * The resulting object is then used to check device permissions over the recorded cells
 * (`allowed`), decide whether the real placement produced exactly the predicted mobs
 * (`converted`/`valid`), and undo it (`rollback`). The mobs already near the action at
 * construction are the baseline that separates new mobs from old ones.
 */
package dev.peltatec.mobilenetworksiot.automation;

import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.integration.FtbChunkInteractions;
import dev.peltatec.mobilenetworksiot.miner.MinerRuntime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.pattern.BlockInWorld;
import net.minecraft.world.level.block.state.pattern.BlockPattern;
import net.minecraft.world.level.block.state.pattern.BlockPatternBuilder;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.util.FakePlayer;

@DiagnosticsInstrumented
final class NativeGolemPlacement {
    /**
     * Compared by exact class name against mob classes in `converted`; its static
     * `getOrCreateCopperGolemFull` method also supplies the copper pattern.
     */
    private static final String COPPER_CLASS = "cy.jdkdigital.everythingcopper.common.entity.CopperGolem";
    private static final String COLORED_PACKAGE = "cy.jdkdigital.chromacarvings.";
    /**
     * A head directly above two snow blocks; aisle rows run top to bottom, so row 2 is the lowest
     * snow block.
     */
    private static final BlockPattern SNOW = BlockPatternBuilder.start().aisle("^", "#", "#")
            .where('^', BlockInWorld.hasState(NativeGolemPlacement::head))
            .where('#', BlockInWorld.hasState(state -> state != null && state.is(Blocks.SNOW_BLOCK))).build();
    /**
     * A 3x3 T shape: the head centred over three iron blocks, one iron block below the centre, and
     * air required in the four corners.
     */
    private static final BlockPattern IRON = BlockPatternBuilder.start().aisle("~^~", "###", "~#~")
            .where('^', BlockInWorld.hasState(NativeGolemPlacement::head))
            .where('#', BlockInWorld.hasState(state -> state != null && state.is(Blocks.IRON_BLOCK)))
            .where('~', block -> block.getState() != null && block.getState().isAir()).build();
    /**
     * Same shapes as `SNOW`, but the head matches the other mod's carved pumpkin and jack
     * o'lantern tags.
     */
    private static final BlockPattern COLORED_SNOW = BlockPatternBuilder.start().aisle("^", "#", "#")
            .where('^', BlockInWorld.hasState(NativeGolemPlacement::coloredPatternHead))
            .where('#', BlockInWorld.hasState(state -> state != null && state.is(Blocks.SNOW_BLOCK))).build();
    private static final BlockPattern COLORED_IRON = BlockPatternBuilder.start().aisle("~^~", "###", "~#~")
            .where('^', BlockInWorld.hasState(NativeGolemPlacement::coloredPatternHead))
            .where('#', BlockInWorld.hasState(state -> state != null && state.is(Blocks.IRON_BLOCK)))
            .where('~', block -> block.getState() != null && block.getState().isAir()).build();

    /**
     * One predicted golem: its type, the block it spawns on, every consumed cell, whether it is a
     * copper golem, and whether all four of its cells were waxed.
     */
    @DiagnosticsInstrumented
    private record Effect(EntityType<?> type, BlockPos bottom, List<BlockPos> cells, boolean copper, boolean waxed) {}

    private final ServerLevel level;
    private final BlockPos action;
    private final BlockState requested;
    /**
     * Cell to level state before placement, in capture order; these cells are what `allowed`
     * checks and `rollback` restores.
     */
    private final Map<BlockPos, BlockState> originals;
    private final List<Effect> effects;
    /**
     * UUIDs of matching mobs already in `bounds` at construction, so `created()` only reports mobs
     * that appeared later.
     */
    private final Set<UUID> existing = new HashSet<>();
    /**
     * The action block's unit box grown by 8 in every direction, giving a 17-block cube centred on
     * it.
     */
    private final AABB bounds;

    private static boolean head(BlockState state) {
        return state != null && (state.is(Blocks.CARVED_PUMPKIN) || state.is(Blocks.JACK_O_LANTERN));
    }

    /**
     * Decides whether the colored pattern variants are used, by the exact class name of the head
     * block; it is false whenever that mod is not loaded.
     */
    private static boolean coloredHead(BlockState state) {
        if (state == null || !ModList.get().isLoaded("chromacarvings")) {
            return false;
        }
        var name = state.getBlock().getClass().getName();
        return name.equals(COLORED_PACKAGE + "common.block.ColoredCarvedPumpkinBlock")
                || name.equals(COLORED_PACKAGE + "common.block.ColoredEquipableCarvedPumpkinBlock");
    }

    /**
     * Reads the mod's tag constants reflectively each time; a missing class or field turns into
     * the `iot.builder.unsupported` failure rather than a silent non-match.
     */
    private static boolean coloredPatternHead(BlockState state) {
        if (state == null || !ModList.get().isLoaded("chromacarvings")) {
            return false;
        }
        try {
            Class<?> tags = Class.forName(COLORED_PACKAGE + "registry.ModTags$Blocks");
            return state.is((TagKey<Block>) tags.getField("PUMPKINS_CARVED").get(null))
                    || state.is((TagKey<Block>) tags.getField("JACK_O_LANTERNS").get(null));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("iot.builder.unsupported", exception);
        }
    }

    /**
     * Asks the mod which golem a given colored head produces; both a null answer and a reflection
     * failure become `iot.builder.unsupported`.
     */
    private static EntityType<?> coloredSnowType(BlockState head) {
        try {
            var type = (EntityType<?>) Class.forName(COLORED_PACKAGE + "ChromaCarvings")
                    .getMethod("getGolemFromPumpkin", BlockState.class).invoke(null, head);
            if (type == null) {
                throw new IllegalArgumentException("iot.builder.unsupported");
            }
            return type;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("iot.builder.unsupported", exception);
        }
    }

    /**
     * Must run before the real placement, because the mob snapshot taken here is the baseline for
     * every later check.
     */
    private NativeGolemPlacement(ServerLevel level, BlockPos action, BlockState requested,
                                 Map<BlockPos, BlockState> originals, List<Effect> effects) {
        this.level = level;
        this.action = action.immutable();
        this.requested = requested;
        this.originals = originals;
        this.effects = effects;
        bounds = new AABB(action).inflate(8.0D);
        for (Mob entity : entities()) {
            existing.add(entity.getUUID());
        }
    }

    // Reader that answers block and fluid queries from the pending changes before falling back to the level.
    private static LevelReader overlay(ServerLevel level, Map<BlockPos, BlockState> changes) {
        // Only `LevelReader` is proxied, so the pattern search sees the requested block and the
        // cells cleared by earlier matches without writing to the world.
        return (LevelReader) Proxy.newProxyInstance(LevelReader.class.getClassLoader(), new Class[]{LevelReader.class},
                (proxy, method, arguments) -> {
                    // Only single-argument calls with a position that has a pending change are
                    // answered from the map; everything else goes to the level.
                    if (arguments != null && arguments.length == 1
                            && arguments[0] instanceof BlockPos pos && changes.containsKey(pos)) {
                        if (method.getName().equals("getBlockState")) {
                            return changes.get(pos);
                        }
                        if (method.getName().equals("getFluidState")) {
                            return changes.get(pos).getFluidState();
                        }
                    }
                    try {
                        // Unwraps the reflective wrapper so the level's own exception reaches the
                        // pattern search unchanged.
                        return method.invoke(level, arguments);
                    } catch (InvocationTargetException exception) {
                        throw exception.getCause();
                    }
                });
    }

    // Records the matched cells and clears them in the pending changes so later patterns see air.
    private static void captureEffect(ServerLevel level, BlockPattern pattern,
                                      BlockPattern.BlockPatternMatch match,
                                      EntityType<?> type, int bottomColumn, boolean copper,
                                      Map<BlockPos, BlockState> originals,
                                      Map<BlockPos, BlockState> changes, List<Effect> effects) {
        // Walks every cell of the pattern box, including the air corners of the iron shape, so
        // those corners are also recorded and checked later.
        ArrayList<BlockPos> cells = new ArrayList<>();
        int waxed = 0;
        for (int x = 0; x < pattern.getWidth(); x++) for (int y = 0; y < pattern.getHeight(); y++)
            for (int z = 0; z < pattern.getDepth(); z++) {
                BlockPos pos = match.getBlock(x, y, z).getPos().immutable();
                // A cell in an unloaded chunk makes the whole prediction unsupported instead of
                // reading a default state.
                if (!level.hasChunkAt(pos)) {
                    throw new IllegalArgumentException("iot.builder.unsupported");
                }
                // Reads the pending state first, so the requested head at the action position
                // counts toward the waxed total.
                BlockState state = changes.getOrDefault(pos, level.getBlockState(pos));
                // Counts cells whose block registry path contains "waxed"; `waxed` in the effect
                // is set only when this count is exactly four.
                if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().contains("waxed")) {
                    waxed++;
                }
                // Stores the real level state, never the overlay, and keeps the first value when
                // patterns share a cell, so rollback restores what was there before placement.
                originals.putIfAbsent(pos, level.getBlockState(pos));
                cells.add(pos);
                changes.put(pos, Blocks.AIR.defaultBlockState());
            }
        // Column 0 for the one-wide snow shape and 1 for the centre of the three-wide shapes,
        // always on row 2, the bottom row.
        effects.add(new Effect(type, match.getBlock(bottomColumn, 2, 0).getPos().immutable(),
                List.copyOf(cells), copper, waxed == 4));
    }

    /**
     * Returns null when the requested state is not a head or when no pattern matches, so callers
     * get an instance only when at least one golem is predicted.
     */
    static NativeGolemPlacement capture(ServerLevel level, BlockPos pos, BlockState requested) {
        boolean colored = coloredHead(requested);
        if (!head(requested) && !colored) {
            return null;
        }
        var changes = new HashMap<BlockPos, BlockState>();
        // The requested head is placed in the overlay before any search, since the patterns need
        // it to be present.
        changes.put(pos.immutable(), requested);
        LevelReader reader = overlay(level, changes);
        var originals = new LinkedHashMap<BlockPos, BlockState>();
        var effects = new ArrayList<Effect>();
        var snow = colored ? COLORED_SNOW : SNOW;
        var iron = colored ? COLORED_IRON : IRON;
        // Iron is tried only when snow fails, so at most one of these two effects is recorded.
        var match = snow.find(reader, pos);
        if (match != null) {
            EntityType<?> type = colored
                    ? coloredSnowType(match.getBlock(0, 0, 0).getState()) : EntityType.SNOW_GOLEM;
            captureEffect(level, snow, match, type, 0, false, originals, changes, effects);
        } else {
            // For example, a head over iron blocks in a T fails the snow shape, matches here, and
            // spawns on the centre of the bottom row.
            match = iron.find(reader, pos);
            if (match != null) {
                captureEffect(level, iron, match, EntityType.IRON_GOLEM, 1, false, originals, changes, effects);
            }
        }
        // If snow or iron matched, the action cell is now air in the overlay and this check fails,
        // so the copper pattern is only tried when the head is still unused.
        if (head(changes.getOrDefault(pos, level.getBlockState(pos))) && ModList.get().isLoaded("everythingcopper")) {
            try {
                BlockPattern pattern = (BlockPattern) Class.forName(COPPER_CLASS)
                        .getMethod("getOrCreateCopperGolemFull").invoke(null);
                match = pattern.find(reader, pos);
                if (match != null) {
                    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(
                            ResourceLocation.parse("everythingcopper:copper_golem"));
                    captureEffect(level, pattern, match, type, 1, true, originals, changes, effects);
                }
            } catch (ReflectiveOperationException exception) {
                throw new IllegalArgumentException("iot.builder.unsupported", exception);
            }
        }
        // The effect list is copied unmodifiable, so later checks see a fixed set of predictions.
        return effects.isEmpty() ? null : new NativeGolemPlacement(
                level, pos, requested, originals, List.copyOf(effects));
    }

    /**
     * Every recorded cell must pass the miner's own position check and, when FTB Chunks is
     * present, must not be edit-denied for the device's fake player.
     */
    boolean allowed(DeviceRecord device) {
        FakePlayer actor = MinerRuntime.actor(level, device);
        boolean claims = ModList.get().isLoaded("ftbchunks");
        return originals.keySet().stream().allMatch(pos -> MinerRuntime.allowed(level, device, pos)
                && (!claims || !FtbChunkInteractions.editDenied(actor, pos)));
    }

    /**
     * Mobs in the bounds whose type matches any predicted effect, whether new or old.
     */
    private List<Mob> entities() {
        return level.getEntitiesOfClass(Mob.class, bounds, mob -> effects.stream()
                .anyMatch(effect -> mob.getType() == effect.type()));
    }

    /**
     * Re-queries the level on each call, so the result reflects the current world.
     */
    private List<Mob> created() {
        return entities().stream().filter(entity -> !existing.contains(entity.getUUID())).toList();
    }

    /**
     * Succeeds only when the new mob count equals the effect count and every recorded cell is air.
     */
    boolean converted() {
        List<Mob> created = created();
        if (created.size() != effects.size() || originals.keySet().stream()
                .anyMatch(pos -> !level.getBlockState(pos).isAir())) {
            return false;
        }
        // When the action was not a consumed cell, the requested head must still be standing
        // there.
        if (!originals.containsKey(action) && !level.getBlockState(action).equals(requested)) {
            return false;
        }
        HashSet<UUID> matched = new HashSet<>();
        for (Effect effect : effects) {
            // Each effect claims a distinct new mob of its type whose position matches the bottom
            // block's centre in x and z and lies 0.05 above it, within 0.0001 per axis.
            Mob entity = created.stream().filter(candidate -> !matched.contains(candidate.getUUID())
                            && candidate.getType() == effect.type()
                            && Math.abs(candidate.getX() - (effect.bottom().getX() + 0.5D)) < 0.0001D
                            && Math.abs(candidate.getY() - (effect.bottom().getY() + 0.05D)) < 0.0001D
                            && Math.abs(candidate.getZ() - (effect.bottom().getZ() + 0.5D)) < 0.0001D)
                    .findFirst().orElse(null);
            // An iron golem that is not marked as player-created does not count as the predicted
            // one.
            if (entity == null || !entity.isAlive()
                    || entity instanceof IronGolem golem && !golem.isPlayerCreated()) {
                return false;
            }
            // A copper prediction requires the mod's golem class and a saved `waxed` flag equal to
            // the waxed state worked out from the cells.
            if (effect.copper() && (!entity.getClass().getName().equals(COPPER_CLASS)
                    || entity.saveWithoutId(new CompoundTag()).getBoolean("waxed") != effect.waxed())) {
                return false;
            }
            matched.add(entity.getUUID());
        }
        return true;
    }

    /**
     * Because `&&` binds tighter than `||`, this accepts either a full conversion, or no new mobs
     * with the head placed and every other recorded cell unchanged.
     */
    boolean valid(BlockState requested) {
        return converted() || created().isEmpty()
                && level.getBlockState(action).equals(requested)
                && originals.entrySet().stream().allMatch(entry -> level.getBlockState(entry.getKey())
                .equals(entry.getKey().equals(action) ? requested : entry.getValue()));
    }

    /**
     * Discards every mob created since construction, then puts back each recorded cell whose
     * current state differs from its original.
     */
    void rollback() {
        for (Mob entity : created()) {
            entity.discard();
        }
        for (var entry : originals.entrySet()) {
            if (!level.getBlockState(entry.getKey()).equals(entry.getValue())) {
                // Passes only the client-update flag, so the restored states are sent to clients
                // without the other update flags.
                level.setBlock(entry.getKey(), entry.getValue(), Block.UPDATE_CLIENTS);
            }
        }
    }
}
