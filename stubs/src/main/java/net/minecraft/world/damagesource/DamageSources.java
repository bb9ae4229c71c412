// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSources: factory of the damage sources in use.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final DamageType FALL = new DamageType("fall");
    private static final DamageType IN_WALL = new DamageType("inWall");
    private static final DamageType MOB = new DamageType("mob");
    private static final DamageType PLAYER = new DamageType("player");

    private DamageSource source(ResourceKey<DamageType> key, DamageType type, Entity attacker) {
        return new DamageSource(key, type, attacker, attacker);
    }

    /** mobAttack(attacker). */
    public DamageSource m_269333_(LivingEntity attacker) {
        return source(DamageTypes.MOB_ATTACK, MOB, attacker);
    }

    /** Stand-in plumbing: playerAttack(player). */
    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, PLAYER, player);
    }

    /** Stand-in plumbing: fall damage. */
    public DamageSource fall() {
        // Builds a new source on every call, whereas Minecraft's DamageSources returns one cached
        // fall source.
        return source(DamageTypes.f_268671_, FALL, null);
    }

    /** Stand-in plumbing: suffocation inside a block. */
    public DamageSource inWall() {
        return source(DamageTypes.f_268612_, IN_WALL, null);
    }
}
