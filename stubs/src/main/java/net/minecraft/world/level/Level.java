// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level: sparse block storage over an optional flat terrain (default all air), collision shapes,
// voxel ray clip, noCollision with strict overlap, sky/light/heightmap/biome queries, and the entity list with lookups.
// Shared by the server level (ServerLevel) and the client level (isClientSide = true).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements LevelAccessor {
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    /** isClientSide. */
    public final boolean f_46443_;

    /** Blocks that differ from the flat terrain (air included where terrain was dug out). */
    private final Map<Long, BlockState> blocks = new HashMap<>();
    /** Per (x, z) column: y of every non-air block in blocks, and y of every dug-out (air) terrain cell. */
    private final Map<Long, NavigableSet<Integer>> columns = new HashMap<>();
    private final Map<Long, NavigableSet<Integer>> holes = new HashMap<>();
    private int terrainTopY = MIN_Y - 1;
    private BlockState terrainFill;
    private BlockState terrainTop;
    private final Map<Long, Integer> lightEmitters = new HashMap<>();
    private final Set<Entity> entities = new LinkedHashSet<>();
    private final GameRules gameRules = new GameRules();
    private final DamageSources damageSources = new DamageSources();
    private Biome biome = new Biome(new ResourceLocation("minecraft", "plains"));
    private Set<ResourceLocation> biomeTags = Set.of();
    private boolean peaceful;
    /** Stand-in plumbing: every sound played in this level, in order (sounds are plain: recorded, not played). */
    public final List<SoundEvent> playedSounds = new ArrayList<>();

    protected Level(boolean clientSide) {
        this.f_46443_ = clientSide;
    }

    /** getServer: null on a plain level; the server level answers its server. */
    public MinecraftServer m_7654_() {
        return null;
    }

    /** getGameRules. */
    public GameRules m_46469_() {
        return gameRules;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    /** Stand-in plumbing: difficulty is either peaceful or not. */
    public boolean isPeaceful() {
        return peaceful;
    }

    /** Stand-in plumbing: the level's single biome and the ids of the biome tags it belongs to. */
    public void setBiome(Biome biome, Set<ResourceLocation> tags) {
        this.biome = biome;
        this.biomeTags = Set.copyOf(tags);
    }

    public Biome getBiome() {
        return biome;
    }

    public int getMinBuildHeight() {
        return MIN_Y;
    }

    // ---- blocks ----

    /**
     * Stand-in plumbing: an endless flat terrain, fill from the minimum build height up to topY - 1 and top at topY
     * (air above). Blocks set later are kept as differences from it. Without this call the level is all air.
     */
    public void setFlatTerrain(int topY, BlockState fill, BlockState top) {
        this.terrainTopY = topY;
        this.terrainFill = fill;
        this.terrainTop = top;
    }

    public int getTerrainTopY() {
        return terrainTopY;
    }

    private BlockState terrainAt(int y) {
        if (y < MIN_Y || y > terrainTopY) {
            return Blocks.f_50016_.m_49966_();
        }
        return y == terrainTopY ? terrainTop : terrainFill;
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    private static long columnKey(int x, int z) {
        return ((long) x << 32) | ((long) z & 0xFFFFFFFFL);
    }

    private static BlockPos posOf(long key) {
        return new BlockPos((int) (key >> 38), (int) (key << 52 >> 52), (int) (key << 26 >> 38));
    }

    /** getBlockState: air wherever nothing was set (and no terrain is there). */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(key(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        return state != null ? state : terrainAt(pos.m_123342_());
    }

    /** setBlock (flags ignored): false outside the build height or when nothing changes. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        int x = pos.m_123341_();
        int y = pos.m_123342_();
        int z = pos.m_123343_();
        if (y < MIN_Y || y >= MAX_Y) {
            return false;
        }
        long key = key(x, y, z);
        if (m_8055_(pos).equals(state)) {
            return false;
        }
        BlockState terrain = terrainAt(y);
        if (state.equals(terrain)) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        long column = columnKey(x, z);
        mark(columns, column, y, !state.m_60795_() && !state.equals(terrain));
        mark(holes, column, y, state.m_60795_() && !terrain.m_60795_());
        int emission = state.getBlock().getLightEmission();
        if (emission > 0) {
            lightEmitters.put(key, emission);
        } else {
            lightEmitters.remove(key);
        }
        return true;
    }

    private static void mark(Map<Long, NavigableSet<Integer>> sets, long column, int y, boolean present) {
        if (present) {
            sets.computeIfAbsent(column, c -> new TreeSet<>()).add(y);
        } else {
            NavigableSet<Integer> ys = sets.get(column);
            if (ys != null && ys.remove(y) && ys.isEmpty()) {
                sets.remove(column);
            }
        }
    }

    /** setBlockAndUpdate. */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    /** Stand-in plumbing (world saves): every block that differs from the flat terrain, air included. */
    public void forEachChangedBlock(BiConsumer<BlockPos, BlockState> action) {
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            action.accept(posOf(e.getKey()), e.getValue());
        }
    }

    /** Stand-in plumbing: the world-space collision boxes of the blocks touching region. */
    public List<AABB> blockCollisions(AABB region) {
        List<AABB> boxes = new ArrayList<>();
        int x0 = Mth.floor(region.f_82288_ - 1.0E-7D);
        int x1 = Mth.floor(region.f_82291_ + 1.0E-7D);
        int y0 = Math.max(MIN_Y, Mth.floor(region.f_82289_ - 1.0E-7D));
        int y1 = Math.min(MAX_Y - 1, Mth.floor(region.f_82292_ + 1.0E-7D));
        int z0 = Mth.floor(region.f_82290_ - 1.0E-7D);
        int z1 = Mth.floor(region.f_82293_ + 1.0E-7D);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    VoxelShape shape = m_8055_(pos).m_60812_(this, pos);
                    if (!shape.m_83281_()) {
                        // The shape's bounding box stands for the whole shape; the game tests each
                        // box, so a stair's open corner collides here.
                        boxes.add(shape.m_83215_().m_82386_(x, y, z));
                    }
                }
            }
        }
        return boxes;
    }

    /** noCollision: no block collision shape strictly overlaps box (touching faces do not count). */
    public boolean m_45756_(Entity entity, AABB box) {
        // Only blocks are tested; the game also rejects overlap with the world border and with
        // solid entities such as boats.
        for (AABB shape : blockCollisions(box)) {
            if (shape.m_82381_(box)) {
                return false;
            }
        }
        return true;
    }

    // ---- ray clip ----

    /** clip: DDA walk over the cells from start to end; first collision shape hit, "inside" hits, else MISS at the end. */
    @Override
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 dir = to.m_82546_(from);
        if (from.equals(to)) {
            return miss(to, dir);
        }
        // Both ends pushed out by 1e-7 of the segment.
        double sx = from.f_82479_ - dir.f_82479_ * 1.0E-7D;
        double sy = from.f_82480_ - dir.f_82480_ * 1.0E-7D;
        double sz = from.f_82481_ - dir.f_82481_ * 1.0E-7D;
        double dx = dir.f_82479_ * (1.0D + 2.0E-7D);
        double dy = dir.f_82480_ * (1.0D + 2.0E-7D);
        double dz = dir.f_82481_ * (1.0D + 2.0E-7D);
        int cx = Mth.floor(sx);
        int cy = Mth.floor(sy);
        int cz = Mth.floor(sz);
        BlockHitResult hit = clipCell(from, to, cx, cy, cz);
        if (hit != null) {
            return hit;
        }
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : stepX / dx;
        double deltaY = stepY == 0 ? Double.MAX_VALUE : stepY / dy;
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : stepZ / dz;
        double tX = deltaX * (stepX > 0 ? 1.0D - (sx - cx) : sx - cx);
        double tY = deltaY * (stepY > 0 ? 1.0D - (sy - cy) : sy - cy);
        double tZ = deltaZ * (stepZ > 0 ? 1.0D - (sz - cz) : sz - cz);
        while (tX <= 1.0D || tY <= 1.0D || tZ <= 1.0D) {
            if (tX < tY) {
                if (tX < tZ) {
                    cx += stepX;
                    tX += deltaX;
                } else {
                    cz += stepZ;
                    tZ += deltaZ;
                }
            } else if (tY < tZ) {
                cy += stepY;
                tY += deltaY;
            } else {
                cz += stepZ;
                tZ += deltaZ;
            }
            hit = clipCell(from, to, cx, cy, cz);
            if (hit != null) {
                return hit;
            }
        }
        return miss(to, dir);
    }

    private static BlockHitResult miss(Vec3 to, Vec3 dir) {
        return BlockHitResult.miss(to, Direction.m_122366_(dir.f_82479_, dir.f_82480_, dir.f_82481_), BlockPos.m_274446_(to));
    }

    /** The ray against the collision shape of one cell: an "inside" hit when start + 0.001 dir is in it, else the entry face. */
    private BlockHitResult clipCell(Vec3 from, Vec3 to, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        VoxelShape shape = m_8055_(pos).m_60812_(this, pos);
        if (shape.m_83281_()) {
            return null;
        }
        Vec3 dir = to.m_82546_(from);
        if (dir.m_82556_() < 1.0E-7D) {
            return null;
        }
        // Only the shape's bounding box is clipped, so a ray through a stair's open corner hits
        // here; the game clips each box.
        AABB box = shape.m_83215_().m_82386_(x, y, z);
        Vec3 start = from.m_82549_(dir.m_82490_(0.001D));
        if (box.contains(start.f_82479_, start.f_82480_, start.f_82481_)) {
            return new BlockHitResult(start, Direction.m_122366_(dir.f_82479_, dir.f_82480_, dir.f_82481_).m_122424_(), pos, true);
        }
        double best = 1.0D;
        Direction face = null;
        double[] t = new double[1];
        if (dir.f_82479_ > 1.0E-7D && entersAt(from, dir, 0, box.f_82288_, box, t) && t[0] < best) {
            best = t[0];
            face = Direction.WEST;
        } else if (dir.f_82479_ < -1.0E-7D && entersAt(from, dir, 0, box.f_82291_, box, t) && t[0] < best) {
            best = t[0];
            face = Direction.EAST;
        }
        if (dir.f_82480_ > 1.0E-7D && entersAt(from, dir, 1, box.f_82289_, box, t) && t[0] < best) {
            best = t[0];
            face = Direction.DOWN;
        } else if (dir.f_82480_ < -1.0E-7D && entersAt(from, dir, 1, box.f_82292_, box, t) && t[0] < best) {
            best = t[0];
            face = Direction.UP;
        }
        if (dir.f_82481_ > 1.0E-7D && entersAt(from, dir, 2, box.f_82290_, box, t) && t[0] < best) {
            best = t[0];
            face = Direction.NORTH;
        } else if (dir.f_82481_ < -1.0E-7D && entersAt(from, dir, 2, box.f_82293_, box, t) && t[0] < best) {
            best = t[0];
            face = Direction.SOUTH;
        }
        if (face == null) {
            return null;
        }
        return new BlockHitResult(from.m_82549_(dir.m_82490_(best)), face, pos, false);
    }

    /** Where the ray crosses the plane axis = plane (t in [0, 1]) and whether that point lies on the box's face. */
    private static boolean entersAt(Vec3 from, Vec3 dir, int axis, double plane, AABB box, double[] t) {
        double o = axis == 0 ? from.f_82479_ : axis == 1 ? from.f_82480_ : from.f_82481_;
        double d = axis == 0 ? dir.f_82479_ : axis == 1 ? dir.f_82480_ : dir.f_82481_;
        double tt = (plane - o) / d;
        if (tt < 0.0D || tt > 1.0D) {
            return false;
        }
        double px = from.f_82479_ + dir.f_82479_ * tt;
        double py = from.f_82480_ + dir.f_82480_ * tt;
        double pz = from.f_82481_ + dir.f_82481_ * tt;
        double e = 1.0E-7D;
        boolean inX = axis == 0 || (px >= box.f_82288_ - e && px <= box.f_82291_ + e);
        boolean inY = axis == 1 || (py >= box.f_82289_ - e && py <= box.f_82292_ + e);
        boolean inZ = axis == 2 || (pz >= box.f_82290_ - e && pz <= box.f_82293_ + e);
        t[0] = tt;
        return inX && inY && inZ;
    }

    // ---- sky, light, heightmap, biome ----

    /** canSeeSky: no non-air block at or above pos in its column. */
    @Override
    public boolean m_45527_(BlockPos pos) {
        int y = pos.m_123342_();
        long column = columnKey(pos.m_123341_(), pos.m_123343_());
        NavigableSet<Integer> ys = columns.get(column);
        // Any non-air block shades the column, glass included; the game reads a sky light of 15,
        // which clear blocks pass.
        if (ys != null && ys.ceiling(y) != null) {
            return false;
        }
        if (y > terrainTopY) {
            return true;
        }
        // Terrain cells from y up to the top: open sky only if every one of them was dug out or replaced by air.
        int from = Math.max(y, MIN_Y);
        NavigableSet<Integer> dug = holes.get(column);
        return dug != null && dug.subSet(from, true, terrainTopY, true).size() == terrainTopY - from + 1;
    }

    /** Stand-in plumbing: sky light, 15 under open sky, else 0. */
    public int getSkyLight(BlockPos pos) {
        // Only 15 or 0; the game's sky light also spreads sideways into covered spots.
        return m_45527_(pos) ? 15 : 0;
    }

    /** Stand-in plumbing: block light, the strongest emitter's level minus its taxicab distance (no occlusion). */
    public int getBlockLight(BlockPos pos) {
        int light = 0;
        for (Map.Entry<Long, Integer> e : lightEmitters.entrySet()) {
            BlockPos at = posOf(e.getKey());
            int d = Math.abs(at.m_123341_() - pos.m_123341_()) + Math.abs(at.m_123342_() - pos.m_123342_())
                    + Math.abs(at.m_123343_() - pos.m_123343_());
            light = Math.max(light, e.getValue() - d);
        }
        return light;
    }

    /** getMaxLocalRawBrightness: the larger of sky and block light. */
    @Override
    public int m_46803_(BlockPos pos) {
        // Sky darkening from night, rain and thunder is not subtracted, unlike the game.
        return Math.max(getSkyLight(pos), getBlockLight(pos));
    }

    /** getHeight: one above the highest block of the kind in the column (the minimum build height if none). */
    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        long column = columnKey(x, z);
        int best = MIN_Y - 1;
        NavigableSet<Integer> ys = columns.get(column);
        if (ys != null) {
            for (int y : ys.descendingSet()) {
                if (countsFor(type, m_8055_(new BlockPos(x, y, z)))) {
                    best = y;
                    break;
                }
            }
        }
        NavigableSet<Integer> dug = holes.get(column);
        for (int y = terrainTopY; y > best && y >= MIN_Y; y--) {
            if ((dug == null || !dug.contains(y)) && !blocks.containsKey(key(x, y, z)) && countsFor(type, terrainAt(y))) {
                best = y;
                break;
            }
        }
        return best + 1;
    }

    private boolean countsFor(Heightmap.Types type, BlockState state) {
        return switch (type) {
            case WORLD_SURFACE -> !state.m_60795_();
            case MOTION_BLOCKING -> state.getBlock().hasCollision();
            case MOTION_BLOCKING_NO_LEAVES -> state.getBlock().hasCollision() && !(state.getBlock() instanceof LeavesBlock);
        };
    }

    /** getBiome: the level's one biome, in the tags set by setBiome. */
    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        Set<ResourceLocation> tags = biomeTags;
        return new Holder<>() {
            @Override
            public boolean m_203656_(TagKey<Biome> tag) {
                return tags.contains(tag.location());
            }
        };
    }

    // ---- entities ----

    /** addFreshEntity: the entity joins this level (finalizeSpawn is not called). */
    public boolean m_7967_(Entity entity) {
        // Duplicates are found by identity; the game rejects any entity whose UUID is already in
        // the level.
        if (entity.m_213877_() || entities.contains(entity)) {
            return false;
        }
        if (entity.m_9236_() != this) {
            entity.setLevel(this);
        }
        entities.add(entity);
        return true;
    }

    /** Stand-in plumbing: takes an entity out of this level (Entity.remove calls it). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Stand-in plumbing: the entities in this level, in the order they joined. */
    public List<Entity> getEntities() {
        return List.copyOf(entities);
    }

    /** getEntitiesOfClass(class, box, filter): not removed, of the class, box strictly intersecting, passing the filter. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.m_213877_() && type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    /** getEntitiesOfClass(class, box). */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, e -> true);
    }

    /** players(): the players in this level. */
    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player && !entity.m_213877_()) {
                players.add(player);
            }
        }
        return Collections.unmodifiableList(players);
    }

    /** Stand-in plumbing: one entity tick, host order: for each entity still in the level, tickCount++ then tick(). */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.m_213877_() && entity.m_9236_() == this) {
                entity.f_19797_++;
                entity.m_8119_();
            }
        }
    }

    /** playSound at a block (plain: recorded in playedSounds, not played). */
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playedSounds.add(sound);
    }
}
