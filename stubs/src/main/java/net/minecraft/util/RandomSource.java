// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource: a seeded random (java.util.Random's generator).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** nextFloat in [0, 1). */
    float m_188501_();

    /** nextInt(bound) in [0, bound). */
    int m_188503_(int bound);

    /** Stand-in plumbing: a randomly seeded source. */
    static RandomSource create() {
        return create(new Random().nextLong());
    }

    /** Stand-in plumbing: a source with a fixed seed (reproducible runs). */
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public float m_188501_() {
                return random.nextFloat();
            }

            @Override
            public int m_188503_(int bound) {
                return random.nextInt(bound);
            }
        };
    }
}
