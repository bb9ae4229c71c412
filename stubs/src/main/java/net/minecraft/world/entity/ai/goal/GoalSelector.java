// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.GoalSelector: keeps goals by priority (plain: not run).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    /** addGoal. */
    public void m_25352_(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
    }

    /** Stand-in plumbing: ticked by Mob.serverAiStep; the stand-in's idle goals do nothing. */
    public void tick() {
    }

    /** Stand-in plumbing: the goals added, in order. */
    public List<Entry> getGoals() {
        return Collections.unmodifiableList(goals);
    }

    public record Entry(int priority, Goal goal) {
    }
}
