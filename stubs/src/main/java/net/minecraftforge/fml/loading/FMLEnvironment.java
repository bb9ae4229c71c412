// Stand-in for Forge 47's net.minecraftforge.fml.loading.FMLEnvironment: the start sets dist; production stays false (dev run).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static boolean production = false;
    /** Physical side of this run; the start sets it before constructing the mod. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
