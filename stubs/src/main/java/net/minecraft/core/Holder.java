// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder: a value with the tags it is in (used for Holder<Biome>).
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** is(tag). */
    boolean m_203656_(TagKey<T> tag);
}
