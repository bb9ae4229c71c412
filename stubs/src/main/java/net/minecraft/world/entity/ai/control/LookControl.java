// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.LookControl: remembers the head's look target (plain).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    private Entity lookAt;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /** setLookAt(entity, max yaw step, max pitch step). */
    public void m_24960_(Entity entity, float maxYRotStep, float maxXRotStep) {
        this.lookAt = entity;
    }

    /** Stand-in plumbing: the last entity set with setLookAt (nullable). */
    public Entity getLookAt() {
        return lookAt;
    }
}
