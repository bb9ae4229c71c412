// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageTypes: keys of the damage types in use.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface DamageTypes {
    /** Stand-in plumbing: the damage type registry key. */
    ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "damage_type"));

    /** FALL. */
    ResourceKey<DamageType> f_268671_ = ResourceKey.create(REGISTRY, new ResourceLocation("minecraft", "fall"));
    /** IN_WALL. */
    ResourceKey<DamageType> f_268612_ = ResourceKey.create(REGISTRY, new ResourceLocation("minecraft", "in_wall"));
    /** Stand-in plumbing: MOB_ATTACK, PLAYER_ATTACK. */
    ResourceKey<DamageType> MOB_ATTACK = ResourceKey.create(REGISTRY, new ResourceLocation("minecraft", "mob_attack"));
    ResourceKey<DamageType> PLAYER_ATTACK = ResourceKey.create(REGISTRY, new ResourceLocation("minecraft", "player_attack"));
}
