// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.GoalSelector: goals are plain (not kept, not run).
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
    /** addGoal. */
    public void m_25352_(int priority, Goal goal) {
    }

    /** Stand-in plumbing: ticked by Mob.serverAiStep; the stand-in's idle goals do nothing. */
    public void tick() {
    }
}
