// Stand-in for Minecraft's OwnableEntity (net.minecraft.world.entity): an entity that may have an owner.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();
}
