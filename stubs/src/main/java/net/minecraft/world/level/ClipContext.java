// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.ClipContext: a ray from -> to and what it collides with.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;

    /**
     * Block, fluid and entity are dropped, unlike the game.
     */
    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** Which block shape rays hit: the collision shape. */
    public enum Block {
        COLLIDER
    }

    /** The stand-in has no fluids. */
    public enum Fluid {
        NONE
    }
}
