// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffects: only the effect cavestalker applies.
package net.minecraft.world.effect;

public class MobEffects {
    /** MOVEMENT_SLOWDOWN (slowness). */
    public static final MobEffect f_19597_ = new MobEffect("slowness");
}
