// Stand-in for Minecraft 1.20.1's net.minecraft.core.Position: a read-only double position (implemented by Vec3).
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
