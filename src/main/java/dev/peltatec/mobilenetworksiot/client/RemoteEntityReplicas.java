/*
 * Decides how a client-side replica entity is matched, built, refreshed and presented from a
 * received CompoundTag. Tags that carry an "iotBearing" compound go to CreateContraptionReplica
 * when the mod with id "create" is loaded. Every other tag is handled by vanilla entity loading
 * and CameraEntityVisuals. matches, create and update all route through the same createProjection
 * test, so a tag sent down the contraption path in one method goes the same way in the others.
 * Every method reports entry to IoTDiagnostics.hit and, on any throwable, reports it through
 * IoTDiagnostics.unexpected and rethrows it.
 */
package dev.peltatec.mobilenetworksiot.client;

import com.mojang.authlib.GameProfile;

import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import dev.peltatec.mobilenetworksiot.mixin.CreateContraptionAngleAccess;
import dev.peltatec.mobilenetworksiot.network.CameraEntityVisuals;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.ModList;

@DiagnosticsInstrumented final class RemoteEntityReplicas {
    RemoteEntityReplicas() {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#<init>()V");
        try {
        }
        catch (final Throwable x) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#<init>()V", x, null);
            throw x;
        }
    }
    /**
     * True only when the "create" mod is loaded and the tag's "iotBearing" entry is a compound
     * (NBT type 10); because the mod is checked first, CreateContraptionReplica is reached from
     * this class only on clients that have the mod.
     */
    private static boolean createProjection(final CompoundTag tag) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#createProjection(Lnet/minecraft/nbt/CompoundTag;)Z");
        try {
            return ModList.get().isLoaded("create") && tag.contains("iotBearing", 10);
        }
        catch (final Throwable x) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#createProjection(Lnet/minecraft/nbt/CompoundTag;)Z", x, null);
            throw x;
        }
    }
    /**
     * An entity matches only if its UUID equals the tag's "UUID". Plain tags also need the entity
     * type's registry key, such as "minecraft:pig", to equal the tag's "id". Contraption tags skip
     * that type test and defer to CreateContraptionReplica.sameStructure.
     */
    static boolean matches(final Entity entity, final CompoundTag tag, final ClientLevel level) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#matches(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/client/multiplayer/ClientLevel;)Z");
        try {
            if (!entity.getUUID().equals(tag.getUUID("UUID"))) {
                return false;
            }
            if (!createProjection(tag) && !BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString().equals(tag.getString("id"))) {
                return false;
            }
            // For a plain tag with the mod loaded, an entity implementing
            // CreateContraptionAngleAccess is rejected, so a contraption replica is not reused for
            // a non-contraption tag; without the mod the interface check is skipped and the match
            // stands.
            return createProjection(tag) ? CreateContraptionReplica.sameStructure(entity, tag, level) : (!ModList.get().isLoaded("create") || !(entity instanceof CreateContraptionAngleAccess));
        }
        catch (final Throwable x) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#matches(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/client/multiplayer/ClientLevel;)Z", x, null);
            throw x;
        }
    }
    /**
     * Builds a new replica, or returns null when no replica should exist.
     */
    static Entity create(final CompoundTag tag, final ClientLevel level) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#create(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/client/multiplayer/ClientLevel;)Lnet/minecraft/world/entity/Entity;");
        try {
            if (createProjection(tag)) {
                return CreateContraptionReplica.create(tag, level);
            }
            // Stationary contraptions get no replica, so callers receive null for this id.
            if (tag.getString("id").equals("create:stationary_contraption")) {
                return null;
            }
            // Players are built directly as a RemotePlayer whose profile takes the tag's UUID and
            // "playerName", not through EntityType loading.
            if (tag.getString("id").equals("minecraft:player")) {
                return new RemotePlayer(level, new GameProfile(tag.getUUID("UUID"), tag.getString("playerName")));
            }
            // Any other id goes through vanilla recursive loading, which also builds passengers;
            // the callback returns each loaded entity unchanged, and the result can be null if the
            // id names no known entity type.
            return EntityType.loadEntityRecursive(tag, level, loaded -> {
                IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#lambda$create$0(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/entity/Entity;");
                try {
                    return loaded;
                }
                catch (final Throwable thrown) {
                    IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#lambda$create$0(Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/entity/Entity;", thrown, null);
                    throw thrown;
                }
            });
        }
        catch (final Throwable x) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#create(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/client/multiplayer/ClientLevel;)Lnet/minecraft/world/entity/Entity;", x, null);
            throw x;
        }
    }
    /**
     * Contraption tags go to CreateContraptionReplica.update, and all others only get their camera
     * visuals applied.
     */
    static void update(final Entity entity, final CompoundTag tag) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#update(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/nbt/CompoundTag;)V");
        try {
            if (createProjection(tag)) {
                CreateContraptionReplica.update(entity, tag);
            }
            else {
                CameraEntityVisuals.apply(entity, tag);
            }
        }
        catch (final Throwable x) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#update(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/nbt/CompoundTag;)V", x, null);
            throw x;
        }
    }
    /**
     * Only entities implementing the CreateContraptionAngleAccess mixin interface, and only with
     * the mod loaded, get timed presentation with now forwarded unchanged; other entities are left
     * alone.
     */
    static void present(final Entity entity, final long now) {
        IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#present(Lnet/minecraft/world/entity/Entity;J)V");
        try {
            if (ModList.get().isLoaded("create") && entity instanceof CreateContraptionAngleAccess) {
                CreateContraptionReplica.present(entity, now);
            }
        }
        catch (final Throwable x) {
            IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.client.RemoteEntityReplicas#present(Lnet/minecraft/world/entity/Entity;J)V", x, null);
            throw x;
        }
    }
}
