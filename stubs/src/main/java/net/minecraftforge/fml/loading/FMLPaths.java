// Stand-in for Forge 47's net.minecraftforge.fml.loading.FMLPaths: only the game directory (default "run", set by the start).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR;

    private static Path gameDir = Paths.get("run");

    public Path get() {
        return gameDir;
    }

    /** Stand-in plumbing: the start points the game directory somewhere else. */
    public static void setGameDir(Path dir) {
        gameDir = dir;
    }
}
