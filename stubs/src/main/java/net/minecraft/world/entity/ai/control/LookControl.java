// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.LookControl: plain, the head's look target is not kept.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    public LookControl(Mob mob) {
    }

    /** setLookAt(entity, max yaw step, max pitch step). */
    public void m_24960_(Entity entity, float maxYRotStep, float maxXRotStep) {
    }

}
