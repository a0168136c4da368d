// Stand-in for Minecraft's Abilities (net.minecraft.world.entity.player): flying/creative flags and speeds.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05f;
    private float walkingSpeed = 0.1f;

    public float getFlyingSpeed() {
        return flyingSpeed;
    }

    public void setFlyingSpeed(float speed) {
        this.flyingSpeed = speed;
    }

    /**
     * No setter here, unlike Minecraft's Abilities, which offers setWalkingSpeed.
     */
    public float getWalkingSpeed() {
        return walkingSpeed;
    }

    public void addSaveData(CompoundTag tag) {
        CompoundTag abilities = new CompoundTag();
        abilities.putBoolean("invulnerable", invulnerable);
        abilities.putBoolean("flying", flying);
        abilities.putBoolean("mayfly", mayfly);
        abilities.putBoolean("instabuild", instabuild);
        abilities.putBoolean("mayBuild", mayBuild);
        abilities.putFloat("flySpeed", flyingSpeed);
        abilities.putFloat("walkSpeed", walkingSpeed);
        tag.put("abilities", abilities);
    }

    public void loadSaveData(CompoundTag tag) {
        if (tag.contains("abilities", 10)) {
            CompoundTag abilities = tag.getCompound("abilities");
            invulnerable = abilities.getBoolean("invulnerable");
            flying = abilities.getBoolean("flying");
            mayfly = abilities.getBoolean("mayfly");
            instabuild = abilities.getBoolean("instabuild");
            mayBuild = !abilities.contains("mayBuild") || abilities.getBoolean("mayBuild");
            if (abilities.contains("flySpeed", 99)) {
                flyingSpeed = abilities.getFloat("flySpeed");
                walkingSpeed = abilities.getFloat("walkSpeed");
            }
        }
    }
}
