// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffect: a named effect kind.
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    /** Stand-in plumbing: the effect's id path, e.g. "slowness". */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
