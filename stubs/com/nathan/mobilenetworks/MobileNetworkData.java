// Stand-in for Mobile Networks' MobileNetworkData (com.nathan.mobilenetworks): the world's operators, antennas, phone selections and billing.
package com.nathan.mobilenetworks;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Kept in the overworld's data storage under "mobilenetworks". A phone selects one network; it
 * gets service where an antenna carrying that network reaches it (tier by distance and antenna
 * kind), limited by the player's billing cap and by water above the receiver.
 */
public class MobileNetworkData extends SavedData {
    public static final String NAME = "mobilenetworks";

    private final Map<String, MobileNetwork> networks = new LinkedHashMap<>();
    private final Map<UUID, String> playerSelections = new HashMap<>();
    private final Map<String, Antenna> antennas = new LinkedHashMap<>();
    private final Billing billing = new Billing();

    public MobileNetworkData() {
    }

    public static MobileNetworkData get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(MobileNetworkData::new, MobileNetworkData::load), NAME);
    }

    // ---- networks and selections

    public MobileNetwork createNetwork(String id, String name, UUID owner) {
        MobileNetwork network = new MobileNetwork(id, name, owner);
        network.members.add(owner);
        networks.put(id, network);
        setDirty();
        return network;
    }

    public Optional<String> networkName(String id) {
        MobileNetwork network = networks.get(id);
        return network == null ? Optional.empty() : Optional.of(network.name);
    }

    public void selectNetwork(UUID player, String id) {
        if (id == null || id.isBlank()) playerSelections.remove(player);
        else playerSelections.put(player, id);
        setDirty();
    }

    /** The network the player's phone uses, or "" when none is selected. */
    public String selectedNetworkId(ServerPlayer player) {
        return playerSelections.getOrDefault(player.getUUID(), "");
    }

    /** Members (the owner included) may use a network. */
    public boolean isAllowed(ServerPlayer player, String id) {
        MobileNetwork network = networks.get(id);
        return network != null && network.members.contains(player.getUUID());
    }

    public boolean hasBasicService(ServerPlayer player) {
        String id = selectedNetworkId(player);
        MobileNetwork network = networks.get(id);
        return network != null && network.enabled && isAllowed(player, id) && billing.available(player.getUUID());
    }

    /** Any antenna of any network reaching the player allows emergency calls. */
    public boolean hasEmergencyService(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (SignalStrength.waterBlocksService(waterDepth(level, BlockPos.containing(player.getEyePosition())))) return false;
        for (Antenna antenna : antennas.values()) {
            if (!antenna.dimension.equals(level.dimension().location().toString())) continue;
            double distance = Math.sqrt(antenna.pos.distSqr(player.blockPosition()));
            if (distance <= SignalTier.EMERGENCY_ONLY.range(antenna.kind)) return true;
        }
        return false;
    }

    /**
     * The signal of the player's selected network at the player's position; without basic
     * service the reception is capped to emergency-only.
     */
    public Optional<Signal> selectedSignal(ServerPlayer player) {
        String id = selectedNetworkId(player);
        if (!networks.containsKey(id)) return Optional.empty();
        ServerLevel level = player.serverLevel();
        SignalTier cap = hasBasicService(player) ? billing.cap(player.getUUID(), id) : SignalTier.EMERGENCY_ONLY;
        int depth = waterDepth(level, BlockPos.containing(player.getEyePosition()));
        return Optional.ofNullable(sampleSelectedSignal(level, player.blockPosition(), id, cap, depth));
    }

    public Billing billing() {
        return billing;
    }

    // ---- antennas and signal

    public Antenna addAntenna(String id, String dimension, BlockPos pos, AntennaKind kind, SignalTier tier, String... networkIds) {
        Antenna antenna = new Antenna(id, dimension, pos.immutable(), kind, tier);
        antenna.networkIds.addAll(Set.of(networkIds));
        antennas.put(id, antenna);
        setDirty();
        return antenna;
    }

    /**
     * Best signal of the network at pos among the antennas in the level's dimension, capped to
     * {@code cap} and attenuated by {@code depth} water blocks; null when no antenna reaches pos.
     */
    public Signal sampleSelectedSignal(ServerLevel level, BlockPos pos, String network, SignalTier cap, int depth) {
        Signal best = null;
        for (Antenna antenna : antennas.values()) {
            if (!antenna.networkIds.contains(network)) continue;
            Signal candidate = signalAt(level, antenna, pos, network);
            if (candidate != null && (best == null || candidate.isBetterThan(best))) best = candidate;
        }
        return best == null ? null : best.capped(cap).underwater(depth);
    }

    /** The antenna's signal at pos: the best tier whose range covers the distance, or null. */
    private Signal signalAt(ServerLevel level, Antenna antenna, BlockPos pos, String network) {
        if (!antenna.dimension.equals(level.dimension().location().toString())) return null;
        double distance = Math.sqrt(antenna.pos.distSqr(pos));
        SignalTier[] tiers = SignalTier.values();
        for (int i = antenna.tier.ordinal(); i < tiers.length; i++) {
            if (distance <= tiers[i].range(antenna.kind)) {
                int bars = SignalStrength.bars(antenna.tier, tiers[i], antenna.kind, distance);
                return new Signal(network, antenna.id, new Link(tiers[i], bars, tiers[i] == SignalTier.EMERGENCY_ONLY));
            }
        }
        return null;
    }

    private static int waterDepth(ServerLevel level, BlockPos receiver) {
        int depth = 0;
        while (depth < 4 && level.getFluidState(receiver.above(depth)).is(FluidTags.WATER)) depth++;
        return depth;
    }

    private MobileNetwork network(String id) {
        MobileNetwork network = networks.get(id);
        if (network == null) throw new IllegalArgumentException("Unknown network " + id);
        return network;
    }

    // ---- persistence

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        ListTag networkList = new ListTag();
        for (MobileNetwork network : networks.values()) {
            CompoundTag n = new CompoundTag();
            n.putString("id", network.id);
            n.putString("name", network.name);
            n.putUUID("owner", network.owner);
            n.putBoolean("enabled", network.enabled);
            n.put("members", strings(network.members.stream().map(UUID::toString).toList()));
            networkList.add(n);
        }
        tag.put("networks", networkList);
        ListTag antennaList = new ListTag();
        for (Antenna antenna : antennas.values()) {
            CompoundTag a = new CompoundTag();
            a.putString("id", antenna.id);
            a.putString("dimension", antenna.dimension);
            a.putInt("x", antenna.pos.getX());
            a.putInt("y", antenna.pos.getY());
            a.putInt("z", antenna.pos.getZ());
            a.putString("kind", antenna.kind.name());
            a.putString("tier", antenna.tier.name());
            a.put("networks", strings(antenna.networkIds));
            antennaList.add(a);
        }
        tag.put("antennas", antennaList);
        CompoundTag selections = new CompoundTag();
        playerSelections.forEach((player, id) -> selections.putString(player.toString(), id));
        tag.put("selections", selections);
        tag.putString("billing", billing.toJson());
        return tag;
    }

    public static MobileNetworkData load(CompoundTag tag, HolderLookup.Provider provider) {
        MobileNetworkData data = new MobileNetworkData();
        for (Tag t : tag.getList("networks", Tag.TAG_COMPOUND)) {
            CompoundTag n = (CompoundTag) t;
            MobileNetwork network = new MobileNetwork(n.getString("id"), n.getString("name"), n.getUUID("owner"));
            network.enabled = n.getBoolean("enabled");
            for (Tag m : n.getList("members", Tag.TAG_STRING)) network.members.add(UUID.fromString(m.getAsString()));
            data.networks.put(network.id, network);
        }
        for (Tag t : tag.getList("antennas", Tag.TAG_COMPOUND)) {
            CompoundTag a = (CompoundTag) t;
            Antenna antenna = new Antenna(a.getString("id"), a.getString("dimension"),
                    new BlockPos(a.getInt("x"), a.getInt("y"), a.getInt("z")),
                    AntennaKind.valueOf(a.getString("kind")), SignalTier.valueOf(a.getString("tier")));
            for (Tag id : a.getList("networks", Tag.TAG_STRING)) antenna.networkIds.add(id.getAsString());
            data.antennas.put(antenna.id, antenna);
        }
        CompoundTag selections = tag.getCompound("selections");
        for (String key : selections.getAllKeys()) data.playerSelections.put(UUID.fromString(key), selections.getString(key));
        if (tag.contains("billing", Tag.TAG_STRING)) data.billing.fromJson(tag.getString("billing"));
        return data;
    }

    private static ListTag strings(Collection<String> values) {
        ListTag list = new ListTag();
        for (String value : values) list.add(StringTag.valueOf(value));
        return list;
    }

    // ---- nested types

    /** An operator's network. */
    public static final class MobileNetwork {
        private final String id;
        private final String name;
        private final UUID owner;
        private boolean enabled = true;
        private final Set<UUID> members = new LinkedHashSet<>();

        private MobileNetwork(String id, String name, UUID owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }

        public String id() { return id; }
        public String name() { return name; }
        public UUID owner() { return owner; }
        public boolean enabled() { return enabled; }
        public Set<UUID> members() { return members; }
    }

    /** A placed antenna broadcasting its networks up to a tier. */
    public static final class Antenna {
        private final String id;
        private final String dimension;
        private final BlockPos pos;
        private final AntennaKind kind;
        private final SignalTier tier;
        private final Set<String> networkIds = new LinkedHashSet<>();

        private Antenna(String id, String dimension, BlockPos pos, AntennaKind kind, SignalTier tier) {
            this.id = id;
            this.dimension = dimension;
            this.pos = pos;
            this.kind = kind;
            this.tier = tier;
        }

        public String id() { return id; }
        public String dimension() { return dimension; }
        public BlockPos pos() { return pos; }
        public AntennaKind kind() { return kind; }
        public SignalTier tier() { return tier; }
        public Set<String> networkIds() { return networkIds; }
    }

    /** The radio link a receiver gets: tier, bars (0-4) and whether it is emergency-only. */
    public record Link(SignalTier tier, int bars, boolean emergency) {}

    /** A sampled signal of one network from one antenna. */
    public record Signal(String networkId, String antennaId, Link link) {
        public SignalTier tier() {
            return link.tier();
        }

        public int bars() {
            return link.bars();
        }

        public boolean isBetterThan(Signal other) {
            if (tier() != other.tier()) return tier().isBetterThan(other.tier());
            return bars() > other.bars();
        }

        private Signal capped(SignalTier cap) {
            SignalTier tier = SignalTier.lowerOf(tier(), cap);
            return new Signal(networkId, antennaId, new Link(tier, bars(), tier == SignalTier.EMERGENCY_ONLY));
        }

        private Signal underwater(int depth) {
            SignalTier tier = SignalTier.lowerOf(tier(), SignalStrength.waterCap(depth));
            int bars = SignalStrength.waterBlocksService(depth) ? 0 : bars();
            return new Signal(networkId, antennaId, new Link(tier, bars, tier == SignalTier.EMERGENCY_ONLY));
        }
    }

    /** Per-player accounts: a suspended account has no service; caps limit the tier per network. */
    public final class Billing {
        private final Map<UUID, Account> accounts = new HashMap<>();

        private Billing() {}

        public boolean available(UUID player) {
            Account account = accounts.get(player);
            return account == null || !account.suspended;
        }

        /** Best tier the player pays for on the network; suspended accounts get emergency only. */
        public SignalTier cap(UUID player, String network) {
            Account account = accounts.get(player);
            if (account == null) return SignalTier.FIVE_G_PLUS;
            if (account.suspended) return SignalTier.EMERGENCY_ONLY;
            return account.caps.getOrDefault(network, SignalTier.FIVE_G_PLUS);
        }

        public void setCap(UUID player, String network, SignalTier cap) {
            accounts.computeIfAbsent(player, p -> new Account()).caps.put(network, cap);
            setDirty();
        }

        private String toJson() {
            JsonObject root = new JsonObject();
            accounts.forEach((player, account) -> {
                JsonObject a = new JsonObject();
                a.addProperty("suspended", account.suspended);
                JsonObject caps = new JsonObject();
                account.caps.forEach((network, tier) -> caps.addProperty(network, tier.name()));
                a.add("caps", caps);
                root.add(player.toString(), a);
            });
            return root.toString();
        }

        private void fromJson(String json) {
            accounts.clear();
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            for (String key : root.keySet()) {
                JsonObject a = root.getAsJsonObject(key);
                Account account = new Account();
                account.suspended = a.has("suspended") && a.get("suspended").getAsBoolean();
                if (a.has("caps")) {
                    JsonObject caps = a.getAsJsonObject("caps");
                    for (String network : caps.keySet()) account.caps.put(network, SignalTier.valueOf(caps.get(network).getAsString()));
                }
                accounts.put(UUID.fromString(key), account);
            }
        }
    }

    private static final class Account {
        private boolean suspended;
        private final Map<String, SignalTier> caps = new HashMap<>();
    }
}
