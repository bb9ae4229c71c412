// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSource: damage type, message id and attacker.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> typeKey;
    private final DamageType type;
    private final Entity causingEntity;

    /** Stand-in plumbing: a source of the given type caused by causingEntity (directEntity = what hit). */
    public DamageSource(ResourceKey<DamageType> typeKey, DamageType type, Entity directEntity, Entity causingEntity) {
        this.typeKey = typeKey;
        this.type = type;
        this.causingEntity = causingEntity;
    }

    /** getEntity: the attacker (nullable). */
    public Entity m_7639_() {
        return causingEntity;
    }

    /** is(type key). */
    public boolean m_276093_(ResourceKey<DamageType> key) {
        return typeKey == key;
    }

    /** getMsgId. */
    public String m_19385_() {
        return type.msgId();
    }

    @Override
    public String toString() {
        return "DamageSource (" + type.msgId() + ")";
    }
}
