/*
 * Runs a cave-dwelling spider mob whose body is carried by procedural legs rather than gravity.
 * m_8119_ ticks the locomotion controller on both sides, and m_8024_ runs serverBrain, which picks
 * a state and gait and hands a desired point, speed and surface normal to that controller through
 * huntingBrain. Targeting, pack size, formation lanes, wall and ceiling roles and climb probes are
 * all derived from block collision shapes and nearby CaveStalkerEntity instances. Synced entity
 * data carries state, gait, scale, body orientation and a packed foot snapshot to clients, and
 * m_7380_ and m_7378_ save and restore the tunable parts.
 */
package net.dorvavan.cavestalker.common;

import java.util.Locale;

import net.dorvavan.cavestalker.common.procedural.PVec;
import net.dorvavan.cavestalker.common.procedural.ProceduralPivotMode;
import net.dorvavan.cavestalker.common.procedural.ProceduralSpiderLeg;
import net.dorvavan.cavestalker.common.procedural.ProceduralSpiderPreset;
import net.dorvavan.cavestalker.common.procedural.ProceduralSpiderRuntime;
import net.dorvavan.cavestalker.common.procedural.SurfaceFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Several range constants serve more than one test: PACK_ASSAULT_RANGE is both a horizontal pack
 * radius and the vertical radius of the encounter query, and SOLO_STALK_DISTANCE is both the
 * trailing distance of the stalk lane and, plus 8, the distance beyond which the stalker closes in
 * directly.
 */
public class CaveStalkerEntity extends Monster {
    private static final double AGGRO_RANGE = 80.0;
    /**
     * Kept squared so target checks can compare against squared distances without a square root:
     * 80 * 80 = 6400.
     */
    private static final double AGGRO_RANGE_SQR = AGGRO_RANGE * AGGRO_RANGE;
    private static final double PACK_ASSAULT_RANGE = 16.0;
    private static final double ENCOUNTER_PACK_RANGE = 34.0;
    /**
     * Inside this distance a player both triggers an assault from centre distance and counts as
     * having spotted the spider from eye distance.
     */
    private static final double SOLO_REVEAL_RANGE = 5.75;
    private static final double SOLO_STALK_DISTANCE = 10.5;
    /**
     * Ticks that aggro persists after the last tick shouldCommitAssault returned true.
     */
    private static final int AGGRO_PERSIST_TICKS = 160;
    /**
     * Natural spawns in biomes carrying this tag get a small chance of the oversized scale in
     * m_6518_.
     */
    private static final TagKey<Biome> SPIDER_NEST = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("cavestalker", "spider_nest_spawn"));
    /**
     * Minimum body speed for a leg plant to count as an audible step.
     */
    private static final double STEP_MOVE_EPS = 0.006;
    /**
     * Added on every side of the body box before the overlap test with the target's box in
     * withinBiteReach.
     */
    private static final double BITE_REACH_MARGIN = 0.8;

    /**
     * Synced values read by clients; enum-valued entries are stored as ordinals and clamped on
     * read so a bad int can never index past the enum.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_GAIT = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_SCALE = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_DEBUG_MODE = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_PRESET = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_SEGMENT_COUNT = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_SEGMENT_LENGTH = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BODY_PITCH = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BODY_ROLL = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BODY_QUAT_X = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BODY_QUAT_Y = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BODY_QUAT_Z = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_BODY_QUAT_W = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> DATA_BODY_QUAT_VALID = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_SURFACE_TRAVERSAL = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<org.joml.Vector3f> DATA_FOOT_0 = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<org.joml.Vector3f> DATA_FOOT_1 = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<org.joml.Vector3f> DATA_FOOT_2 = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<org.joml.Vector3f> DATA_FOOT_3 = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<org.joml.Vector3f> DATA_FOOT_4 = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<org.joml.Vector3f> DATA_FOOT_5 = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<org.joml.Vector3f> DATA_FOOT_6 = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_268676_);
    private static final EntityDataAccessor<org.joml.Vector3f> DATA_FOOT_7 = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_268676_);
    /**
     * Packs two flags per foot: bit i is set when foot i is grounded and bit i + 8 when it is
     * moving, for feet 0 to 7.
     */
    private static final EntityDataAccessor<Integer> DATA_FOOT_STATES = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Packs a 3-bit direction code per foot, foot i in bits 3i to 3i + 2, as produced by
     * nearestDirectionCode.
     */
    private static final EntityDataAccessor<Integer> DATA_FOOT_NORMALS = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Bumped by every server publish; clients ignore the snapshot while it is still 0.
     */
    private static final EntityDataAccessor<Integer> DATA_FOOT_SNAPSHOT_SEQUENCE = SynchedEntityData.m_135353_(CaveStalkerEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Indexed by leg number, so only the first eight legs of a body are ever synced.
     */
    private static final EntityDataAccessor<org.joml.Vector3f>[] FOOT_DATA = new EntityDataAccessor[]{
            DATA_FOOT_0, DATA_FOOT_1, DATA_FOOT_2, DATA_FOOT_3,
            DATA_FOOT_4, DATA_FOOT_5, DATA_FOOT_6, DATA_FOOT_7
    };

    /**
     * Each entity owns its own rig and controller; the controller reads and drives this entity
     * every tick.
     */
    private final SpiderLegRig legs = new SpiderLegRig();
    private final SpiderLocomotionController locomotion = new SpiderLocomotionController();

    /**
     * When non-null, serverBrain pins the state to this value and stops movement each call; it is
     * saved and loaded by name.
     */
    private StalkerState forcedState;
    private int stateTicks;
    /**
     * Ticks before another bite may land; set to 42 by a bite and counted down in m_8119_.
     */
    private int biteCooldown;
    /**
     * Minimum gap enforced between fallback step sounds from m_7355_.
     */
    private int quietStepTicks;
    /**
     * Grounded-foot count of the previous call, so a step is detected as a rise in the count.
     */
    private int lastGroundedFeet;
    /**
     * Whether the previous sound update had a live target, used to play the lost-target sound once
     * on the transition.
     */
    private boolean hadTargetForSound;
    private int idleSoundTicks;
    private int chaseSoundTicks;
    /**
     * Ticks of forced REPOSITION left after a bite; while positive the hunting brain holds still
     * and returns early.
     */
    private int biteRecoverTicks;
    private int surfaceTraversalTicks;
    private int surfaceTraversalCooldown;
    private int surfaceFloorTicks;
    private int surfaceFailureTicks;
    private int surfaceBlockedTicks;
    /**
     * Limits alertNearbyPack to once per 20 brain calls while armed.
     */
    private int packAlertCooldown;
    /**
     * Makes shouldCommitAssault true for any live non-spectating target and widens target search;
     * set by damage, by commands and by pack members, and saved.
     */
    private boolean forceAggro;
    private boolean surfaceTraversal;
    /**
     * Ticks left during which the spider is treated as still vertical after leaving a wall
     * surface.
     */
    private int climbCrestLatch;
    /**
     * Aggro countdown that keeps the spider attacking after the commit condition stops holding.
     */
    private int aggroTicks;

    public CaveStalkerEntity(EntityType<? extends CaveStalkerEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 28;
        this.m_274367_(1.1F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 36.0D)
                .m_22268_(Attributes.f_22284_, 6.0D)
                .m_22268_(Attributes.f_22278_, 0.42D)
                .m_22268_(Attributes.f_22277_, 80.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22281_, 18.0D);
    }

    /**
     * Applies the base monster check first; summons and other non-world spawn types pass as soon
     * as it does, while natural, chunk-generation and structure spawns must also meet the cave
     * tests below.
     */
    public static boolean checkCaveStalkerSpawnRules(EntityType<CaveStalkerEntity> type,
                                                     ServerLevelAccessor level,
                                                     MobSpawnType spawnType,
                                                     BlockPos pos,
                                                     RandomSource random) {
        if (!Monster.m_219013_(type, level, spawnType, pos, random)) return false;
        if (spawnType != MobSpawnType.NATURAL && spawnType != MobSpawnType.CHUNK_GENERATION
                && spawnType != MobSpawnType.STRUCTURE) {
            return true;
        }
        // The block above the spawn and the spawn block itself are tested with level queries, and
        // a failure of either rejects the spawn.
        if (level.m_45527_(pos.m_7494_())) return false;
        if (level.m_46803_(pos) > 7) return false;
        // Natural/chunk worldgen should prefer caves, but an exact /summon may choose the position.
        // Keep this as a spawn preference, not an entity-survival rule.
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        // Requires the spawn to be at least 12 blocks under the heightmap top of its column, e.g.
        // with surfaceY 64 any y up to 52 passes and 53 fails.
        return pos.m_123342_() <= surfaceY - 12;
    }

    /**
     * Gives every synced key its starting value; the orientation starts marked invalid so
     * proceduralOrientation rebuilds it from yaw, pitch and roll until something sets a
     * quaternion.
     */
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_STATE, StalkerState.DORMANT.ordinal());
        this.f_19804_.m_135372_(DATA_GAIT, StalkerGait.STALK.ordinal());
        this.f_19804_.m_135372_(DATA_SCALE, 1.0F);
        this.f_19804_.m_135372_(DATA_DEBUG_MODE, SpiderDebugMode.OFF.ordinal());
        this.f_19804_.m_135372_(DATA_PRESET, ProceduralSpiderPreset.OCTOBOT.ordinal());
        this.f_19804_.m_135372_(DATA_SEGMENT_COUNT, ProceduralSpiderPreset.OCTOBOT.defaultSegmentCount());
        this.f_19804_.m_135372_(DATA_SEGMENT_LENGTH, 1.0F);
        this.f_19804_.m_135372_(DATA_BODY_PITCH, 0.0F);
        this.f_19804_.m_135372_(DATA_BODY_ROLL, 0.0F);
        this.f_19804_.m_135372_(DATA_BODY_QUAT_X, 0.0F);
        this.f_19804_.m_135372_(DATA_BODY_QUAT_Y, 0.0F);
        this.f_19804_.m_135372_(DATA_BODY_QUAT_Z, 0.0F);
        this.f_19804_.m_135372_(DATA_BODY_QUAT_W, 1.0F);
        this.f_19804_.m_135372_(DATA_BODY_QUAT_VALID, false);
        this.f_19804_.m_135372_(DATA_SURFACE_TRAVERSAL, true);
        for (EntityDataAccessor<org.joml.Vector3f> data : FOOT_DATA) {
            this.f_19804_.m_135372_(data, new org.joml.Vector3f());
        }
        this.f_19804_.m_135372_(DATA_FOOT_STATES, 0);
        // Twenty-four set bits are eight 3-bit codes of 7, which directionFromCode maps to
        // straight up for every foot.
        this.f_19804_.m_135372_(DATA_FOOT_NORMALS, 0x00FFFFFF);
        // Starts at 0 so applyProceduralFootSnapshot on a client does nothing until the server has
        // published at least once.
        this.f_19804_.m_135372_(DATA_FOOT_SNAPSHOT_SEQUENCE, 0);
    }

    protected void m_8099_() {
        // Idle goals stay small; aggro is driven by the server-side brain below.
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(9, new RandomLookAroundGoal(this));
    }

    /**
     * The traversal sync runs before locomotion ticks so the controller already has
     * surface-orientation pivot modes, and the cooldown counters count down once per call on both
     * sides, while sounds are only produced on the server.
     */
    @Override
    public void m_8119_() {
        // No gravity: the procedural locomotion carries the body over floors, walls and ceilings.
        this.m_20242_(true);
        super.m_8119_();
        if (this.m_9236_().f_46443_) {
            applySyncedSurfaceTraversal();
        } else {
            setSurfaceTraversal(true); // spiders crawl floors, walls, and ceilings
        }
        // Locomotion moves the body and legs here on both sides; the result depends on the targets
        // the server brain set on earlier calls.
        this.locomotion.tick(this, this.legs);
        this.m_146915_(false);
        if (this.biteCooldown > 0) this.biteCooldown--;
        if (this.surfaceTraversalCooldown > 0) this.surfaceTraversalCooldown--;
        if (this.packAlertCooldown > 0) this.packAlertCooldown--;
        if (this.quietStepTicks > 0) this.quietStepTicks--;
        // Sounds are issued only on the server so they are played once rather than again by each
        // client.
        if (!this.m_9236_().f_46443_) {
            updateStalkerSounds();
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // serverBrain runs after the super step so its target and state choices are the last word
        // for this call.
        serverBrain();
    }

    /**
     * Every spawn starts in STALK; only world spawns roll a scale, and any spawn that does not
     * snap onto a crawl surface is lifted instead.
     */
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType type, SpawnGroupData group, CompoundTag tag) {
        SpawnGroupData data = super.m_6518_(level, difficulty, type, group, tag);
        setState(StalkerState.STALK);
        setGait(StalkerGait.STALK);
        if (type == MobSpawnType.NATURAL || type == MobSpawnType.CHUNK_GENERATION
                || type == MobSpawnType.STRUCTURE) {
            // The scale roll draws two floats on the nest path: one for the 8% chance and one for
            // the size, giving 1.65 to 1.85 for the big spider or 0.85 to 1.20 otherwise.
            boolean nest = level.m_204166_(this.m_20183_()).m_203656_(SPIDER_NEST);
            // Nest biomes occasionally roll a much larger spider.
            float scale = nest && this.f_19796_.m_188501_() < 0.08F
                    ? 1.65F + this.f_19796_.m_188501_() * 0.2F
                    : 0.85F + this.f_19796_.m_188501_() * 0.35F;
            setVisualScale(scale);
        }
        // Lifting the centre by 0.54 per unit of scale puts the bottom of the body box, whose half
        // height is 0.55 per unit of scale, just 0.01 per unit of scale below the original
        // position.
        if (!snapNaturalSpawnToCrawlSurface(type)) {
            this.m_6034_(this.m_20185_(), this.m_20186_() + (0.54D * this.visualScale()), this.m_20189_());
        }
        return data;
    }

    /**
     * Snaps only on the server, only for the three world spawn types, and only when the level
     * query on the spawn block fails; the snap then also demands an underground body position.
     */
    private boolean snapNaturalSpawnToCrawlSurface(MobSpawnType type) {
        if (this.m_9236_().f_46443_) return false;
        if (type != MobSpawnType.NATURAL && type != MobSpawnType.CHUNK_GENERATION
                && type != MobSpawnType.STRUCTURE) {
            return false;
        }
        BlockPos pos = this.m_20183_();
        if (this.m_9236_().m_45527_(pos)) return false;
        return snapToCrawlSurface(pos, true, true);
    }

    /**
     * Server-side entry for re-seating the body on a nearby floor, wall or ceiling; unlike the
     * spawn path it does not require the landing spot to be underground.
     */
    public boolean snapToNearbyCrawlSurface(boolean preferCeilingOrWall) {
        if (this.m_9236_().f_46443_) return false;
        return snapToCrawlSurface(this.m_20183_(), preferCeilingOrWall, false);
    }

    /**
     * Finds a face, places the body centre clearance away from it, checks the box fits there and
     * then moves the entity, orients it to the face and asks locomotion to re-place the legs; any
     * failed step leaves the entity where it was and returns false.
     */
    private boolean snapToCrawlSurface(BlockPos origin, boolean preferCeilingOrWall, boolean requireUndergroundSurface) {
        SurfaceFace face = findSpawnCrawlFace(origin, preferCeilingOrWall);
        if (face == null) return false;

        // Clearance is 0.56 per unit of scale, just over the box's 0.55 half height, with a floor
        // of 0.34, so scale 0.6 would still get 0.34.
        double clearance = Math.max(0.34D, 0.56D * this.visualScale());
        PVec point = face.bodyPoint(this, clearance);
        if (!spawnBodyClear(point.toVec3())) return false;

        if (requireUndergroundSurface) {
            BlockPos body = BlockPos.m_274561_(point.x, point.y, point.z);
            // With requireUndergroundSurface set, both the body block and the block above it must
            // fail the same level query used in the spawn rules.
            if (this.m_9236_().m_45527_(body) || this.m_9236_().m_45527_(body.m_7494_())) return false;
        }

        this.m_6034_(point.x, point.y, point.z);
        // The current yaw supplies the forward direction, so the body keeps its heading while its
        // up axis turns to match the face normal.
        PVec bodyForward = PVec.from(Vec3.m_82498_(0.0F, this.m_146908_()));
        setProceduralOrientation(ProceduralSpiderRuntime.orientationFromSurface(face.normal(), bodyForward));
        // The legs still hold positions from before the move, so they have to be re-acquired at
        // the new spot.
        this.locomotion.requestLegReacquire();
        return true;
    }

    /**
     * Searches square rings around origin, radius 0 to 4, and within each ring the layers from 2
     * below to 10 above, so nearer rings win over height and lower layers win within a ring.
     */
    private SurfaceFace findSpawnCrawlFace(BlockPos origin, boolean preferCeilingOrWall) {
        SurfaceFace firstFloor = null;
        SurfaceFace firstWall = null;
        for (int radius = 0; radius <= 4; radius++) {
            for (int dy = -2; dy <= 10; dy++) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Keeps only cells on the current ring's border, so each cell is visited
                        // once across all radii.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                        BlockPos air = origin.m_7918_(dx, dy, dz);
                        // Only cells whose collision shape is empty can hold the body, so faces
                        // are looked up around open cells only.
                        if (!spawnAirClear(air)) continue;

                        SurfaceFace floor = exposedSpawnFace(air.m_7495_(), Direction.UP);
                        // A floor is the top face of the block below the open cell; without the
                        // ceiling or wall preference the first exposed floor returns at once.
                        if (!preferCeilingOrWall && floor != null) return floor;
                        if (firstFloor == null) firstFloor = floor;

                        // The ceiling is the downward face of the block above, and the walls are
                        // the inward faces of the four horizontal neighbours.
                        SurfaceFace ceiling = exposedSpawnFace(air.m_7494_(), Direction.DOWN);
                        if (preferCeilingOrWall && ceiling != null) return ceiling;
                        // Ceilings share the firstWall slot, so the fallback for a floor-first
                        // search can be a ceiling as well as a wall.
                        if (firstWall == null) firstWall = ceiling;

                        for (Direction direction : Direction.Plane.HORIZONTAL) {
                            SurfaceFace wall = exposedSpawnFace(air.m_121945_(direction), direction.m_122424_());
                            if (preferCeilingOrWall && wall != null) return wall;
                            if (firstWall == null) firstWall = wall;
                        }
                    }
                }
            }
        }
        // When nothing of the preferred kind exists, the other kind found first is used, and null
        // only when no exposed face was found anywhere in the search.
        return preferCeilingOrWall ? firstFloor : firstWall;
    }

    private SurfaceFace exposedSpawnFace(BlockPos support, Direction faceDirection) {
        SurfaceFace face = new SurfaceFace(support, faceDirection);
        return face.isExposed(this) ? face : null;
    }

    /**
     * Open means the block at that position has an empty collision shape, which includes plain air
     * and also non-colliding blocks such as plants.
     */
    private boolean spawnAirClear(BlockPos air) {
        BlockState state = this.m_9236_().m_8055_(air);
        return state.m_60812_(this.m_9236_(), air).m_83281_();
    }

    /**
     * Rejects a solid block at the centre point first, then tests the current body box moved onto
     * that centre with the level's m_45756_ query.
     */
    private boolean spawnBodyClear(Vec3 center) {
        if (solidCollisionAt(center)) return false;
        return this.m_9236_().m_45756_(this, this.m_20191_().m_82386_(
                center.f_82479_ - this.m_20185_(),
                center.f_82480_ - this.m_20186_(),
                center.f_82481_ - this.m_20189_()));
    }

    /**
     * Derived from the synced scale instead of fixed dimensions, so every change of scale changes
     * the collision box; e.g. scale 1.5 gives a box 3.6 wide and 1.65 tall around the centre.
     */
    @Override
    protected AABB m_142242_() {
        // Box centered on the body, scaled with the visual size; the legs are not part of it.
        double scale = collisionScale();
        double radius = 1.20D * scale;
        double height = 0.55D * scale;
        return new AABB(
                this.m_20185_() - radius,
                this.m_20186_() - height,
                this.m_20189_() - radius,
                this.m_20185_() + radius,
                this.m_20186_() + height,
                this.m_20189_() + radius);
    }

    /**
     * Any runtime failure while reading the scale makes the box fall back to scale 1 rather than
     * failing box construction.
     */
    private double collisionScale() {
        try {
            return visualScale();
        } catch (RuntimeException ignored) {
            return 1.0D;
        }
    }

    @Override
    public boolean m_5830_() {
        return false;
    }

    @Override
    protected void m_20101_() {
        // Intentionally empty: block contact effects are ignored.
    }

    /**
     * Locomotion writes its own keys first; the preset is stored by its id and the quaternion is
     * written together with its validity flag so the load side can decide whether to trust it.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        locomotion.write(tag);
        tag.m_128350_("VisualScale", visualScale());
        tag.m_128359_("SpiderDebugMode", debugMode().name());
        tag.m_128359_("ProceduralPreset", proceduralPreset().id);
        tag.m_128405_("ProceduralSegmentCount", proceduralSegmentCount());
        tag.m_128350_("ProceduralSegmentLength", proceduralSegmentLength());
        org.joml.Quaternionf orientation = proceduralOrientation();
        tag.m_128350_("ProceduralQuatX", orientation.x);
        tag.m_128350_("ProceduralQuatY", orientation.y);
        tag.m_128350_("ProceduralQuatZ", orientation.z);
        tag.m_128350_("ProceduralQuatW", orientation.w);
        tag.m_128379_("ProceduralQuatValid", this.f_19804_.m_135370_(DATA_BODY_QUAT_VALID));
        tag.m_128379_("ForceAggro", forceAggro);
        if (forcedState != null) tag.m_128359_("ForcedState", forcedState.name());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Locomotion reads before the preset is applied, and setProceduralPreset later resets the
        // procedural runtime, so a saved preset overrides whatever runtime state was just read.
        locomotion.read(tag, this);
        if (tag.m_128441_("VisualScale")) setVisualScale(tag.m_128457_("VisualScale"));
        if (tag.m_128441_("ProceduralPreset")) {
            try {
                // A preset name that byName rejects with IllegalArgumentException drops to the
                // default Octobot body; missing segment keys fall back to the preset's default
                // count and length 1.
                ProceduralSpiderPreset preset = ProceduralSpiderPreset.byName(tag.m_128461_("ProceduralPreset"));
                int segments = tag.m_128441_("ProceduralSegmentCount") ? tag.m_128451_("ProceduralSegmentCount") : preset.defaultSegmentCount();
                float segmentLength = tag.m_128441_("ProceduralSegmentLength") ? tag.m_128457_("ProceduralSegmentLength") : 1.0F;
                // A saved default Hexbot body is migrated to the default Octobot body.
                if (preset == ProceduralSpiderPreset.HEXBOT && segments == ProceduralSpiderPreset.HEXBOT.defaultSegmentCount() && Math.abs(segmentLength - 1.0F) < 0.001F) {
                    preset = ProceduralSpiderPreset.OCTOBOT;
                    segments = preset.defaultSegmentCount();
                }
                setProceduralPreset(preset, segments, segmentLength);
            } catch (IllegalArgumentException ignored) {
                setProceduralPreset(ProceduralSpiderPreset.OCTOBOT, ProceduralSpiderPreset.OCTOBOT.defaultSegmentCount(), 1.0F);
            }
        }
        if (tag.m_128441_("SpiderDebugMode")) {
            try {
                setDebugMode(SpiderDebugMode.valueOf(tag.m_128461_("SpiderDebugMode")));
            } catch (IllegalArgumentException ignored) {
                setDebugMode(SpiderDebugMode.OFF);
            }
        } else {
            // Without a SpiderDebugMode key, the boolean SpiderDebug key chooses between ALL and
            // OFF, and an absent key reads as false and so turns debug off.
            setDebug(tag.m_128471_("SpiderDebug"));
        }
        // The saved quaternion is used only when it was marked valid and all four components are
        // present; otherwise the orientation stays as it was before loading.
        if (tag.m_128471_("ProceduralQuatValid")
                && tag.m_128441_("ProceduralQuatX") && tag.m_128441_("ProceduralQuatY")
                && tag.m_128441_("ProceduralQuatZ") && tag.m_128441_("ProceduralQuatW")) {
            setProceduralOrientation(new org.joml.Quaternionf(
                    tag.m_128457_("ProceduralQuatX"),
                    tag.m_128457_("ProceduralQuatY"),
                    tag.m_128457_("ProceduralQuatZ"),
                    tag.m_128457_("ProceduralQuatW")));
        }
        forceAggro = tag.m_128471_("ForceAggro");
        // An unknown state name clears forcedState, while a tag with no ForcedState key leaves the
        // current value untouched.
        if (tag.m_128441_("ForcedState")) {
            try { forcedState = StalkerState.valueOf(tag.m_128461_("ForcedState")); }
            catch (IllegalArgumentException ignored) { forcedState = null; }
        }
    }

    /**
     * Ignored environmental damage is rejected before super runs, so it does no damage and
     * triggers no reaction; real damage on the server forces aggro, moves the state to THREATENED
     * unless fleeing, and sets a living attacker as the target of this spider and its neighbours.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (ignoredEnvironmentalDamage(source)) return false;
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && !this.m_9236_().f_46443_) {
            Entity attacker = source.m_7639_();
            this.forceAggro = true;
            if (this.state() != StalkerState.FLEE) this.setState(StalkerState.THREATENED);
            if (attacker instanceof LivingEntity living) {
                this.m_6710_(living);
                angerPack(living);
            }
        }
        return hurt;
    }

    @Override
    public boolean m_142535_(float fallDistance, float damageMultiplier, DamageSource source) {
        return false;
    }

    /**
     * A null source is not ignored here, so super decides what it does; otherwise two damage types
     * and the message ids fall and inWall are ignored.
     */
    private static boolean ignoredEnvironmentalDamage(DamageSource source) {
        if (source == null) return false;
        if (source.m_276093_(DamageTypes.f_268671_) || source.m_276093_(DamageTypes.f_268612_)) return true;
        String id = source.m_19385_();
        return "fall".equals(id) || "inWall".equals(id);
    }

    @Override
    protected SoundEvent m_7515_() {
        return null; // idle sounds are played from updateStalkerSounds()
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return CSContent.HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12433_;
    }

    /**
     * The cooldown between these fallback sounds is 4 to 8 ticks, since m_188503_(5) adds 0 to 4
     * to the base of 4.
     */
    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // Footsteps are usually driven by measured leg-plant motion in updateGaitStepSound().
        // This fallback keeps vanilla movement callbacks from silently doing nothing.
        if (this.quietStepTicks <= 0) {
            this.m_5496_(CSContent.STEP.get(), 0.32F, 0.90F + this.f_19796_.m_188501_() * 0.16F);
            this.quietStepTicks = 4 + this.f_19796_.m_188503_(5);
        }
    }

    /**
     * The lost sound plays once on the call where a target stops being present or alive; after
     * that, timers pick idle sounds without a target and occasional chase sounds with one.
     */
    private void updateStalkerSounds() {
        boolean hasTarget = this.m_5448_() != null && this.m_5448_().m_6084_();
        if (this.hadTargetForSound && !hasTarget) {
            // Target lost.
            this.m_5496_(CSContent.LOST.get(), 0.90F, 0.96F + this.f_19796_.m_188501_() * 0.08F);
        }
        this.hadTargetForSound = hasTarget;

        if (!hasTarget) {
            // idleSoundTicks starts at 0, so the first call without a target plays an idle sound
            // at once; later gaps are 120 to 279 ticks.
            if (--this.idleSoundTicks <= 0) {
                this.m_5496_(CSContent.IDLE.get(), 0.22F, 0.90F + this.f_19796_.m_188501_() * 0.14F);
                this.idleSoundTicks = 120 + this.f_19796_.m_188503_(160);
            }
        } else {
            if (--this.chaseSoundTicks <= 0) {
                // With a target, each elapsed timer has a one-in-three chance to play, and the
                // next check is 200 to 499 ticks later.
                if (this.f_19796_.m_188503_(3) == 0) {
                    this.m_5496_(CSContent.LOST.get(), 0.55F, 1.00F);
                }
                this.chaseSoundTicks = 200 + this.f_19796_.m_188503_(300);
            }
        }
        updateGaitStepSound();
    }

    /**
     * Treats an increase in grounded feet as a plant, e.g. 5 grounded last call and 6 now plays a
     * step, while 6 to 5 does not; a plant also needs body speed above STEP_MOVE_EPS so
     * repositioning in place stays silent.
     */
    private void updateGaitStepSound() {
        int grounded = this.locomotion.proceduralGroundedFeet(this);
        boolean stepped = grounded > this.lastGroundedFeet;
        this.lastGroundedFeet = grounded;
        if (!stepped) return;
        if (this.locomotion.proceduralBodyVelocity(this).m_82553_() <= STEP_MOVE_EPS) return;
        this.m_5496_(CSContent.STEP.get(), 0.90F, 0.90F + this.f_19796_.m_188501_() * 0.18F);
    }

    public SpiderLegRig legController() { return legs; }

    public SpiderLocomotionController locomotionController() { return locomotion; }

    /**
     * Clamps the synced ordinal, so out-of-range data maps to the first or last state instead of
     * throwing.
     */
    public StalkerState state() {
        int idx = Mth.m_14045_(this.f_19804_.m_135370_(DATA_STATE), 0, StalkerState.values().length - 1);
        return StalkerState.values()[idx];
    }

    public StalkerGait gait() {
        int idx = Mth.m_14045_(this.f_19804_.m_135370_(DATA_GAIT), 0, StalkerGait.values().length - 1);
        return StalkerGait.values()[idx];
    }

    /**
     * Passing null only releases the pin; the current state stays until the brain picks another.
     */
    public void setForcedState(StalkerState state) {
        this.forcedState = state;
        if (state != null) setState(state);
    }

    public StalkerState forcedState() { return forcedState; }

    /**
     * Clamped to 0.70 to 1.85, so a nest roll of up to 1.85 survives while anything larger is cut
     * down.
     */
    public void setVisualScale(float scale) {
        this.f_19804_.m_135381_(DATA_SCALE, Mth.m_14036_(scale, 0.70F, 1.85F));
        // The box is built from the scale, so it is rebuilt now (the spawn snap tests it at once).
        this.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
    }

    public float visualScale() {
        return this.f_19804_.m_135370_(DATA_SCALE);
    }

    public ProceduralSpiderPreset proceduralPreset() {
        return ProceduralSpiderPreset.byOrdinal(this.f_19804_.m_135370_(DATA_PRESET));
    }

    /**
     * Read-side clamps repeat the write-side ranges, so values written by other paths still land
     * in range.
     */
    public int proceduralSegmentCount() {
        return Mth.m_14045_(this.f_19804_.m_135370_(DATA_SEGMENT_COUNT), 1, 8);
    }

    public float proceduralSegmentLength() {
        return Mth.m_14036_(this.f_19804_.m_135370_(DATA_SEGMENT_LENGTH), 0.25F, 3.0F);
    }

    public void setProceduralPreset(ProceduralSpiderPreset preset, int segmentCount, float segmentLength) {
        this.f_19804_.m_135381_(DATA_PRESET, preset.ordinal());
        this.f_19804_.m_135381_(DATA_SEGMENT_COUNT, Mth.m_14045_(segmentCount, 1, 8));
        this.f_19804_.m_135381_(DATA_SEGMENT_LENGTH, Mth.m_14036_(segmentLength, 0.25F, 3.0F));
        // A preset or segment change resets the procedural runtime so legs are rebuilt for the new
        // body shape.
        this.locomotion.resetProceduralRuntime();
    }

    /**
     * Both angles are clamped to minus pi through pi before being synced.
     */
    public void setProceduralBodyAngles(float pitchRadians, float rollRadians) {
        this.f_19804_.m_135381_(DATA_BODY_PITCH, Mth.m_14036_(pitchRadians, -(float)Math.PI, (float)Math.PI));
        this.f_19804_.m_135381_(DATA_BODY_ROLL, Mth.m_14036_(rollRadians, -(float)Math.PI, (float)Math.PI));
    }

    /**
     * Works on a copy so the caller's quaternion is never changed, and normalizes it, e.g. (0, 0,
     * 0, 2) is stored as (0, 0, 0, 1); null, non-finite or near-zero input becomes the identity,
     * and the valid flag is set in every case.
     */
    public void setProceduralOrientation(org.joml.Quaternionf rawOrientation) {
        org.joml.Quaternionf orientation = rawOrientation == null
                ? new org.joml.Quaternionf()
                : new org.joml.Quaternionf(rawOrientation);
        if (!Float.isFinite(orientation.x) || !Float.isFinite(orientation.y)
                || !Float.isFinite(orientation.z) || !Float.isFinite(orientation.w)
                || orientation.lengthSquared() < 1.0e-8F) {
            orientation.identity();
        } else {
            orientation.normalize();
        }
        this.f_19804_.m_135381_(DATA_BODY_QUAT_X, orientation.x);
        this.f_19804_.m_135381_(DATA_BODY_QUAT_Y, orientation.y);
        this.f_19804_.m_135381_(DATA_BODY_QUAT_Z, orientation.z);
        this.f_19804_.m_135381_(DATA_BODY_QUAT_W, orientation.w);
        this.f_19804_.m_135381_(DATA_BODY_QUAT_VALID, true);
    }

    /**
     * A valid, non-degenerate synced quaternion is returned normalized; otherwise one is built in
     * YXZ order from the negated yaw converted to radians plus the synced pitch and roll.
     */
    public org.joml.Quaternionf proceduralOrientation() {
        if (this.f_19804_.m_135370_(DATA_BODY_QUAT_VALID)) {
            org.joml.Quaternionf synced = new org.joml.Quaternionf(
                    this.f_19804_.m_135370_(DATA_BODY_QUAT_X),
                    this.f_19804_.m_135370_(DATA_BODY_QUAT_Y),
                    this.f_19804_.m_135370_(DATA_BODY_QUAT_Z),
                    this.f_19804_.m_135370_(DATA_BODY_QUAT_W));
            if (synced.lengthSquared() >= 1.0e-8F) return synced.normalize();
        }
        return new org.joml.Quaternionf().rotationYXZ(
                (float)Math.toRadians(-this.m_146908_()),
                proceduralBodyPitchRadians(),
                proceduralBodyRollRadians());
    }

    public float proceduralBodyPitchRadians() { return this.f_19804_.m_135370_(DATA_BODY_PITCH); }

    public float proceduralBodyRollRadians() { return this.f_19804_.m_135370_(DATA_BODY_ROLL); }

    /**
     * Server only: writes every one of the eight slots on each call, so slots past the body's leg
     * count are reset to the zero vector, no flags and code 7 rather than keeping stale values.
     */
    public void publishProceduralFootSnapshot(ProceduralSpiderRuntime runtime) {
        if (this.m_9236_().f_46443_ || runtime == null || runtime.body == null) return;
        int states = 0;
        int normals = 0;
        int count = Math.min(FOOT_DATA.length, runtime.body.legs.size());
        for (int i = 0; i < FOOT_DATA.length; i++) {
            org.joml.Vector3f foot = new org.joml.Vector3f();
            int normalCode = 7;
            if (i < count) {
                ProceduralSpiderLeg leg = runtime.body.legs.get(i);
                // A leg with no end effector reports the runtime's body position as its foot.
                PVec world = leg.endEffector == null ? runtime.position : leg.endEffector;
                foot.set((float)world.x, (float)world.y, (float)world.z);
                if (leg.isGrounded()) states |= 1 << i;
                if (leg.isMoving) states |= 1 << (i + 8);
                PVec normal = leg.poseNormal();
                // A missing or zero normal keeps code 7, which clients decode as straight up.
                if (normal != null && !normal.isZero()) normalCode = nearestDirectionCode(normal);
            }
            this.f_19804_.m_135381_(FOOT_DATA[i], foot);
            normals |= (normalCode & 0x7) << (i * 3);
        }
        this.f_19804_.m_135381_(DATA_FOOT_STATES, states);
        this.f_19804_.m_135381_(DATA_FOOT_NORMALS, normals);
        // The sequence is bumped after all foot data is written, so a client seeing a non-zero
        // value has at least one complete snapshot.
        this.f_19804_.m_135381_(DATA_FOOT_SNAPSHOT_SEQUENCE, this.f_19804_.m_135370_(DATA_FOOT_SNAPSHOT_SEQUENCE) + 1);
    }

    /**
     * Client only: decodes as many slots as both the synced array and the body's legs allow, then
     * hands all four arrays to the runtime in one call; returns false when nothing was applied.
     */
    public boolean applyProceduralFootSnapshot(ProceduralSpiderRuntime runtime) {
        if (!this.m_9236_().f_46443_ || runtime == null || runtime.body == null) return false;
        if (this.f_19804_.m_135370_(DATA_FOOT_SNAPSHOT_SEQUENCE) <= 0) return false;
        int states = this.f_19804_.m_135370_(DATA_FOOT_STATES);
        int normals = this.f_19804_.m_135370_(DATA_FOOT_NORMALS);
        int count = Math.min(FOOT_DATA.length, runtime.body.legs.size());
        PVec[] feet = new PVec[count];
        PVec[] normalsOut = new PVec[count];
        boolean[] grounded = new boolean[count];
        boolean[] moving = new boolean[count];
        for (int i = 0; i < count; i++) {
            org.joml.Vector3f foot = this.f_19804_.m_135370_(FOOT_DATA[i]);
            feet[i] = new PVec(foot.x, foot.y, foot.z);
            // Shifts foot i's three bits down and masks them, e.g. foot 2 reads bits 6 to 8.
            normalsOut[i] = directionFromCode((normals >>> (i * 3)) & 0x7);
            grounded[i] = (states & (1 << i)) != 0;
            moving[i] = (states & (1 << (i + 8))) != 0;
        }
        runtime.applyRemoteFootSnapshot(feet, normalsOut, grounded, moving);
        return true;
    }

    public int proceduralFootSnapshotSequence() {
        return this.f_19804_.m_135370_(DATA_FOOT_SNAPSHOT_SEQUENCE);
    }

    /**
     * Codes 0 and 1 are down and up, 2 and 3 are minus and plus X, 4 and 5 are minus and plus Z;
     * ties go to Y, then X, so (0.6, 0.6, 0) gives code 1.
     */
    private static int nearestDirectionCode(PVec normal) {
        PVec n = normal.copy().normalize();
        double ax = Math.abs(n.x), ay = Math.abs(n.y), az = Math.abs(n.z);
        if (ay >= ax && ay >= az) return n.y >= 0.0 ? 1 : 0;
        if (ax >= az) return n.x >= 0.0 ? 3 : 2;
        return n.z >= 0.0 ? 5 : 4;
    }

    private static PVec directionFromCode(int code) {
        return switch (code) {
            case 0 -> new PVec(0.0, -1.0, 0.0);
            case 1 -> new PVec(0.0, 1.0, 0.0);
            case 2 -> new PVec(-1.0, 0.0, 0.0);
            case 3 -> new PVec(1.0, 0.0, 0.0);
            case 4 -> new PVec(0.0, 0.0, -1.0);
            case 5 -> new PVec(0.0, 0.0, 1.0);
            // Code 7, the default for unused or normal-less feet, decodes as up along with any
            // other unknown value.
            default -> new PVec(0.0, 1.0, 0.0);
        };
    }

    public void setDebug(boolean enabled) {
        setDebugMode(enabled ? SpiderDebugMode.ALL : SpiderDebugMode.OFF);
    }

    public boolean debugEnabled() {
        return debugMode().enabled();
    }

    public void setDebugMode(SpiderDebugMode mode) {
        this.f_19804_.m_135381_(DATA_DEBUG_MODE, mode.ordinal());
    }

    public SpiderDebugMode debugMode() {
        int idx = Mth.m_14045_(this.f_19804_.m_135370_(DATA_DEBUG_MODE), 0, SpiderDebugMode.values().length - 1);
        return SpiderDebugMode.values()[idx];
    }

    public void setFrozen(boolean frozen) {
        this.locomotion.setFrozen(frozen);
    }

    public boolean frozen() {
        return locomotion.frozen();
    }

    /**
     * Also clears any forced state so the brain takes over, and targets the nearest player within
     * 80 blocks including creative ones, if any.
     */
    public void forceAggro() {
        this.forceAggro = true;
        this.forcedState = null;
        LivingEntity target = nearestPlayerTarget(true);
        if (target != null) this.m_6710_(target);
    }

    /**
     * Aggro is forced even when the given target is null, dead or fails the m_5833_ check; such a
     * target is simply not adopted.
     */
    public void forceAggroAt(LivingEntity target) {
        this.forceAggro = true;
        this.forcedState = null;
        if (target != null && target.m_6084_() && !target.m_5833_()) this.m_6710_(target);
    }

    /**
     * The gait set here lasts only until the next brain call; while source control is active,
     * serverBrain re-derives the gait from the controller's gallop flag each call.
     */
    public void setForceGallop(boolean forceGallop) {
        this.locomotion.setForceGallop(forceGallop);
        setGait(forceGallop ? StalkerGait.BURST : StalkerGait.STALK);
    }

    public void setProceduralPivotModes(ProceduralPivotMode scanPivotMode, ProceduralPivotMode legChainPivotMode) {
        this.locomotion.setPivotModes(scanPivotMode, legChainPivotMode);
    }

    public void splayProceduralLegs() {
        this.locomotion.splay(this);
    }

    /**
     * Velocity is zeroed after the procedural move so none carries over into the new position.
     */
    public void teleportProcedural(Vec3 newPosition) {
        this.locomotion.teleportProcedural(this, newPosition);
        this.m_20256_(Vec3.f_82478_);
    }

    /**
     * Clears the forced state and the target so serverBrain, which returns early while source
     * control is active, cannot override the externally driven movement.
     */
    public void setSourceTarget(Vec3 target, double distance) {
        this.forcedState = null;
        this.m_6710_(null);
        setState(StalkerState.STALK);
        this.locomotion.setSourceTarget(target, distance);
    }

    public void setSourceDirection(Vec3 targetDirection, Vec3 walkDirection) {
        this.forcedState = null;
        this.m_6710_(null);
        setState(StalkerState.STALK);
        this.locomotion.setSourceDirection(this, targetDirection, walkDirection);
    }

    public void clearSourceControl() {
        this.locomotion.clearSourceControl();
    }

    public boolean sourceControlActive() { return locomotion.sourceControlActive(); }

    public double currentProceduralBodyHeight() { return locomotion.currentBodyHeight(this); }

    public String proceduralDiagnostics() {
        return locomotion.proceduralDiagnostics(this);
    }

    public int biteCooldownForDebug() {
        return biteCooldown;
    }

    /**
     * Reports the same pack, role, spacing and chase offset values that chasePointFor and
     * chaseSurfaceNormalFor use, formatted to two decimals; with no valid target the encounter
     * count repeats the local count.
     */
    public String hordeDiagnosticsForDebug() {
        LivingEntity target = this.m_5448_();
        // The local count includes this spider, so a lone spider reports 1.
        int local = nearbyPackCount(PACK_ASSAULT_RANGE, 8.0D);
        if (target == null || !target.m_6084_() || target.m_5833_()) {
            return "horde=pack:" + local + ", encounter:" + local + ", assault:false, target:none";
        }
        int encounter = targetAreaPackCount(target, ENCOUNTER_PACK_RANGE, PACK_ASSAULT_RANGE);
        int pack = Math.max(local, encounter);
        double distance = this.m_20270_(target);
        Vec3 role = hordeSurfaceRoleOffset(target.m_20182_(), pack, distance);
        Vec3 spacing = spiderSpacingOffset(pack);
        boolean assault = shouldCommitAssault(target);
        Vec3 chase = chasePointFor(target);
        Vec3 offset = chase.m_82546_(target.m_20182_());
        return "horde=pack:" + local
                + ", encounter:" + encounter
                + ", assault:" + assault
                + ", role:" + hordeSurfaceRoleName(pack)
                + ", roleHit:" + (role.m_82556_() > 0.00001D)
                + ", spacing:" + fmtDebug(spacing.m_82553_())
                + ", dist:" + fmtDebug(distance)
                + ", offset=(" + fmtDebug(offset.f_82479_) + "," + fmtDebug(offset.f_82480_) + "," + fmtDebug(offset.f_82481_) + ")"
                + ", offsetLen:" + fmtDebug(offset.m_82553_());
    }

    /**
     * Matches the pack size chasePointFor uses, so steering and formation agree on the tier.
     */
    public int hordePackCountForSteering() {
        LivingEntity target = this.m_5448_();
        int local = nearbyPackCount(PACK_ASSAULT_RANGE, 8.0D);
        if (target == null || !target.m_6084_() || target.m_5833_()) return local;
        return Math.max(local, targetAreaPackCount(target, ENCOUNTER_PACK_RANGE, PACK_ASSAULT_RANGE));
    }

    private void setState(StalkerState next) {
        // stateTicks restarts only on a real change, not when the same state is set again.
        if (next != state()) stateTicks = 0;
        this.f_19804_.m_135381_(DATA_STATE, next.ordinal());
        // Aggressive flag follows the active hunting states.
        this.m_21561_(next == StalkerState.STALK || next == StalkerState.THREATENED
                || next == StalkerState.BITE || next == StalkerState.REPOSITION);
    }

    private void setGait(StalkerGait gait) {
        this.f_19804_.m_135381_(DATA_GAIT, gait.ordinal());
    }

    /**
     * Order matters. Source control beats everything, then a target is re-acquired, then a forced
     * state suppresses movement, and only then does the hunting brain run.
     */
    private void serverBrain() {
        stateTicks++;
        if (locomotion.sourceControlActive()) {
            setState(StalkerState.STALK);
            setGait(locomotion.forceGallop() ? StalkerGait.BURST : StalkerGait.STALK);
            return;
        }

        LivingEntity target = m_5448_();
        // Re-acquires when the target is missing, dead, fails the m_5833_ check, or is farther
        // than 80 blocks, compared as squared distance against 6400.
        if (target == null || !target.m_6084_() || target.m_5833_() || m_20280_(target) > AGGRO_RANGE_SQR) {
            target = nearestPlayerTarget(forceAggro);
            // The second call includes creative players, so a spider without forceAggro falls back
            // to them when no other player is in range.
            if (target == null) target = nearestPlayerTarget(true);
            this.m_6710_(target);
        }

        if (forcedState != null) {
            setState(forcedState);
            // A pinned spider still turns toward its target, with both turn limits at 65.
            if (target != null) this.m_21563_().m_24960_(target, 65.0F, 65.0F);
            // The gait follows the pinned state: BITE bursts, THREATENED uses the threat gait, and
            // every other state crawls.
            setGait(forcedState == StalkerState.BITE ? StalkerGait.BURST
                    : forcedState == StalkerState.THREATENED ? StalkerGait.THREAT
                    : StalkerGait.CRAWL);
            // Movement is cleared each call so a pinned spider stays put however locomotion was
            // steered before.
            locomotion.clearDesiredMovement();
            return;
        }

        huntingBrain(target);
    }

    /**
     * Decides each call between frozen hold, dormant, bite recovery, unseen stalking, biting,
     * holding in reach, and chasing; every branch sets state and gait itself, and every branch
     * except the chase and the stalk clears desired movement.
     */
    private void huntingBrain(LivingEntity target) {
        // A frozen spider keeps its state but has its gait reset to STALK and no desired movement.
        if (frozen()) {
            setSurfaceTraversal(true);
            locomotion.clearDesiredMovement();
            setGait(StalkerGait.STALK);
            return;
        }
        // Force-aggro picks up creative players straight away; otherwise survival players come
        // first and creative players are the fallback.
        if (target == null && forceAggro) target = nearestPlayerTarget(true);
        if (target == null) target = nearestPlayerTarget(false);
        if (target == null) target = nearestPlayerTarget(true);
        if (target == null) {
            setState(StalkerState.DORMANT);
            setGait(StalkerGait.STALK);
            setSurfaceTraversal(true);
            locomotion.clearDesiredMovement();
            return;
        }

        m_6710_(target);
        setSurfaceTraversal(true);
        faceTarget(target);
        // Being armed on any call refills the aggro countdown to 160, so an attack continues for
        // up to 160 calls after the commit condition stops holding.
        boolean armed = shouldCommitAssault(target);
        if (armed) {
            aggroTicks = AGGRO_PERSIST_TICKS;
        } else if (aggroTicks > 0) {
            aggroTicks--;
        }
        boolean aggroed = armed || aggroTicks > 0;
        // Pack alerts share the target at most once per 20 calls while armed.
        if (armed && packAlertCooldown <= 0) {
            alertNearbyPack(target);
            packAlertCooldown = 20;
        }
        // Recovery runs before any distance or bite logic, so for 8 calls after a bite the spider
        // repositions in place whatever the target does.
        if (biteRecoverTicks > 0) {
            biteRecoverTicks--;
            setState(StalkerState.REPOSITION);
            setGait(StalkerGait.STALK);
            setSurfaceTraversal(true);
            locomotion.clearDesiredMovement();
            return;
        }

        // Distance here is between entity positions; bite reach uses box overlap instead.
        double distance = m_20270_(target);
        if (!aggroed) {
            // Not committed yet: stay dormant without line of sight, otherwise shadow the target
            // from a side lane behind it.
            if (!m_142582_(target)) {
                setState(StalkerState.DORMANT);
                setGait(StalkerGait.STALK);
                setSurfaceTraversal(true);
                locomotion.clearDesiredMovement();
                return;
            }
            setState(StalkerState.STALK);
            setGait(StalkerGait.STALK);
            Vec3 stalkPoint = soloStalkPointFor(target);
            // Beyond 15.5 blocks the stalk speed is 0.828; closer it is 0.57 * 0.80 = 0.456.
            double stalkSpeed = distance > 15.5D ? 0.828D : 0.57D * 0.80D;
            locomotion.setDesiredTarget(stalkPoint, stalkSpeed);
            return;
        }

        boolean biteReach = withinBiteReach(target);
        // After a bite the cooldown of 42 outlasts the 8 recovery calls, so the next 34 calls in
        // reach fall into the threatened hold below.
        if (biteReach && biteCooldown <= 0) {
            // Bite: heavy damage and brief slowness, followed by a short recovery.
            target.m_6469_(this.m_269291_().m_269333_(this), 18.0F);
            // The effect lasts 45 ticks at amplifier 0.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 45, 0));
            this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_12434_, SoundSource.HOSTILE, 0.5F, 0.62F);
            biteCooldown = 42;
            biteRecoverTicks = 8;
            setState(StalkerState.BITE);
            setGait(StalkerGait.THREAT);
            setSurfaceTraversal(true);
            locomotion.clearDesiredMovement();
        } else if (biteReach) {
            // In reach but still on cooldown: hold position in the threat pose.
            setState(StalkerState.THREATENED);
            setGait(StalkerGait.THREAT);
            setSurfaceTraversal(true);
            locomotion.clearDesiredMovement();
        } else {
            setState(StalkerState.STALK);
            // While on a wall, and for a few ticks after leaving one, keep chasing the target
            // directly instead of retargeting to a climb anchor.
            boolean wallMode = !locomotion.proceduralSurfaceNormalIsFloor(this);
            // Being on a wall refreshes the latch to 6, and off a wall it counts down, so for six
            // calls after leaving a wall alreadyVertical stays true.
            if (wallMode) climbCrestLatch = 6;
            else if (climbCrestLatch > 0) climbCrestLatch--;

            // Only retarget to a climbable patch when the target is high enough that climbing is
            // the way to follow.
            boolean alreadyVertical = wallMode || climbCrestLatch > 0;
            // A climb anchor is used only when the target is more than 1.1 blocks above with a
            // climbable surface toward it and the spider is not already vertical; otherwise the
            // pack-aware chase point is used.
            Vec3 chasePoint = (needsClimbToReach(target) && !alreadyVertical)
                    ? climbAnchorPointFor(target)
                    : chasePointFor(target);
            Vec3 desiredSurfaceNormal = chaseSurfaceNormalFor(target);
            // Speed tiers by distance: beyond 14 blocks BURST at 1.45, beyond 8 CRAWL at 1.15,
            // otherwise STALK at 0.95.
            if (distance > 14.0D) {
                setGait(StalkerGait.BURST);
                locomotion.setDesiredTarget(chasePoint, 1.45D, desiredSurfaceNormal);
            } else if (distance > 8.0D) {
                setGait(StalkerGait.CRAWL);
                locomotion.setDesiredTarget(chasePoint, 1.15D, desiredSurfaceNormal);
            } else {
                setGait(StalkerGait.STALK);
                locomotion.setDesiredTarget(chasePoint, 0.95D, desiredSurfaceNormal);
            }
            // Passes the signed height difference to locomotion, positive when the target is above
            // the body centre.
            locomotion.setClimbVertical(target.m_20186_() - this.m_20186_());
        }
    }

    /**
     * With the body box at radius 1.2 and half height 0.55 at scale 1, the margin extends reach to
     * 2.0 horizontally and 1.35 vertically from the body centre, before adding the target's box.
     */
    private boolean withinBiteReach(LivingEntity target) {
        if (target == null || !target.m_6084_()) return false;
        // Inflate the body box slightly so the bite reaches just past its edge.
        return this.m_20191_().m_82400_(BITE_REACH_MARGIN).m_82381_(target.m_20191_());
    }

    /**
     * Commits in order for forced aggro or the cavestalker_test_rig string in m_19880_, any
     * non-player target, a target within 5.75 blocks, a pack of more than two, and finally a
     * player who has spotted the spider.
     */
    private boolean shouldCommitAssault(LivingEntity target) {
        if (target == null || !target.m_6084_() || target.m_5833_()) return false;
        if (forceAggro || this.m_19880_().contains("cavestalker_test_rig")) return true;
        if (!(target instanceof Player player)) return true;
        if (this.m_20270_(target) <= SOLO_REVEAL_RANGE) return true;
        if (hasNearbyPackMate(target)) return true;
        return playerHasSpottedThis(player);
    }

    /**
     * Measures from the player's eye to the spider's eye; very close always counts as spotted and
     * beyond 80 never does.
     */
    private boolean playerHasSpottedThis(Player player) {
        if (player == null || player.m_5833_()) return false;
        Vec3 eye = player.m_146892_();
        Vec3 toSpider = this.m_146892_().m_82546_(eye);
        double dist = toSpider.m_82553_();
        if (dist < SOLO_REVEAL_RANGE) return true;
        if (dist > AGGRO_RANGE) return false;
        // A zero vector cannot be normalized, so coincident eyes count as spotted before the look
        // test runs.
        if (toSpider.m_82556_() < 0.000001D) return true;

        Vec3 look = player.m_20154_();
        if (look.m_82556_() < 0.000001D) return false;
        // The cone narrows with distance: dot products of at least 0.62, 0.78 and 0.90 allow about
        // 52, 39 and 26 degrees off the look direction, e.g. at 20 blocks a dot of 0.80 passes the
        // cone and then still needs the player's line-of-sight check.
        double cone = dist < 18.0D ? 0.62D : dist < 36.0D ? 0.78D : 0.90D;
        return look.m_82541_().m_82526_(toSpider.m_82541_()) >= cone && player.m_142582_(this);
    }

    /**
     * Trails the target 10.5 blocks behind its horizontal look and 3.15 blocks to one side, the
     * side fixed by the parity of this entity's id so spiders split between both flanks.
     */
    private Vec3 soloStalkPointFor(LivingEntity target) {
        Vec3 targetPos = target.m_20182_();
        Vec3 forward = target.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
        // With a vertical look, the direction from spider to target is used, and +Z when both are
        // degenerate.
        if (forward.m_82556_() < 0.00001D) forward = targetPos.m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (forward.m_82556_() < 0.00001D) forward = new Vec3(0.0D, 0.0D, 1.0D);
        forward = forward.m_82541_();
        // Side is forward turned a quarter turn; e.g. a target at the origin looking +Z gives side
        // (-1, 0, 0), so an even-id spider aims at (-3.15, y, -10.5).
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        double sideSign = Math.floorMod(this.m_19879_(), 2) == 0 ? 1.0D : -1.0D;
        Vec3 lane = targetPos.m_82546_(forward.m_82490_(SOLO_STALK_DISTANCE))
                .m_82549_(side.m_82490_(sideSign * 3.15D));
        double fromSpider = this.m_20270_(target);
        // Farther than 18.5 blocks, the lane is ignored and the spider aims 5 blocks straight
        // toward the target to close the gap.
        if (fromSpider > SOLO_STALK_DISTANCE + 8.0D) {
            Vec3 direct = targetPos.m_82546_(this.m_20182_());
            if (direct.m_82556_() > 0.00001D) {
                return this.m_20182_().m_82549_(direct.m_82541_().m_82490_(5.0D));
            }
        }
        return lane;
    }

    private void setSurfaceTraversal(boolean enabled) {
        enabled = true;
        boolean current = this.surfaceTraversal
                && this.f_19804_.m_135370_(DATA_SURFACE_TRAVERSAL);
        if (current == enabled) return;
        this.surfaceTraversal = true;
        this.f_19804_.m_135381_(DATA_SURFACE_TRAVERSAL, true);
        this.surfaceTraversalTicks++;
        this.locomotion.setPivotModes(
                ProceduralPivotMode.SURFACE_ORIENTATION,
                ProceduralPivotMode.SURFACE_ORIENTATION);
    }

    /**
     * Clients keep the pivot modes on surface orientation every tick without consulting the synced
     * flag.
     */
    private void applySyncedSurfaceTraversal() {
        this.surfaceTraversal = true;
        this.locomotion.setPivotModes(
                ProceduralPivotMode.SURFACE_ORIENTATION,
                ProceduralPivotMode.SURFACE_ORIENTATION);
    }

    private boolean shouldSurfaceTraverse(LivingEntity target) {
        if (target == null || !target.m_6084_() || target.m_5833_()) return false;
        Vec3 targetPos = target.m_20182_();
        double upOffset = targetPos.f_82480_ - this.m_20186_();

        if (this.surfaceTraversal) {
            this.surfaceTraversalTicks++;
            boolean elevatedClimbCue = upOffset > 1.15D && hasClimbableSurfaceToward(targetPos);
            boolean immediateClimbFace = hasImmediateClimbFaceToward(targetPos, 2.15D);
            Vec3 attachedNormal = this.locomotion.proceduralSurfaceNormal(this);
            boolean attachedToCeiling = attachedNormal.f_82480_ < -0.55D;

            if (surfaceTraversalLostSupport(upOffset, immediateClimbFace || elevatedClimbCue, attachedToCeiling)) {
                return false;
            }
            if (surfaceTraversalShouldLeaveWall(targetPos, upOffset)) {
                return false;
            }
            double distanceSq = this.m_20280_(target);
            boolean closeToAttackHeight = distanceSq <= 8.41D && Math.abs(upOffset) < 1.15D;
            if (closeToAttackHeight && !attachedToCeiling) return false;
            if (attachedToCeiling) return true;
            if (immediateClimbFace || elevatedClimbCue) return true;
            if (this.locomotion.proceduralSurfaceNormalIsFloor(this) || this.surfaceTraversalTicks >= 80) {
                return this.surfaceTraversalTicks < 36 && hasClimbableSurfaceToward(targetPos);
            }
            return true;
        }

        if (this.surfaceTraversalCooldown > 0) return false;
        if (upOffset < 0.85D) return false;
        // Entering traversal needs a climb face directly ahead.
        if (!hasImmediateClimbFaceToward(targetPos, 1.45D)) return false;
        return hasClimbableSurfaceToward(targetPos);
    }

    private boolean surfaceTraversalLostSupport(double upOffset, boolean climbCuePresent,
                                                boolean ceilingCuePresent) {
        int grounded = this.locomotion.proceduralGroundedFeet(this);
        int stranded = this.locomotion.proceduralStrandedFeet(this);
        if (ceilingCuePresent) {
            this.surfaceFloorTicks = 0;
            this.surfaceFailureTicks = Math.max(0, this.surfaceFailureTicks - 2);
            return false;
        }
        if (this.surfaceTraversalTicks > 4
                && "surface-sticky".equals(this.locomotion.proceduralSurfaceSource(this))
                && (grounded < 2 || stranded >= Math.max(6, this.locomotion.proceduralLegCount(this) - 1))) {
            // Sticky surface with too few planted feet: give up unless still climbing toward a
            // higher target.
            return !(upOffset > 1.15D && climbCuePresent);
        }
        if (this.surfaceTraversalTicks <= 10) return false;

        if (this.locomotion.proceduralSurfaceNormalIsFloor(this)) this.surfaceFloorTicks++;
        else this.surfaceFloorTicks = 0;

        boolean severeSupportLoss = this.surfaceTraversalTicks > 16
                && (grounded < 3 || stranded > Math.max(4, this.locomotion.proceduralLegCount(this) / 2));
        if (severeSupportLoss) this.surfaceFailureTicks++;
        else if (this.surfaceFailureTicks > 0) this.surfaceFailureTicks--;

        if (upOffset > 1.15D && climbCuePresent) {
            // Climbing toward a higher target tolerates a longer loss of support.
            return this.surfaceFailureTicks >= 18;
        }
        return this.surfaceFloorTicks >= 4 || this.surfaceFailureTicks >= 6;
    }

    private boolean surfaceTraversalShouldLeaveWall(Vec3 targetPos, double upOffset) {
        if (this.locomotion.proceduralMoveBlocked(this)) this.surfaceBlockedTicks++;
        else if (this.surfaceBlockedTicks > 0) this.surfaceBlockedTicks--;

        Vec3 normal = this.locomotion.proceduralSurfaceNormal(this);
        if (normal.f_82480_ < -0.55D) {
            this.surfaceBlockedTicks = Math.max(0, this.surfaceBlockedTicks - 2);
            return false;
        }
        if (normal.m_82556_() < 0.0001D || Math.abs(normal.f_82480_) > 0.65D) {
            return this.surfaceBlockedTicks >= 10 && upOffset < 1.80D;
        }

        Vec3 toTarget = targetPos.m_82546_(this.m_20182_());
        if (toTarget.m_82556_() < 0.0001D) return false;
        double horizontalDistance = toTarget.m_82542_(1.0D, 0.0D, 1.0D).m_82553_();
        boolean targetIsBehindWallFace = toTarget.m_82541_().m_82526_(normal.m_82541_()) < -0.42D;
        if (!targetIsBehindWallFace) return false;

        boolean climbFaceAhead = hasImmediateClimbFaceToward(targetPos, 1.65D);
        if (climbFaceAhead && upOffset > 0.45D) return false;
        if (upOffset > 0.95D && hasClimbableSurfaceToward(targetPos)) return false;
        if (climbFaceAhead && this.surfaceBlockedTicks < 14) return false;
        if (hasCeilingSurfaceAhead(targetPos)) return false;
        boolean passedTarget = upOffset < 0.85D && horizontalDistance > 1.20D;
        return passedTarget || this.surfaceBlockedTicks >= 14;
    }

    /**
     * Looks for a roughly flat underside above the path toward the target; at least 3 forward
     * stations must hit and at least 6 lane hits must land on one underside plane, so a single
     * stray block does not count as a ceiling.
     */
    private boolean hasCeilingSurfaceAhead(Vec3 targetPos) {
        Vec3 toTarget = targetPos.m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (toTarget.m_82556_() < 0.0001D) return false;
        Vec3 forward = toTarget.m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        double targetRise = targetPos.f_82480_ - this.m_20186_();
        // While already on a wall, or approaching an overhang, probe further ahead and higher.
        // Blocks with an empty collision shape (grass, plants, etc.) never count.
        boolean overhangApproach = targetRise > 3.25D && targetRise < 8.5D;
        // A wall attachment, meaning a normal whose y is within 0.55, or a target 3.25 to 8.5
        // blocks higher, switches to the longer, seven-station probe.
        boolean alreadyScaling = Math.abs(this.locomotion.proceduralSurfaceNormal(this).f_82480_) <= 0.55D
                || overhangApproach;
        double[] forwardStations = alreadyScaling
                ? new double[]{0.45D, 0.95D, 1.45D, 2.10D, 2.85D, 3.60D, 4.35D}
                : new double[]{0.55D, 0.95D, 1.35D, 1.75D, 2.15D};
        double[] lanes = new double[]{0.0D, -0.36D, 0.36D, -0.72D, 0.72D};
        int matchingStations = 0;
        int totalHits = 0;
        double firstUndersideY = Double.NaN;
        // On an overhang approach the probe reaches 1.25 above the target's rise within 4.85 to
        // 7.25, e.g. rise 4 probes up to 5.25 and rise 7 is capped at 7.25.
        double maxProbe = overhangApproach
                ? Math.min(7.25D, Math.max(4.85D, targetRise + 1.25D))
                : alreadyScaling ? 4.85D : 2.35D;

        for (double fwd : forwardStations) {
            boolean stationHit = false;
            for (double lane : lanes) {
                Vec3 column = this.m_20182_().m_82549_(forward.m_82490_(fwd)).m_82549_(side.m_82490_(lane));
                // Steps upward 0.38 at a time and stops at the first solid cell that counts, so
                // each lane contributes at most one hit per station.
                for (double y = 0.45D; y <= maxProbe; y += 0.38D) {
                    BlockPos cell = BlockPos.m_274561_(column.f_82479_, this.m_20186_() + y, column.f_82481_);
                    BlockState state = this.m_9236_().m_8055_(cell);
                    if (state.m_60812_(this.m_9236_(), cell).m_83281_()) continue;

                    double undersideY = cell.m_123342_();
                    // Solid cells more than 0.35 below the target's height are skipped, so only
                    // cover at or above the target counts as its ceiling.
                    if (targetPos.f_82480_ > undersideY + 0.35D) continue;
                    // The first counted cell fixes the plane; later cells more than 0.45 away from
                    // it are skipped, and the scan keeps climbing that column.
                    if (Double.isNaN(firstUndersideY)) {
                        firstUndersideY = undersideY;
                    } else if (Math.abs(undersideY - firstUndersideY) > 0.45D) {
                        // Only hits on roughly the same underside plane count together.
                        continue;
                    }
                    stationHit = true;
                    totalHits++;
                    break;
                }
            }
            if (stationHit) matchingStations++;
        }
        return matchingStations >= 3 && totalHits >= 6;
    }

    /**
     * Returns true on the first of three tests: solid ahead at 0.35 or 1.05 above the body, any
     * solid block around the target's feet, or a climb wall found by nearestClimbWall.
     */
    private boolean hasClimbableSurfaceToward(Vec3 targetPos) {
        Vec3 toTarget = targetPos.m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        // Falls back to the current yaw and then +X when the target is straight above or below.
        if (toTarget.m_82556_() < 0.0001D) {
            toTarget = Vec3.m_82498_(0.0F, this.m_146908_()).m_82542_(1.0D, 0.0D, 1.0D);
        }
        if (toTarget.m_82556_() < 0.0001D) toTarget = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 forward = toTarget.m_82541_();
        // The ahead probe reaches half a block past the target's horizontal distance, clamped to 1
        // to 3 blocks, checked every 0.45 from 0.55.
        double maxProbe = Math.min(3.0D, Math.max(1.0D, toTarget.m_82553_() + 0.5D));
        for (double d = 0.55D; d <= maxProbe; d += 0.45D) {
            Vec3 check = this.m_20182_().m_82549_(forward.m_82490_(d));
            if (solidCollisionAt(check.m_82520_(0.0D, 0.35D, 0.0D))
                    || solidCollisionAt(check.m_82520_(0.0D, 1.05D, 0.0D))) {
                return true;
            }
        }
        // Solid blocks around the target's feet, or any nearby wall not behind the spider, also count.
        BlockPos targetFeetCell = BlockPos.m_274561_(targetPos.f_82479_, targetPos.f_82480_ - 0.10D, targetPos.f_82481_);
        // Covers a 3 by 4 by 3 block region from two below to one above the target's feet cell.
        for (BlockPos p : BlockPos.m_121940_(targetFeetCell.m_7918_(-1, -2, -1), targetFeetCell.m_7918_(1, 1, 1))) {
            BlockState s = this.m_9236_().m_8055_(p);
            if (!s.m_60812_(this.m_9236_(), p).m_83281_()) return true;
        }
        return nearestClimbWall(forward) != null;
    }

    /**
     * Returns the nearest solid hit, at body height, among eight directions out to 2.5 blocks, or
     * null when nothing is within reach. Directions leading away from forward (the target) are
     * skipped: a wall behind the spider takes it away from its target.
     */
    private Vec3 nearestClimbWall(Vec3 forward) {
        // Sample eight horizontal directions, starting just outside the body.
        double[][] dirs = {{1,0},{-1,0},{0,1},{0,-1},{0.7,0.7},{-0.7,0.7},{0.7,-0.7},{-0.7,-0.7}};
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        for (double[] dv : dirs) {
            Vec3 dir = new Vec3(dv[0], 0, dv[1]).m_82541_();
            // Directions with a negative dot product are skipped, while perpendicular ones have a
            // dot of exactly 0 and are kept, so side walls still count.
            if (dir.m_82526_(forward) < 0.0D) continue;
            // Samples at 0.55, 1.00, 1.45, 1.90 and 2.35; the next step, 2.80, exceeds the 2.5
            // limit.
            for (double dist = 0.55D; dist <= 2.5D; dist += 0.45D) {
                Vec3 check = this.m_20182_().m_82549_(dir.m_82490_(dist));
                if (solidCollisionAt(check.m_82520_(0, 0.35, 0))
                        || solidCollisionAt(check.m_82520_(0, 1.05, 0))) {
                    if (dist < bestDist) {
                        bestDist = dist;
                        // The hit point is kept at the spider's own height, so the result serves
                        // as a horizontal anchor.
                        best = new Vec3(check.f_82479_, this.m_20186_(), check.f_82481_);
                    }
                    break;
                }
            }
        }
        return best;
    }

    /**
     * Samples 4 forward stations by 3 lanes by 4 heights, 48 collision checks in all, and returns
     * on the first solid one.
     */
    private boolean hasImmediateClimbFaceToward(Vec3 targetPos, double probeDistance) {
        Vec3 toTarget = targetPos.m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (toTarget.m_82556_() < 0.0001D) {
            toTarget = Vec3.m_82498_(0.0F, this.m_146908_()).m_82542_(1.0D, 0.0D, 1.0D);
        }
        if (toTarget.m_82556_() < 0.0001D) toTarget = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 forward = toTarget.m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // The caller's distance only moves the last station and is clamped to 0.65 to 1.65, e.g.
        // 2.15 becomes 1.65.
        double probe = Mth.m_14008_(probeDistance, 0.65D, 1.65D);
        double[] forwardStations = new double[]{0.48D, 0.74D, 1.0D, probe};
        double[] lanes = new double[]{0.0D, -0.34D, 0.34D};
        double[] verticalOffsets = new double[]{-0.12D, 0.34D, 0.82D, 1.24D};
        for (double fwd : forwardStations) {
            for (double lane : lanes) {
                Vec3 column = this.m_20182_().m_82549_(forward.m_82490_(fwd)).m_82549_(side.m_82490_(lane));
                for (double y : verticalOffsets) {
                    if (solidCollisionAt(column.m_82520_(0.0D, y, 0.0D))) return true;
                }
            }
        }
        return false;
    }

    private boolean needsClimbToReach(LivingEntity target) {
        if (target == null) return false;
        double up = target.m_20186_() - this.m_20186_();
        // Rises of 1.1 blocks or less, measured between entity positions, never need a climb.
        if (up <= 1.1D) return false;
        return hasClimbableSurfaceToward(target.m_20182_());
    }

    /**
     * Aims at the first solid point straight toward the target, probed every 0.45 up to half a
     * block past the horizontal distance within 1 to 4 blocks, then at the nearest climb wall,
     * then at the target's column at the spider's own height.
     */
    private Vec3 climbAnchorPointFor(LivingEntity target) {
        Vec3 toTarget = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (toTarget.m_82556_() < 0.0001D) {
            toTarget = Vec3.m_82498_(0.0F, this.m_146908_()).m_82542_(1.0D, 0.0D, 1.0D);
        }
        if (toTarget.m_82556_() < 0.0001D) toTarget = new Vec3(1.0D, 0.0D, 0.0D);
        Vec3 forward = toTarget.m_82541_();
        double maxProbe = Math.min(4.0D, Math.max(1.0D, toTarget.m_82553_() + 0.5D));
        for (double d = 0.45D; d <= maxProbe; d += 0.45D) {
            Vec3 check = this.m_20182_().m_82549_(forward.m_82490_(d));
            if (solidCollisionAt(check.m_82520_(0.0D, 0.35D, 0.0D))
                    || solidCollisionAt(check.m_82520_(0.0D, 1.05D, 0.0D))) {
                return new Vec3(check.f_82479_, this.m_20186_(), check.f_82481_);
            }
        }
        // Nothing solid straight ahead: fall back to the nearest wall, then to the target column.
        Vec3 wall = nearestClimbWall(forward);
        if (wall != null) return wall;
        return new Vec3(target.m_20185_(), this.m_20186_(), target.m_20189_());
    }

    /**
     * Sums four offsets around the target, formation lane, horde lane, surface role and spacing,
     * then caps the total length by pack size, tighter still when close to the target.
     */
    private Vec3 chasePointFor(LivingEntity target) {
        Vec3 targetPos = target.m_20182_();
        int encounterPack = targetAreaPackCount(target, ENCOUNTER_PACK_RANGE, PACK_ASSAULT_RANGE);
        // The larger of the local count and the count around the target sets the tier, so a spider
        // arriving late still joins a big encounter's formation.
        int pack = Math.max(nearbyPackCount(PACK_ASSAULT_RANGE, 8.0D), encounterPack);
        double distance = this.m_20270_(target);
        Vec3 offset = formationOffset(targetPos, pack)
                .m_82549_(hordeLaneOffset(targetPos, pack, distance))
                .m_82549_(hordeSurfaceRoleOffset(targetPos, pack, distance))
                .m_82549_(spiderSpacingOffset(pack));
        // Caps grow with pack size: 2.35 up to 4 spiders, 3.85 from 5, 5.40 from 12 and 7.25 from
        // 24.
        double maxOffset = pack >= 24 ? 7.25D : pack >= 12 ? 5.40D : pack >= 5 ? 3.85D : 2.35D;
        if (distance < 5.25D) {
            // Close in, the allowed offset shrinks so the pack tightens around the target.
            double attackEnvelope = pack >= 24 ? 3.60D : pack >= 12 ? 3.05D : pack >= 5 ? 2.55D : 2.25D;
            maxOffset = Math.min(maxOffset, attackEnvelope);
        }

        // Only the length is capped and the direction kept, e.g. pack 6 at distance 4 allows
        // min(3.85, 2.55) = 2.55, so an offset of length 4 is scaled to 2.55.
        if (offset.m_82556_() > maxOffset * maxOffset) {
            offset = offset.m_82541_().m_82490_(maxOffset);
        }
        return targetPos.m_82549_(offset);
    }

    /**
     * Reaches other live spiders within 16 blocks horizontally and 8 vertically of this body's
     * box, forcing aggro and the attacker as target on each, and clearing their forced state.
     */
    private void angerPack(LivingEntity attacker) {
        if (this.m_9236_().f_46443_ || attacker == null || !attacker.m_6084_() || attacker.m_5833_()) return;
        for (CaveStalkerEntity other : this.m_9236_().m_6443_(CaveStalkerEntity.class,
                this.m_20191_().m_82377_(16.0D, 8.0D, 16.0D),
                e -> e != this && e.m_6084_())) {
            other.forceAggro = true;
            other.forcedState = null;
            other.m_6710_(attacker);
            if (other.state() != StalkerState.FLEE) other.setState(StalkerState.THREATENED);
        }
    }

    /**
     * Searches around the target's box, 34 blocks horizontally and 16 vertically, so spiders near
     * the victim are recruited even when far from this one.
     */
    private void alertNearbyPack(LivingEntity target) {
        if (this.m_9236_().f_46443_ || target == null || !target.m_6084_() || target.m_5833_()) return;
        for (CaveStalkerEntity other : this.m_9236_().m_6443_(CaveStalkerEntity.class,
                target.m_20191_().m_82377_(ENCOUNTER_PACK_RANGE, 16.0D, ENCOUNTER_PACK_RANGE),
                e -> e != this && e.m_6084_())) {
            LivingEntity current = other.m_5448_();
            // A spider keeps its current live target unless the new one is nearer by more than 16
            // in squared distance, e.g. 5 blocks to the new target (25) against 6 to the current
            // (36) gives 41, not less than 36, so it does not switch.
            boolean shouldShare = current == null || !current.m_6084_() || current.m_5833_()
                    || other.m_20280_(target) + 16.0D < other.m_20280_(current);
            if (!shouldShare) continue;
            other.forcedState = null;
            other.m_6710_(target);
            other.setState(StalkerState.STALK);
            other.setSurfaceTraversal(true);
        }
    }

    /**
     * Spreads a pack sideways across the crawl plane in five lanes picked by entity id; a lone
     * spider, the centre lane, or a target under 3 blocks away on the plane gives no offset.
     */
    private Vec3 formationOffset(Vec3 targetPos, int pack) {
        if (pack <= 1) return Vec3.f_82478_;
        Vec3 surfaceDelta = projectOntoCrawlPlane(targetPos.m_82546_(this.m_20182_()));
        double distance = surfaceDelta.m_82553_();
        if (distance < 3.0D) {
            return Vec3.f_82478_;
        }
        Vec3 forward = surfaceDelta.m_82541_();
        // The crawl normal crossed with forward gives the sideways axis; e.g. on a floor, up
        // crossed with +Z forward is +X.
        Vec3 side = cross(crawlSurfaceNormal(), forward);
        if (side.m_82556_() < 1.0e-5D) {
            side = fallbackCrawlTangent();
        } else {
            side = side.m_82541_();
        }
        // Lane is id mod 5 minus 2, from -2 to 2, e.g. id 13 gives lane 1 and an offset of 0.62
        // along the side axis.
        int lane = Math.floorMod(this.m_19879_(), 5) - 2;
        if (lane == 0) return Vec3.f_82478_;
        return side.m_82490_(lane * 0.62D);
    }

    /**
     * More than two means at least three spiders, since the local count includes this spider and
     * the target-area count includes any spider near the target.
     */
    private boolean hasNearbyPackMate(LivingEntity target) {
        return nearbyPackCount(PACK_ASSAULT_RANGE, 8.0D) > 2 || targetAreaPackCount(target, ENCOUNTER_PACK_RANGE, PACK_ASSAULT_RANGE) > 2;
    }

    /**
     * The +1 counts this spider itself; on a client the count is 0.
     */
    private int nearbyPackCount(double horizontalRadius, double verticalRadius) {
        if (this.m_9236_().f_46443_) return 0;
        return 1 + this.m_9236_().m_6443_(CaveStalkerEntity.class,
                this.m_20191_().m_82377_(horizontalRadius, verticalRadius, horizontalRadius),
                e -> e != this && e.m_6084_()).size();
    }

    /**
     * Unlike nearbyPackCount, this query does not exclude this spider, so it counts itself only
     * when inside the area around the target; with no target, or on a client, the local count is
     * used instead.
     */
    private int targetAreaPackCount(LivingEntity target, double horizontalRadius, double verticalRadius) {
        if (this.m_9236_().f_46443_ || target == null) return nearbyPackCount(PACK_ASSAULT_RANGE, 8.0D);
        return this.m_9236_().m_6443_(CaveStalkerEntity.class,
                target.m_20191_().m_82377_(horizontalRadius, verticalRadius, horizontalRadius),
                e -> e.m_6084_()).size();
    }

    /**
     * Spreads larger packs across sideways slots, then pulls back ranks and raises some spiders
     * once the pack reaches 10 and 7; everything is zero under 4 spiders or within 5.25 blocks of
     * the target.
     */
    private Vec3 hordeLaneOffset(Vec3 targetPos, int pack, double targetDistance) {
        if (pack < 4 || targetDistance < 5.25D) return Vec3.f_82478_;

        Vec3 surfaceDelta = projectOntoCrawlPlane(targetPos.m_82546_(this.m_20182_()));
        if (surfaceDelta.m_82556_() < 1.0e-5D) surfaceDelta = fallbackCrawlTangent();
        Vec3 forward = surfaceDelta.m_82541_();
        Vec3 side = cross(crawlSurfaceNormal(), forward);
        if (side.m_82556_() < 1.0e-5D) side = fallbackCrawlTangent();
        else side = side.m_82541_();
        // Slots are 7, 9 or 13 by pack tier and centred on zero, e.g. 9 slots give lanes from -4
        // to 4.
        int sideSlots = pack >= 24 ? 13 : pack >= 12 ? 9 : 7;
        int index = Math.floorMod(this.m_19879_(), sideSlots);
        int sideLane = index - sideSlots / 2;
        Vec3 lane = side.m_82490_(sideLane * (pack >= 12 ? 0.82D : 0.72D));
        if (pack >= 10) {
            // Rank and height both come from the id divided by the slot count, so spiders in the
            // same sideways slot column differ in rank and height together.
            int rankSlot = Math.floorMod(this.m_19879_() / sideSlots, 4);
            // Ranks fall back gradually from 5.25 to 18.25 blocks; e.g. pack 12 and id 23 give
            // lane 1 at 0.82, rank 2 pulled back 1.44 times a stagger of 0.5 at 11.75 blocks, i.e.
            // 0.72.
            double stagger = Mth.m_14008_((targetDistance - 5.25D) / 13.0D, 0.0D, 1.0D);
            lane = lane.m_82546_(forward.m_82490_(rankSlot * 0.72D * stagger));
        }
        if (pack >= 7) {
            int heightSlots = 6;
            // Height lanes 0 to 3 add a fixed rise, and lane 4 rises only from 18 spiders; lane 5
            // never rises.
            int heightLane = Math.floorMod(this.m_19879_() / sideSlots, heightSlots);
            double heightBias = switch (heightLane) {
                case 0 -> pack >= 18 ? 3.40D : 2.80D;
                case 1 -> 1.55D;
                case 2 -> 0.70D;
                case 3 -> 2.20D;
                case 4 -> pack >= 18 ? 2.85D : 0.0D;
                default -> 0.0D;
            };
            if (heightBias > 0.0D) {
                // The rise ramps from 5.25 to 17.25 blocks, so spiders settle back toward the
                // target's height as they close in; id 23 in pack 12 gets height lane 2, 0.70
                // times 0.54 at 11.75 blocks.
                double stagger = Mth.m_14008_((targetDistance - 5.25D) / 12.0D, 0.0D, 1.0D);
                lane = lane.m_82520_(0.0D, heightBias * stagger, 0.0D);
            }
        }
        return lane;
    }

    /**
     * Assigns spiders in packs of 7 or more a wall or ceiling position near the target and returns
     * that position relative to the target, scaled down as the spider approaches; zero within 3.5
     * blocks or when no usable surface was found.
     */
    private Vec3 hordeSurfaceRoleOffset(Vec3 targetPos, int pack, double targetDistance) {
        if (pack < 7 || targetDistance < 3.50D) return Vec3.f_82478_;

        Vec3 forward = targetPos.m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (forward.m_82556_() < 1.0e-5D) forward = fallbackCrawlTangent().m_82542_(1.0D, 0.0D, 1.0D);
        if (forward.m_82556_() < 1.0e-5D) forward = new Vec3(1.0D, 0.0D, 0.0D);
        forward = forward.m_82541_();
        // The side axis is forward turned a quarter turn on the horizontal plane, independent of
        // the crawl surface, so wall roles always look for vertical walls beside the target.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        if (side.m_82556_() < 1.0e-5D) side = new Vec3(0.0D, 0.0D, 1.0D);
        side = side.m_82541_();

        // Packs of 7 to 11 draw roles 0 to 3 only, so the high-wall and side-ceiling roles appear
        // from 12 and 24 spiders respectively.
        int role = hordeSurfaceRole(pack);
        Vec3 goal = switch (role) {
            case 1 -> wallRoleOffset(targetPos, side, -1, 0);
            case 2 -> wallRoleOffset(targetPos, side, 1, 0);
            case 3 -> ceilingRoleOffset(targetPos, side, 0);
            case 4 -> ceilingRoleOffset(targetPos, side, -1);
            case 5 -> ceilingRoleOffset(targetPos, side, 1);
            case 6 -> wallRoleOffset(targetPos, side, -1, 1);
            case 7 -> wallRoleOffset(targetPos, side, 1, 1);
            default -> Vec3.f_82478_;
        };
        if (goal.m_82556_() < 1.0e-5D) return Vec3.f_82478_;
        // Full strength from 12.5 blocks out, fading to nothing at 3.5, e.g. 8 blocks gives a
        // blend of 0.5.
        double blend = Mth.m_14008_((targetDistance - 3.50D) / 9.0D, 0.0D, 1.0D);
        return goal.m_82490_(blend);
    }

    /**
     * Prefers a climb or ceiling normal for the target, then the normal of the spider's horde
     * role; a zero vector means no preferred surface.
     */
    private Vec3 chaseSurfaceNormalFor(LivingEntity target) {
        if (target == null || this.m_9236_().f_46443_) return Vec3.f_82478_;
        Vec3 targetPos = target.m_20182_();
        Vec3 anchored = climbSurfaceNormalFor(targetPos);
        if (anchored.m_82556_() > 1.0e-5D) return anchored;
        int encounterPack = targetAreaPackCount(target, ENCOUNTER_PACK_RANGE, PACK_ASSAULT_RANGE);
        int pack = Math.max(nearbyPackCount(PACK_ASSAULT_RANGE, 8.0D), encounterPack);
        double distance = this.m_20270_(target);
        Vec3 role = hordeSurfaceRoleOffset(targetPos, pack, distance);
        if (role.m_82556_() < 1.0e-5D) return Vec3.f_82478_;

        // Wall roles face their side of the lane, ceiling roles face down.
        Vec3 forward = targetPos.m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (forward.m_82556_() < 1.0e-5D) forward = fallbackCrawlTangent().m_82542_(1.0D, 0.0D, 1.0D);
        if (forward.m_82556_() < 1.0e-5D) forward = new Vec3(1.0D, 0.0D, 0.0D);
        forward = forward.m_82541_();
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        if (side.m_82556_() < 1.0e-5D) side = new Vec3(0.0D, 0.0D, 1.0D);
        side = side.m_82541_();
        // Role 1 and 6 walls lie on the negative side, so their face points back along +side, and
        // roles 2 and 7 are the mirror; ceiling roles want a downward-facing underside.
        return switch (hordeSurfaceRole(pack)) {
            case 1, 6 -> side;
            case 2, 7 -> side.m_82490_(-1.0D);
            case 3, 4, 5 -> new Vec3(0.0D, -1.0D, 0.0D);
            default -> Vec3.f_82478_;
        };
    }

    /**
     * With a ceiling ahead, a spider not yet on the ceiling heads for the wall facing it when
     * climbable, otherwise straight to the ceiling; without one, only a target rising past the
     * threshold with a climbable surface yields a wall normal.
     */
    private Vec3 climbSurfaceNormalFor(Vec3 targetPos) {
        double targetRise = targetPos.f_82480_ - this.m_20186_();
        if (hasCeilingSurfaceAhead(targetPos)) {
            // An overhang lies ahead: head for the wall facing the target if one is climbable,
            // otherwise for the ceiling.
            Vec3 currentNormal = this.locomotion.proceduralSurfaceNormal(this);
            boolean currentWall = Math.abs(currentNormal.f_82480_) <= 0.55D;
            boolean currentCeiling = currentNormal.f_82480_ < -0.55D;
            // A spider on a wall keeps going toward the ceiling unless the target is more than
            // 2.85 blocks higher.
            if (!currentCeiling && (!currentWall || targetRise > 2.85D)) {
                if (!hasClimbableSurfaceToward(targetPos)) {
                    return new Vec3(0.0D, -1.0D, 0.0D);
                }
                Vec3 toward = targetPos.m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                if (toward.m_82556_() < 1.0e-5D) {
                    toward = Vec3.m_82498_(0.0F, this.m_146908_()).m_82542_(1.0D, 0.0D, 1.0D);
                }
                if (toward.m_82556_() >= 1.0e-5D) {
                    Vec3 approach = toward.m_82541_();
                    // The returned wall normal faces back against the approach, e.g. approaching
                    // along +X gives (-1, 0, 0).
                    return new Vec3(-approach.f_82479_, 0.0D, -approach.f_82481_).m_82541_();
                }
                return new Vec3(0.0D, -1.0D, 0.0D);
            }
            return new Vec3(0.0D, -1.0D, 0.0D);
        }
        // A target well above the body with a climbable face ahead: climb that face.
        double climbThreshold = Math.max(4.25D, 0.51D * visualScale() * 6.5D);
        // The threshold is the larger of 4.25 and 3.315 times the scale, so it only grows above
        // about scale 1.28, e.g. 6.13 at scale 1.85.
        if (targetRise <= climbThreshold || !hasClimbableSurfaceToward(targetPos)) return Vec3.f_82478_;

        Vec3 toward = targetPos.m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (toward.m_82556_() < 1.0e-5D) {
            toward = Vec3.m_82498_(0.0F, this.m_146908_()).m_82542_(1.0D, 0.0D, 1.0D);
        }
        if (toward.m_82556_() < 1.0e-5D) return Vec3.f_82478_;

        Vec3 approach = toward.m_82541_();
        // The support normal points from the climbable face toward the spider, so it is the inverse
        // of the approach vector.
        return new Vec3(-approach.f_82479_, 0.0D, -approach.f_82481_).m_82541_();
    }

    /**
     * Role comes from the entity id, so it stays fixed for a given spider as long as the pack
     * stays in the same tier.
     */
    private int hordeSurfaceRole(int pack) {
        if (pack >= 24) return Math.floorMod(this.m_19879_(), 8);
        if (pack >= 12) return Math.floorMod(this.m_19879_(), 6);
        return Math.floorMod(this.m_19879_(), 4);
    }

    /**
     * Below 7 spiders no role offset is applied, which this label reflects.
     */
    private String hordeSurfaceRoleName(int pack) {
        if (pack < 7) return "solo-floor";
        return switch (hordeSurfaceRole(pack)) {
            case 1 -> "left-wall";
            case 2 -> "right-wall";
            case 3 -> "ceiling-center";
            case 4 -> "ceiling-left";
            case 5 -> "ceiling-right";
            case 6 -> "high-left-wall";
            case 7 -> "high-right-wall";
            default -> "floor";
        };
    }

    /**
     * Searches upward 2 to 12 blocks above a point offset sideways by 2.65 times laneSign for the
     * first exposed ceiling face with room for the body below it.
     */
    private Vec3 ceilingRoleOffset(Vec3 targetPos, Vec3 side, int laneSign) {
        double lane = laneSign * 2.65D;
        // Clearance is 0.57 per unit of scale with a floor of 0.42, so scale 0.7 gives 0.42 rather
        // than 0.399.
        double clearance = Math.max(0.42D, 0.5700000000000001D * this.visualScale());
        for (int roofUp = 2; roofUp <= 12; roofUp++) {
            Vec3 query = targetPos.m_82549_(side.m_82490_(lane)).m_82520_(0.0D, roofUp, 0.0D);
            BlockPos surfaceCell = BlockPos.m_274561_(query.f_82479_, query.f_82480_, query.f_82481_);
            SurfaceFace face = new SurfaceFace(surfaceCell, Direction.DOWN);
            if (!face.isExposed(this)) continue;
            Vec3 body = face.bodyPoint(this, clearance).toVec3();
            // The offset is returned relative to the target so chasePointFor can add it to the
            // target's position.
            if (bodyPointClear(body)) return body.m_82546_(targetPos);
        }
        // No exposed ceiling in this lane with room for the body.
        return Vec3.f_82478_;
    }

    private Vec3 wallRoleOffset(Vec3 targetPos, Vec3 side, int laneSign, int stage) {
        Vec3 wall = side.m_82490_(laneSign).m_82541_();
        // The face looked for points back toward the target, since the wall lies away from it
        // along the lane.
        Direction faceDirection = Direction.m_122366_(-wall.f_82479_, 0.0D, -wall.f_82481_);
        double clearance = Math.max(0.42D, 0.5700000000000001D * this.visualScale());
        // Stage 0 tries low heights first, stage 1 prefers 4 to 5 blocks up for the high-wall
        // roles.
        int[] heights = stage == 0 ? new int[]{1, 2, 3, 4, 5} : new int[]{4, 5, 3, 6, 2};
        int[] distances = new int[]{2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
        // Distance is the outer loop, so the nearest wall wins before any height preference.
        for (int dist : distances) {
            for (int height : heights) {
                Vec3 query = targetPos.m_82549_(wall.m_82490_(dist)).m_82520_(0.0D, height, 0.0D);
                BlockPos surfaceCell = BlockPos.m_274561_(query.f_82479_, query.f_82480_, query.f_82481_);
                SurfaceFace surface = new SurfaceFace(surfaceCell, faceDirection);
                if (!surface.isExposed(this)) continue;
                Vec3 body = surface.bodyPoint(this, clearance).toVec3();
                if (bodyPointClear(body)) return body.m_82546_(targetPos);
            }
        }
        return Vec3.f_82478_;
    }

    /**
     * Tests the current body box moved onto the candidate centre with the level's m_45756_ query,
     * so the answer follows the current scale.
     */
    private boolean bodyPointClear(Vec3 bodyCenter) {
        return this.m_9236_().m_45756_(this,
                this.m_20191_().m_82386_(
                        bodyCenter.f_82479_ - this.m_20185_(),
                        bodyCenter.f_82480_ - this.m_20186_(),
                        bodyCenter.f_82481_ - this.m_20189_()));
    }

    private Vec3 avoidImmediateObstacle(Vec3 goal) {
        Vec3 toGoal = goal.m_82546_(this.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (toGoal.m_82556_() < 0.35D * 0.35D) return goal;
        Vec3 forward = toGoal.m_82541_();
        Vec3 probe1 = this.m_20182_().m_82549_(forward.m_82490_(0.85D)).m_82520_(0.0D, 0.25D, 0.0D);
        Vec3 probe2 = this.m_20182_().m_82549_(forward.m_82490_(1.45D)).m_82520_(0.0D, 0.55D, 0.0D);
        if (!solidCollisionAt(probe1) && !solidCollisionAt(probe2)) return goal;

        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        double leftScore = obstacleSideScore(side, forward);
        double rightScore = obstacleSideScore(side.m_82490_(-1.0D), forward);
        Vec3 chosen = leftScore <= rightScore ? side : side.m_82490_(-1.0D);
        return goal.m_82549_(chosen.m_82490_(2.25D));
    }

    private double obstacleSideScore(Vec3 side, Vec3 forward) {
        double score = 0;
        Vec3 start = this.m_20182_().m_82549_(side.m_82541_().m_82490_(1.25D));
        for (int i = 0; i < 3; i++) {
            Vec3 p = start.m_82549_(forward.m_82490_(0.65D + i * 0.55D)).m_82520_(0.0D, 0.45D, 0.0D);
            if (solidCollisionAt(p)) score += 1.0D + i * 0.25D;
        }
        return score;
    }

    /**
     * Solid means the block containing the point has a non-empty collision shape, so open and
     * non-colliding blocks are both treated as empty.
     */
    private boolean solidCollisionAt(Vec3 worldPos) {
        BlockPos pos = BlockPos.m_274446_(worldPos);
        BlockState state = this.m_9236_().m_8055_(pos);
        return !state.m_60812_(this.m_9236_(), pos).m_83281_();
    }

    /**
     * Sums a push away from each nearby live spider on the crawl plane, fading to zero at the
     * separation distance, and caps the total length by pack tier; on a client it is always zero.
     */
    private Vec3 spiderSpacingOffset(int pack) {
        if (this.m_9236_().f_46443_) return Vec3.f_82478_;
        double radius = pack >= 24 ? 7.20D : pack >= 12 ? 6.10D : 4.85D;
        double verticalRadius = pack >= 12 ? 5.40D : 3.75D;
        double separation = pack >= 24 ? 4.85D : pack >= 12 ? 4.25D : 3.75D;
        double strength = pack >= 24 ? 3.15D : pack >= 12 ? 2.65D : 2.12D;
        double maxPush = pack >= 24 ? 3.55D : pack >= 12 ? 3.05D : 2.55D;
        Vec3 push = Vec3.f_82478_;
        for (CaveStalkerEntity other : this.m_9236_().m_6443_(CaveStalkerEntity.class,
                this.m_20191_().m_82377_(radius, verticalRadius, radius),
                e -> e != this && e.m_6084_())) {
            // Only the in-plane part of the gap counts, so spiders stacked along the surface
            // normal are treated as coincident.
            Vec3 away = projectOntoCrawlPlane(this.m_20182_().m_82546_(other.m_20182_()));
            if (away.m_82556_() < 0.0001D) {
                // For coincident spiders the escape direction is an angle derived from both ids,
                // so the pair does not get a zero push.
                double angle = Math.toRadians((this.m_19879_() * 31 + other.m_19879_() * 17) % 360);
                Vec3 surfaceRight = fallbackCrawlTangent();
                Vec3 surfaceUp = cross(crawlSurfaceNormal(), surfaceRight);
                if (surfaceUp.m_82556_() < 1.0e-5D) surfaceUp = new Vec3(-surfaceRight.f_82481_, 0.0D, surfaceRight.f_82479_);
                if (surfaceUp.m_82556_() < 1.0e-5D) surfaceUp = new Vec3(0.0D, 0.0D, 1.0D);
                away = surfaceRight.m_82490_(Math.cos(angle)).m_82549_(surfaceUp.m_82541_().m_82490_(Math.sin(angle)));
            }
            double distance = Math.max(0.15D, away.m_82553_());
            // Falloff is linear; e.g. with 5 spiders, separation 3.75 and strength 2.12, a
            // neighbour 1.5 blocks away gives 0.6 and a push of 1.272.
            double falloff = Mth.m_14008_((separation - distance) / separation, 0.0D, 1.0D);
            if (falloff <= 0.0D) continue;
            push = push.m_82549_(away.m_82541_().m_82490_(falloff * strength));
        }
        // Caps only the length, 2.55, 3.05 or 3.55 by tier, and keeps the direction.
        if (push.m_82556_() > maxPush * maxPush) {
            push = push.m_82541_().m_82490_(maxPush);
        }
        return push;
    }

    /**
     * Removes the component along the crawl normal, e.g. (1, 2, 0) on a floor with normal (0, 1,
     * 0) becomes (1, 0, 0).
     */
    private Vec3 projectOntoCrawlPlane(Vec3 direction) {
        Vec3 normal = crawlSurfaceNormal();
        return direction.m_82546_(normal.m_82490_(direction.m_82526_(normal)));
    }

    /**
     * Falls back to straight up when locomotion reports a zero normal.
     */
    private Vec3 crawlSurfaceNormal() {
        Vec3 normal = this.locomotion.proceduralSurfaceNormal(this);
        if (normal.m_82556_() < 1.0e-5D) return new Vec3(0.0D, 1.0D, 0.0D);
        return normal.m_82541_();
    }

    /**
     * Builds a unit tangent of the crawl plane by removing the normal component from +X on floors
     * and ceilings or from +Y on walls, e.g. wall normal (1, 0, 0) gives (0, 1, 0).
     */
    private Vec3 fallbackCrawlTangent() {
        Vec3 normal = crawlSurfaceNormal();
        Vec3 axis = Math.abs(normal.f_82480_) > 0.70D ? new Vec3(1.0D, 0.0D, 0.0D) : new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 tangent = axis.m_82546_(normal.m_82490_(axis.m_82526_(normal)));
        if (tangent.m_82556_() < 1.0e-5D) {
            // The +Z retry and then the +X result guard against a degenerate projection, so the
            // result is always a unit vector.
            tangent = new Vec3(0.0D, 0.0D, 1.0D).m_82546_(normal.m_82490_(normal.f_82481_));
        }
        return tangent.m_82556_() < 1.0e-5D ? new Vec3(1.0D, 0.0D, 0.0D) : tangent.m_82541_();
    }

    /**
     * Standard right-handed cross product a × b.
     */
    private static Vec3 cross(Vec3 a, Vec3 b) {
        return new Vec3(
                a.f_82480_ * b.f_82481_ - a.f_82481_ * b.f_82480_,
                a.f_82481_ * b.f_82479_ - a.f_82479_ * b.f_82481_,
                a.f_82479_ * b.f_82480_ - a.f_82480_ * b.f_82479_);
    }

    /**
     * Uses Locale.ROOT so the decimal separator is always a dot in debug output.
     */
    private static String fmtDebug(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    private LivingEntity nearestPlayerTarget() {
        return nearestPlayerTarget(false);
    }

    /**
     * Keeps the nearest player strictly within 80 blocks, skipping those failing the m_5833_ check
     * and, unless includeCreative, those for whom m_7500_ holds; null on a client or when none is
     * in range.
     */
    private LivingEntity nearestPlayerTarget(boolean includeCreative) {
        if (this.m_9236_().f_46443_) return null;
        Player best = null;
        double bestDist = AGGRO_RANGE_SQR;
        for (Player player : this.m_9236_().m_6907_()) {
            if (player.m_5833_()) continue;
            if (!includeCreative && player.m_7500_()) continue;
            double dist = this.m_20280_(player);
            if (dist < bestDist) {
                best = player;
                bestDist = dist;
            }
        }
        return best;
    }

    /**
     * Turns toward the target with both turn limits at 90, wider than the 65 used while a state is
     * forced.
     */
    private void faceTarget(LivingEntity target) {
        this.m_21563_().m_24960_(target, 90.0F, 90.0F);
    }

    /**
     * Delegates to SpiderDebugRenderer, which reads this entity to emit its particles.
     */
    public void spawnDebugDust() {
        SpiderDebugRenderer.emitParticles(this);
    }
}
