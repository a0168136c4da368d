// Stand-in for Minecraft's EntityType (net.minecraft.world.entity): a factory plus size/category, with the vanilla types the mod names.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Builds each type from a Builder and registers it under a "minecraft:" id; creates entities
 * through the stored factory, and loads them from saved tags that name their type under "id".
 */
public class EntityType<T extends Entity> {
    /**
     * These types set only category, size and sometimes eye height, so they get the Builder's
     * tracking range 5 and update interval 3. Minecraft gives most of them their own values, such
     * as range 10 for the animals and 32 with interval 2 for the player. Where it sets a separate
     * eye height, as for cow or sheep, this stub uses 0.85 of the height.
     */
    public static final EntityType<Chicken> CHICKEN = register("chicken",
            Builder.of(Chicken::new, MobCategory.CREATURE).sized(0.4f, 0.7f));
    public static final EntityType<Cow> COW = register("cow", Builder.of(Cow::new, MobCategory.CREATURE).sized(0.9f, 1.4f));
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block",
            Builder.<FallingBlockEntity>of(FallingBlockEntity::new, MobCategory.MISC).sized(0.98f, 0.98f));
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem",
            Builder.of(IronGolem::new, MobCategory.MISC).sized(1.4f, 2.7f));
    public static final EntityType<ItemEntity> ITEM = register("item",
            Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25f, 0.25f));
    public static final EntityType<Marker> MARKER = register("marker", Builder.of(Marker::new, MobCategory.MISC).sized(0f, 0f));
    public static final EntityType<Pig> PIG = register("pig", Builder.of(Pig::new, MobCategory.CREATURE).sized(0.9f, 0.9f));
    public static final EntityType<Sheep> SHEEP = register("sheep", Builder.of(Sheep::new, MobCategory.CREATURE).sized(0.9f, 1.3f));
    public static final EntityType<SnowGolem> SNOW_GOLEM = register("snow_golem",
            Builder.of(SnowGolem::new, MobCategory.MISC).sized(0.7f, 1.9f));
    public static final EntityType<Player> PLAYER = register("player",
            Builder.<Player>createNothing(MobCategory.MISC).sized(0.6f, 1.8f).eyeHeight(1.62f).noSave().noSummon());

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean serialize;
    private final boolean summon;
    private final boolean fireImmune;
    private final int clientTrackingRange;
    private final int updateInterval;
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, MobCategory category, boolean serialize, boolean summon,
            boolean fireImmune, EntityDimensions dimensions, int clientTrackingRange, int updateInterval) {
        this.factory = factory;
        this.category = category;
        this.serialize = serialize;
        this.summon = summon;
        this.fireImmune = fireImmune;
        this.dimensions = dimensions;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
    }

    private static <T extends Entity> EntityType<T> register(String name, Builder<T> builder) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, "minecraft:" + name, builder.build(name));
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    public T spawn(net.minecraft.server.level.ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T entity = create(level);
        if (entity == null) {
            return null;
        }
        // Minecraft's spawn gives a random yaw, runs a mob's spawn setup and adds passengers too;
        // this stub faces yaw 0 and only adds the entity itself.
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        level.addFreshEntity(entity);
        return entity;
    }

    public static java.util.Optional<EntityType<?>> by(net.minecraft.nbt.CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        return id == null ? java.util.Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(id);
    }

    /** Creates and loads an entity from its saved tag ("id" names the type). */
    public static java.util.Optional<Entity> create(net.minecraft.nbt.CompoundTag tag, Level level) {
        return by(tag).map(type -> type.create(level)).map(entity -> {
            entity.load(tag);
            return entity;
        });
    }

    /** Loads an entity and its passengers; the function may replace or add each entity (null drops it). */
    public static Entity loadEntityRecursive(net.minecraft.nbt.CompoundTag tag, Level level,
            java.util.function.Function<Entity, Entity> function) {
        return create(tag, level).map(function).map(entity -> {
            if (tag.contains("Passengers", 9)) {
                net.minecraft.nbt.ListTag passengers = tag.getList("Passengers", 10);
                for (int i = 0; i < passengers.size(); i++) {
                    Entity passenger = loadEntityRecursive(passengers.getCompound(i), level, function);
                    if (passenger != null) {
                        passenger.startRiding(entity, true);
                    }
                }
            }
            return entity;
        }).orElse(null);
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public boolean canSerialize() {
        return serialize;
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            if (key == null) {
                return "entity.unregistered";
            }
            descriptionId = "entity." + key.getNamespace() + "." + key.getPath();
        }
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public String toShortString() {
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return key == null ? "unregistered" : key.getPath();
    }

    @Override
    public String toString() {
        return toShortString();
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private boolean serialize = true;
        private boolean summon = true;
        private boolean fireImmune;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6f, 1.8f);
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public static <T extends Entity> Builder<T> createNothing(MobCategory category) {
            return new Builder<>((type, level) -> null, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> noSummon() {
            this.summon = false;
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, serialize, summon, fireImmune, dimensions,
                    clientTrackingRange, updateInterval);
        }
    }
}
