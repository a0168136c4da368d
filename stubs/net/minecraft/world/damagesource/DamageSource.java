// Stand-in for Minecraft's DamageSource (net.minecraft.world.damagesource): a kind of damage plus its causing entities.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity directEntity;
    private final Entity causingEntity;

    /**
     * Takes the message id directly, while Minecraft builds a source from a registered damage type
     * holder.
     */
    public DamageSource(String msgId, Entity directEntity, Entity causingEntity) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public String getMsgId() {
        return msgId;
    }

    public Entity getEntity() {
        return causingEntity;
    }

    public boolean isDirect() {
        return directEntity == causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource (" + msgId + ")";
    }
}
