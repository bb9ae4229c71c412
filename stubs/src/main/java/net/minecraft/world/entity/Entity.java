// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity: position, rotation, box, motion with block collision,
// tags, ids, UUIDs, removal, synced data and save data. Only the members cavestalker and the stand-in call.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity implements CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final AABB INITIAL_AABB = new AABB(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
    private static final double COLLISION_EPSILON = 1.0E-7D;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    /** entityData. */
    protected final SynchedEntityData f_19804_;
    /** random. */
    protected final RandomSource f_19796_ = RandomSource.create();
    /** tickCount. */
    public int f_19797_;
    /** noPhysics. */
    public boolean f_19794_;
    /** Stand-in plumbing: distance fallen since last on ground. */
    public float fallDistance;

    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb = INITIAL_AABB;
    private boolean onGround;
    private boolean horizontalCollision;
    private boolean verticalCollision;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean invisible;
    private boolean silent;
    private float maxUpStep;
    private float walkDist;
    private float nextStep = 1.0F;
    private final Set<String> tags = new HashSet<>();
    private RemovalReason removalReason;
    private final float eyeHeight;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // Host order: synced data first (base defines, then the subclass's m_8097_), only then the first box.
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0D, 0.0D, 0.0D);
        this.eyeHeight = this.standingEyeHeight();
    }

    /** Stand-in plumbing: eye height above the feet (0.85 of the type's height by default; called from the constructor). */
    protected float standingEyeHeight() {
        return type.getHeight() * 0.85F;
    }

    public EntityType<?> getType() {
        return type;
    }

    /** defineSynchedData: subclasses define their synced values here (called from the constructor). */
    protected void m_8097_() {
    }

    /** Stand-in plumbing: the synced data (the client mirror copies it). */
    public SynchedEntityData getEntityData() {
        return f_19804_;
    }

    // ---- level, identity ----

    /** level(). */
    public Level m_9236_() {
        return level;
    }

    /** Stand-in plumbing: moves this entity object to another level (the caller updates the level lists). */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** getId. */
    public int m_19879_() {
        return id;
    }

    /** Stand-in plumbing: gives a mirrored (client) entity the id of its server entity. */
    public void setId(int id) {
        this.id = id;
    }

    /** getUUID. */
    public UUID m_20148_() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /** getTags. */
    public Set<String> m_19880_() {
        return tags;
    }

    /** addTag: false when already present or 1024 tags are held. */
    public boolean m_20049_(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    /** getName. */
    public Component m_7755_() {
        return Component.m_237113_(type.getName());
    }

    // ---- position, rotation, box ----

    /** position(). */
    public Vec3 m_20182_() {
        return position;
    }

    /** blockPosition(). */
    public BlockPos m_20183_() {
        return blockPosition;
    }

    public double m_20185_() {
        return position.f_82479_;
    }

    public double m_20186_() {
        return position.f_82480_;
    }

    public double m_20189_() {
        return position.f_82481_;
    }

    /** getBoundingBox: the box last built by m_142242_. */
    public AABB m_20191_() {
        return bb;
    }

    public void setBoundingBox(AABB box) {
        this.bb = box;
    }

    /** makeBoundingBox: the type's width and height around the feet position. */
    protected AABB m_142242_() {
        double hw = type.getWidth() / 2.0D;
        double x = m_20185_();
        double y = m_20186_();
        double z = m_20189_();
        return new AABB(x - hw, y, z - hw, x + hw, y + type.getHeight(), z + hw);
    }

    /** Stand-in plumbing: sets the position without rebuilding the box. */
    public void setPosRaw(double x, double y, double z) {
        if (x != position.f_82479_ || y != position.f_82480_ || z != position.f_82481_) {
            this.position = new Vec3(x, y, z);
            this.blockPosition = BlockPos.m_274561_(x, y, z);
        }
    }

    /** setPos: position and a new box from m_142242_. */
    public void m_6034_(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(m_142242_());
    }

    /** setPos(Vec3). */
    public void m_146884_(Vec3 pos) {
        m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
    }

    /** moveTo: position and rotation. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        m_6034_(x, y, z);
    }

    /** teleportTo(x, y, z): keeps the rotation. */
    public void m_6021_(double x, double y, double z) {
        m_7678_(x, y, z, yRot, xRot);
    }

    /** getYRot (degrees). */
    public float m_146908_() {
        return yRot;
    }

    /** setYRot. */
    public void m_146922_(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    /** setXRot. */
    public void m_146926_(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = xRot;
        }
    }

    /** getLookAngle: unit view vector from pitch and yaw (table sin/cos). */
    public Vec3 m_20154_() {
        float pitch = xRot * ((float) Math.PI / 180.0F);
        float yaw = -yRot * ((float) Math.PI / 180.0F);
        float cosYaw = Mth.cos(yaw);
        float sinYaw = Mth.m_14031_(yaw);
        float cosPitch = Mth.cos(pitch);
        float sinPitch = Mth.m_14031_(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    /** getEyePosition. */
    public Vec3 m_146892_() {
        return new Vec3(m_20185_(), m_20186_() + eyeHeight, m_20189_());
    }

    /** distanceTo (float maths). */
    public float m_20270_(Entity other) {
        float dx = (float) (m_20185_() - other.m_20185_());
        float dy = (float) (m_20186_() - other.m_20186_());
        float dz = (float) (m_20189_() - other.m_20189_());
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** distanceToSqr(entity). */
    public double m_20280_(Entity other) {
        return m_20238_(other.m_20182_());
    }

    /** distanceToSqr(point). */
    public double m_20238_(Vec3 point) {
        double dx = m_20185_() - point.f_82479_;
        double dy = m_20186_() - point.f_82480_;
        double dz = m_20189_() - point.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    /** setDeltaMovement. */
    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public boolean onGround() {
        return onGround;
    }

    /** setOnGround. */
    public void m_146915_(boolean onGround) {
        this.onGround = onGround;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    /** setNoGravity. */
    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /** setMaxUpStep. */
    public void m_274367_(float maxUpStep) {
        this.maxUpStep = maxUpStep;
    }

    /** move: moves by movement, stopped per axis by block collision shapes, stepping up to maxUpStep on ground. */
    public void m_6478_(MoverType type, Vec3 movement) {
        if (f_19794_) {
            m_6034_(m_20185_() + movement.f_82479_, m_20186_() + movement.f_82480_, m_20189_() + movement.f_82481_);
            return;
        }
        Vec3 allowed = collide(movement);
        if (allowed.m_82556_() > 1.0E-7D) {
            m_6034_(m_20185_() + allowed.f_82479_, m_20186_() + allowed.f_82480_, m_20189_() + allowed.f_82481_);
        }
        boolean xCollision = !approximatelyEqual(movement.f_82479_, allowed.f_82479_);
        boolean zCollision = !approximatelyEqual(movement.f_82481_, allowed.f_82481_);
        this.horizontalCollision = xCollision || zCollision;
        this.verticalCollision = movement.f_82480_ != allowed.f_82480_;
        this.onGround = verticalCollision && movement.f_82480_ < 0.0D;
        checkFallDamage(allowed.f_82480_);
        if (horizontalCollision || verticalCollision) {
            Vec3 motion = getDeltaMovement();
            m_20256_(new Vec3(xCollision ? 0.0D : motion.f_82479_, verticalCollision ? 0.0D : motion.f_82480_,
                    zCollision ? 0.0D : motion.f_82481_));
        }
        if (onGround && !silent) {
            this.walkDist += (float) allowed.m_165924_() * 0.6F;
            BlockPos below = BlockPos.m_274561_(m_20185_(), m_20186_() - 0.2D, m_20189_());
            BlockState state = level.m_8055_(below);
            if (walkDist > nextStep && !state.m_60795_()) {
                this.nextStep = walkDist + 1.0F;
                m_7355_(below, state);
            }
        }
        m_20101_();
    }

    private static boolean approximatelyEqual(double a, double b) {
        return Math.abs(b - a) < 1.0E-5D;
    }

    private void checkFallDamage(double dy) {
        if (onGround) {
            if (fallDistance > 0.0F) {
                m_142535_(fallDistance, 1.0F, m_269291_().fall());
            }
            this.fallDistance = 0.0F;
        } else if (dy < 0.0D) {
            this.fallDistance -= (float) dy;
        }
    }

    private Vec3 collide(Vec3 movement) {
        AABB box = m_20191_();
        if (movement.m_82556_() == 0.0D) {
            return movement;
        }
        boolean canStep = maxUpStep > 0.0F;
        AABB region = box.expandTowards(movement.f_82479_, movement.f_82480_, movement.f_82481_);
        if (canStep) {
            region = region.expandTowards(0.0D, maxUpStep, 0.0D);
        }
        // Block shapes only; Minecraft also collides with the world border and with entities that
        // act as solid, such as boats.
        List<AABB> shapes = level.blockCollisions(region);
        Vec3 result = collideBoundingBox(movement, box, shapes);
        boolean xBlocked = movement.f_82479_ != result.f_82479_;
        boolean zBlocked = movement.f_82481_ != result.f_82481_;
        boolean landing = onGround || (movement.f_82480_ != result.f_82480_ && movement.f_82480_ < 0.0D);
        if (canStep && landing && (xBlocked || zBlocked)) {
            // Rise by up to maxUpStep, move horizontally, then settle back down onto what is below.
            Vec3 stepped = collideBoundingBox(new Vec3(movement.f_82479_, maxUpStep, movement.f_82481_), box, shapes);
            if (stepped.m_165925_() > result.m_165925_()) {
                AABB raised = box.m_82386_(stepped.f_82479_, stepped.f_82480_, stepped.f_82481_);
                Vec3 down = collideBoundingBox(new Vec3(0.0D, -stepped.f_82480_ + movement.f_82480_, 0.0D), raised, shapes);
                return stepped.m_82549_(down);
            }
        }
        return result;
    }

    /** Y first, then the larger of X/Z last (the smaller horizontal axis goes first). */
    private static Vec3 collideBoundingBox(Vec3 movement, AABB box, List<AABB> shapes) {
        double dx = movement.f_82479_;
        double dy = movement.f_82480_;
        double dz = movement.f_82481_;
        if (dy != 0.0D) {
            dy = collideAxis(1, box, shapes, dy);
            box = box.m_82386_(0.0D, dy, 0.0D);
        }
        boolean zFirst = Math.abs(dx) < Math.abs(dz);
        if (zFirst && dz != 0.0D) {
            dz = collideAxis(2, box, shapes, dz);
            box = box.m_82386_(0.0D, 0.0D, dz);
        }
        if (dx != 0.0D) {
            dx = collideAxis(0, box, shapes, dx);
            box = box.m_82386_(dx, 0.0D, 0.0D);
        }
        if (!zFirst && dz != 0.0D) {
            dz = collideAxis(2, box, shapes, dz);
        }
        return new Vec3(dx, dy, dz);
    }

    private static double collideAxis(int axis, AABB box, List<AABB> shapes, double d) {
        for (AABB s : shapes) {
            if (!overlapsOther(axis, box, s)) {
                continue;
            }
            if (d > 0.0D && min(s, axis) >= max(box, axis) - COLLISION_EPSILON) {
                d = Math.min(d, min(s, axis) - max(box, axis));
            } else if (d < 0.0D && max(s, axis) <= min(box, axis) + COLLISION_EPSILON) {
                d = Math.max(d, max(s, axis) - min(box, axis));
            }
        }
        return Math.abs(d) < COLLISION_EPSILON ? 0.0D : d;
    }

    private static boolean overlapsOther(int axis, AABB a, AABB b) {
        for (int other = 0; other < 3; other++) {
            if (other != axis && !(min(a, other) < max(b, other) - COLLISION_EPSILON && max(a, other) > min(b, other) + COLLISION_EPSILON)) {
                return false;
            }
        }
        return true;
    }

    private static double min(AABB box, int axis) {
        return axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_;
    }

    private static double max(AABB box, int axis) {
        return axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_;
    }

    /** checkInsideBlocks: block contact effects after a move (the stand-in's blocks have none). */
    protected void m_20101_() {
    }

    /** playStepSound (plain). */
    protected void m_7355_(BlockPos pos, BlockState state) {
    }

    /** causeFallDamage: plain entities take none. */
    public boolean m_142535_(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    /** isInWall: a small box at the eyes overlaps a block collision shape. */
    public boolean m_5830_() {
        if (f_19794_) {
            return false;
        }
        double hw = type.getWidth() * 0.8D / 2.0D;
        Vec3 eye = m_146892_();
        AABB eyes = new AABB(eye.f_82479_ - hw, eye.f_82480_ - 5.0E-7D, eye.f_82481_ - hw,
                eye.f_82479_ + hw, eye.f_82480_ + 5.0E-7D, eye.f_82481_ + hw);
        // Any block collision shape counts here; Minecraft counts only suffocating blocks, so
        // glass, which has a shape but does not suffocate, never puts an entity in a wall there.
        return !level.m_45756_(this, eyes);
    }

    // ---- flags ----

    /** isAlive. */
    public boolean m_6084_() {
        return !m_213877_();
    }

    /** isSpectator. */
    public boolean m_5833_() {
        return false;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    /** setInvulnerable. */
    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /** setInvisible. */
    public void m_6842_(boolean invisible) {
        this.invisible = invisible;
    }

    /** setSilent. */
    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    /** playSound at the entity unless silent (plain: recorded in the level's playedSounds, not played). */
    public void m_5496_(SoundEvent sound, float volume, float pitch) {
        if (sound != null && !silent) {
            level.playedSounds.add(sound);
        }
    }

    // ---- removal ----

    /** isRemoved. */
    public boolean m_213877_() {
        return removalReason != null;
    }

    /** Stand-in plumbing: marks this entity removed and takes it out of its level. */
    public void remove(RemovalReason reason) {
        if (this.removalReason == null) {
            this.removalReason = reason;
            if (level != null) {
                level.removeEntity(this);
            }
        }
    }

    /** discard. */
    public void m_146870_() {
        remove(RemovalReason.DISCARDED);
    }

    // ---- damage ----

    /** damageSources(). */
    public DamageSources m_269291_() {
        return level.damageSources();
    }

    /** hurt: plain entities cannot be hurt. */
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    // ---- commands, permissions ----

    /** Stand-in plumbing: the op level (0 for entities; players answer from the server). */
    public int getPermissionLevel() {
        return 0;
    }

    /** hasPermissions(level). */
    public boolean m_20310_(int permissionLevel) {
        return getPermissionLevel() >= permissionLevel;
    }

    /** sendSystemMessage: entities ignore messages. */
    @Override
    public void m_213846_(Component message) {
    }

    /** Stand-in plumbing: a command source at this entity (its level, position, op level). */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, m_20182_(), level instanceof ServerLevel serverLevel ? serverLevel : null,
                getPermissionLevel(), this);
    }

    // ---- ticking ----

    /** tick: called by the level once per tick after tickCount++. */
    public void m_8119_() {
        baseTick();
    }

    /** Stand-in plumbing: per-tick bookkeeping common to all entities. */
    public void baseTick() {
        // Only the below-world removal is done here; Minecraft's baseTick also handles fire,
        // water, lava and portals.
        if (m_20186_() < level.getMinBuildHeight() - 64) {
            m_146870_();
        }
    }

    // ---- save data ----

    /** addAdditionalSaveData: subclass data (called by saveToTag after the common data). */
    public void m_7380_(CompoundTag tag) {
    }

    /** readAdditionalSaveData: subclass data (called by loadFromTag after the common data). */
    public void m_7378_(CompoundTag tag) {
    }

    /** Stand-in plumbing: the entity's save data (type id, position, motion, rotation, UUID, flags, tags, then m_7380_). */
    public CompoundTag saveToTag() {
        CompoundTag tag = new CompoundTag();
        if (type.getId() != null) {
            tag.m_128359_("id", type.getId().toString());
        }
        // Separate PosX, MotionX and Yaw keys here; Minecraft writes Pos, Motion and Rotation as
        // lists, so neither format reads the other.
        tag.m_128347_("PosX", m_20185_());
        tag.m_128347_("PosY", m_20186_());
        tag.m_128347_("PosZ", m_20189_());
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128350_("Yaw", yRot);
        tag.m_128350_("Pitch", xRot);
        tag.m_128350_("FallDistance", fallDistance);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128379_("Silent", silent);
        tag.m_128379_("Invisible", invisible);
        tag.putUUID("UUID", uuid);
        ListTag tagList = new ListTag();
        for (String t : tags) {
            tagList.add(t);
        }
        tag.put("Tags", tagList);
        m_7380_(tag);
        return tag;
    }

    /** Stand-in plumbing: restores what saveToTag wrote (the entity is already constructed), then m_7378_. */
    public void loadFromTag(CompoundTag tag) {
        // Motion and position are taken as stored; Minecraft's load zeroes motion components above
        // 10 and clamps the position.
        m_20256_(new Vec3(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ")));
        m_7678_(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        this.fallDistance = tag.m_128457_("FallDistance");
        this.onGround = tag.m_128471_("OnGround");
        this.noGravity = tag.m_128471_("NoGravity");
        this.invulnerable = tag.m_128471_("Invulnerable");
        this.silent = tag.m_128471_("Silent");
        this.invisible = tag.m_128471_("Invisible");
        if (tag.hasUUID("UUID")) {
            this.uuid = tag.getUUID("UUID");
        }
        tags.clear();
        ListTag tagList = tag.getList("Tags");
        for (int i = 0; i < tagList.size(); i++) {
            tags.add(tagList.getString(i));
        }
        m_7378_(tag);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", x=" + m_20185_() + ", y=" + m_20186_() + ", z=" + m_20189_() + "]";
    }

    public enum RemovalReason {
        KILLED,
        DISCARDED,
        CHANGED_DIMENSION
    }
}
