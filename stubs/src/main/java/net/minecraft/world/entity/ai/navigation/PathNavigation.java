// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.PathNavigation: no path finding (plain).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;

public class PathNavigation {
    public PathNavigation(Mob mob) {
    }

    /** stop. */
    public void m_26573_() {
    }

    /** Stand-in plumbing: ticked by Mob.serverAiStep; nothing to follow. */
    public void tick() {
    }
}
