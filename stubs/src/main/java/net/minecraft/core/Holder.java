// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder: a value with the tags it is in (used for Holder<Biome>).
package net.minecraft.core;

import java.util.Set;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** is(tag). */
    boolean m_203656_(TagKey<T> tag);

    /** Stand-in plumbing: the held value. */
    T value();

    /** Stand-in plumbing: a holder of value that is in exactly the given tags. */
    @SafeVarargs
    static <T> Holder<T> direct(T value, TagKey<T>... tags) {
        Set<TagKey<T>> tagSet = Set.of(tags);
        return new Holder<>() {
            @Override
            public boolean m_203656_(TagKey<T> tag) {
                return tagSet.contains(tag);
            }

            @Override
            public T value() {
                return value;
            }
        };
    }
}
