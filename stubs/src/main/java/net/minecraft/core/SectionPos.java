// Stand-in for Minecraft 1.20.1's net.minecraft.core.SectionPos: only the members cavestalker calls.
package net.minecraft.core;

public class SectionPos {
    /** blockToSectionCoord: 16-block section index. */
    public static int m_123171_(int blockCoord) {
        return blockCoord >> 4;
    }
}
