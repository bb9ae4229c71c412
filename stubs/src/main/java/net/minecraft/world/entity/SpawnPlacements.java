// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.SpawnPlacements: placement type and spawn predicate per type.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.Heightmap;

public class SpawnPlacements {
    private static final Map<EntityType<?>, Data> DATA = new HashMap<>();

    /** Stand-in plumbing: registers (replaces) the placement of type. */
    public static <T extends Entity> void register(EntityType<T> type, SpawnPlacements.Type placement,
                                                  Heightmap.Types heightmap, SpawnPlacements.SpawnPredicate<T> predicate) {
        // The heightmap is ignored and a repeat replaces; Minecraft keeps the heightmap and throws
        // on a repeat.
        DATA.put(type, new Data(placement, predicate));
    }

    /** Stand-in plumbing: the registered predicate's answer; true when none is registered. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean checkSpawnRules(EntityType<?> type, ServerLevelAccessor level, MobSpawnType spawnType,
                                          BlockPos pos, RandomSource random) {
        Data data = DATA.get(type);
        return data == null || ((SpawnPredicate) data.predicate).test(type, level, spawnType, pos, random);
    }

    /** Stand-in plumbing: the placement type (NO_RESTRICTIONS when none is registered). */
    public static SpawnPlacements.Type getPlacementType(EntityType<?> type) {
        Data data = DATA.get(type);
        return data == null ? Type.NO_RESTRICTIONS : data.placement;
    }

    private record Data(SpawnPlacements.Type placement, SpawnPredicate<?> predicate) {
    }

    public enum Type {
        ON_GROUND,
        NO_RESTRICTIONS
    }

    @FunctionalInterface
    public interface SpawnPredicate<T extends Entity> {
        boolean test(EntityType<T> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random);
    }
}
