// Stand-in for Minecraft 1.20.1's net.minecraft.core.particles.ParticleOptions: a particle kind (plain; particles are not simulated).
package net.minecraft.core.particles;

public interface ParticleOptions {
}
