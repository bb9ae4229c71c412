// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleTypes: only the particle kinds cavestalker uses (plain).
package net.minecraft.core.particles;

/**
 * Plain unregistered objects; Minecraft registers each in its particle-type registry.
 */
public class ParticleTypes {
    public static final SimpleParticleType f_123748_ = new SimpleParticleType("happy_villager");
    public static final SimpleParticleType f_123762_ = new SimpleParticleType("smoke");
    public static final SimpleParticleType f_123797_ = new SimpleParticleType("crit");
    public static final SimpleParticleType f_123783_ = new SimpleParticleType("ash");
    public static final SimpleParticleType f_123745_ = new SimpleParticleType("soul_fire_flame");
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("end_rod");
}
