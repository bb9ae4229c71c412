/*
 * Owns the simulated body position that drives the entity. integrate turns a desired target and
 * speed into a horizontal step. The step is gated by leg-rig support checks and balance stability,
 * then balance corrections are added, its length is capped, and the entity is moved with
 * collision, step-up and sidestep retries. syncFromEntity instead copies the entity's position; on
 * the client it also infers the desired direction from observed motion. Position and the frozen
 * flag persist through write and read. The last gate results feed diagnosticSummary and
 * lastMovementBlocked.
 */
package net.dorvavan.cavestalker.common;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

public final class SpiderBodyPuppet {
    private final SpiderBody body = new SpiderBody();
    private Vec3 desiredTarget = Vec3.f_82478_;
    private boolean hasDesiredMovement;
    /**
     * These last* fields record the most recent integrate decision and are read only by the
     * diagnostic methods.
     */
    private boolean lastCanAdvance;
    private boolean lastNeedsRecovery;
    private boolean lastFullMoveSupported;
    private boolean lastScaledMoveSupported;
    private String lastMoveDecision = "not-ticked";
    private Vec3 lastRequestedHorizontal = Vec3.f_82478_;
    private Vec3 lastAppliedVelocity = Vec3.f_82478_;
    /**
     * Counts ticks where the body moved under a quarter of its request; capped at 20, and each
     * unblocked tick subtracts 2.
     */
    private int blockedMoveTicks;

    /**
     * Seeds the body from the entity only once; later calls leave the position alone.
     */
    public void ensureInitialized(CaveStalkerEntity spider) {
        if (this.body.initialized) {
            return;
        }
        this.body.position = spider.m_20182_();
        this.body.previousPosition = this.body.position;
        this.body.velocity = Vec3.f_82478_;
        this.body.initialized = true;
    }

    public void syncFromEntity(CaveStalkerEntity spider) {
        ensureInitialized(spider);
        this.body.previousPosition = this.body.position;
        this.body.position = spider.m_20182_();
        // Velocity here is the displacement since the previous sync, in blocks per call.
        this.body.velocity = this.body.position.m_82546_(this.body.previousPosition);
        updateFrameVectors(spider);
        Vec3 observed = this.body.velocity.m_82542_(1.0, 0.0, 1.0);
        // Only the client infers intent from motion; a horizontal speed above 0.002 per tick
        // (squared 0.000004) counts as moving.
        if (spider.m_9236_().f_46443_) {
            if (observed.m_82556_() > 0.000004) {
                this.body.desiredDirection = observed.m_82541_();
                this.hasDesiredMovement = true;
            } else {
                this.body.desiredDirection = Vec3.f_82478_;
                this.hasDesiredMovement = false;
            }
        }
    }

    public void read(CompoundTag tag, CaveStalkerEntity spider) {
        // Position is restored only when all three coordinates exist, and the entity is snapped to
        // it. The frozen flag is read either way.
        if (tag.m_128441_("PuppetX") && tag.m_128441_("PuppetY") && tag.m_128441_("PuppetZ")) {
            this.body.position = new Vec3(tag.m_128459_("PuppetX"), tag.m_128459_("PuppetY"), tag.m_128459_("PuppetZ"));
            this.body.previousPosition = this.body.position;
            this.body.velocity = Vec3.f_82478_;
            this.body.initialized = true;
            spider.m_146884_(this.body.position);
        }
        this.body.frozen = tag.m_128471_("BodyFrozen");
    }

    public void write(CompoundTag tag) {
        // An uninitialized body writes nothing, not even the frozen flag.
        if (!this.body.initialized) {
            return;
        }
        tag.m_128347_("PuppetX", this.body.position.f_82479_);
        tag.m_128347_("PuppetY", this.body.position.f_82480_);
        tag.m_128347_("PuppetZ", this.body.position.f_82481_);
        tag.m_128379_("BodyFrozen", this.body.frozen);
    }

    public void setDesiredTarget(Vec3 target, double speed) {
        this.desiredTarget = target;
        this.body.desiredSpeed = Math.max(0.0, speed);
        // Negative speeds clamp to 0, which also clears the desire to move.
        this.hasDesiredMovement = this.body.desiredSpeed > 0.0;
    }

    public void clearDesiredMovement() {
        this.body.desiredSpeed = 0.0;
        this.body.desiredDirection = Vec3.f_82478_;
        this.hasDesiredMovement = false;
    }

    public void setFrozen(boolean frozen) {
        this.body.frozen = frozen;
        if (frozen) {
            // Freezing drops the desired movement, so unfreezing does not resume motion until a
            // new target is set.
            clearDesiredMovement();
        }
    }

    public boolean frozen() {
        return this.body.frozen;
    }

    public void integrate(CaveStalkerEntity spider, SpiderBalanceController balance, SpiderLegRig rig) {
        ensureInitialized(spider);
        // Save the previous position first; the applied velocity is measured against it after the
        // move.
        this.body.previousPosition = this.body.position;
        updateFrameVectors(spider);
        refreshDesiredDirection();

        Vec3 horizontal = Vec3.f_82478_;
        this.lastNeedsRecovery = rig.needsSupportRecovery(spider);
        int movingFeet = rig.movingFeet();
        boolean stableEnough = balance.validFeet() >= StalkerTuning.MIN_STABLE_FEET;
        // During support recovery, movement is allowed only while at least one foot, but no more
        // than the limit, is moving and no foot is searching.
        boolean safeRecoveryStep = this.lastNeedsRecovery
            && movingFeet > 0
            && movingFeet <= StalkerTuning.MAX_MOVING_LEGS
            && rig.searchingFeet() == 0;
        boolean canAdvance = stableEnough && (!this.lastNeedsRecovery || safeRecoveryStep);
        this.lastCanAdvance = canAdvance;
        this.lastFullMoveSupported = false;
        this.lastScaledMoveSupported = false;
        this.lastRequestedHorizontal = Vec3.f_82478_;
        if (!this.body.frozen && this.hasDesiredMovement && canAdvance) {
            // Speed factor: 0.34 while recovering, 0.52 while any foot moves, 0.94 when all feet
            // are planted. Example: speed 0.2, balance scale 1, all planted gives 0.188 ×
            // BODY_SPEED_TICK_SCALE.
            double movingScale = this.lastNeedsRecovery ? 0.34 : (movingFeet > 0 ? 0.52 : 0.94);
            horizontal = this.body.desiredDirection.m_82490_(this.body.desiredSpeed * balance.movementScale() * movingScale * StalkerTuning.BODY_SPEED_TICK_SCALE);
            this.lastRequestedHorizontal = horizontal;
            // The full step is tried first. If the rig rejects it, a 55% step is tried, and if
            // that fails too the horizontal move becomes zero.
            this.lastFullMoveSupported = rig.supportsBodyMove(spider, horizontal);
            if (!this.lastFullMoveSupported) {
                horizontal = horizontal.m_82490_(0.55);
                this.lastScaledMoveSupported = rig.supportsBodyMove(spider, horizontal);
                if (!this.lastScaledMoveSupported) {
                    horizontal = Vec3.f_82478_;
                }
            } else {
                this.lastScaledMoveSupported = true;
            }
        }

        // Balance corrections still apply when the body cannot advance; only freezing removes
        // them.
        Vec3 correction = this.body.frozen ? Vec3.f_82478_ : balance.supportCorrection().m_82549_(balance.heightCorrection());
        this.body.velocity = horizontal.m_82549_(correction);
        // The cap shortens the combined step and keeps its direction.
        if (this.body.velocity.m_82553_() > StalkerTuning.MAX_BODY_STEP) {
            this.body.velocity = this.body.velocity.m_82541_().m_82490_(StalkerTuning.MAX_BODY_STEP);
        }

        Vec3 beforeMove = spider.m_20182_();
        // Clearing the entity's own motion keeps leftover delta movement from adding to the puppet
        // step. It is cleared again at the end for the same reason.
        spider.m_20256_(Vec3.f_82478_);
        moveBody(spider, this.body.velocity);
        this.body.position = spider.m_20182_();
        // Velocity is recomputed from the real displacement, so collisions and step-ups show up in
        // it.
        this.body.velocity = this.body.position.m_82546_(this.body.previousPosition);
        this.lastAppliedVelocity = this.body.velocity;
        updateBlockedTicks(horizontal, beforeMove, this.body.position);
        this.lastMoveDecision = moveDecision(balance, rig, horizontal, correction);
        spider.m_20256_(Vec3.f_82478_);
    }

    public Vec3 bodyWorldPosition() {
        return this.body.position;
    }

    public Vec3 previousBodyWorldPosition() {
        return this.body.previousPosition;
    }

    public Vec3 bodyVelocity() {
        return this.body.velocity;
    }

    public Vec3 desiredTarget() {
        return this.desiredTarget;
    }

    public Vec3 desiredMoveDirection() {
        return this.body.desiredDirection;
    }

    public double desiredSpeed() {
        return this.body.desiredSpeed;
    }

    public boolean hasDesiredMovement() {
        return this.hasDesiredMovement;
    }

    public String diagnosticSummary() {
        return "bodyGate{"
            + "decision=" + this.lastMoveDecision
            + ", desired=" + this.hasDesiredMovement
            + ", frozen=" + this.body.frozen
            + ", canAdvance=" + this.lastCanAdvance
            + ", recovery=" + this.lastNeedsRecovery
            + ", fullSupported=" + this.lastFullMoveSupported
            + ", scaledSupported=" + this.lastScaledMoveSupported
            + ", desiredSpeed=" + fmt(this.body.desiredSpeed)
            + ", desiredDir=(" + fmt(this.body.desiredDirection.f_82479_) + "," + fmt(this.body.desiredDirection.f_82480_) + "," + fmt(this.body.desiredDirection.f_82481_) + ")"
            + ", requested=(" + fmt(this.lastRequestedHorizontal.f_82479_) + "," + fmt(this.lastRequestedHorizontal.f_82480_) + "," + fmt(this.lastRequestedHorizontal.f_82481_) + ")"
            + ", applied=(" + fmt(this.lastAppliedVelocity.f_82479_) + "," + fmt(this.lastAppliedVelocity.f_82480_) + "," + fmt(this.lastAppliedVelocity.f_82481_) + ")"
            + "}";
    }

    public boolean lastMovementBlocked() {
        // Only the "blocked…" decisions count; "collision-recovering" does not.
        return this.lastMoveDecision.startsWith("blocked");
    }

    public void refreshDesiredDirection() {
        Vec3 desired = this.desiredTarget.m_82546_(this.body.position).m_82542_(1.0, 0.0, 1.0);
        // Within 0.01 blocks horizontally of the target the direction becomes zero, so the body
        // stops steering.
        this.body.desiredDirection = desired.m_82556_() < 0.0001 ? Vec3.f_82478_ : desired.m_82541_();
    }

    private void updateFrameVectors(CaveStalkerEntity spider) {
        this.body.up = new Vec3(0.0, 1.0, 0.0);
        Vec3 forward = Vec3.m_82498_(0.0F, spider.m_146908_()).m_82542_(1.0, 0.0, 1.0);
        if (forward.m_82556_() < 0.0001) {
            forward = new Vec3(0.0, 0.0, 1.0);
        }
        this.body.forward = forward.m_82541_();
        // Right is forward rotated a quarter turn in the horizontal plane, so the two stay
        // perpendicular.
        this.body.right = new Vec3(this.body.forward.f_82481_, 0.0, -this.body.forward.f_82479_);
    }

    /**
     * The checks run in priority order, so the first failing gate names the decision.
     */
    private String moveDecision(SpiderBalanceController balance, SpiderLegRig rig, Vec3 horizontal, Vec3 correction) {
        if (this.body.frozen) {
            return "frozen";
        }
        if (!this.hasDesiredMovement) {
            return "no-desired-movement";
        }
        if (!this.lastCanAdvance) {
            return "blocked-canAdvance valid=" + balance.validFeet() + ", recovery=" + this.lastNeedsRecovery;
        }
        if (balance.movementScale() <= 0.0) {
            return "blocked-balance-scale";
        }
        if (this.lastRequestedHorizontal.m_82556_() > 0.0 && horizontal.m_82556_() <= 0.0000001) {
            return "blocked-supportsBodyMove";
        }
        if (this.blockedMoveTicks > 0) {
            return "collision-recovering ticks=" + this.blockedMoveTicks;
        }
        if (horizontal.m_82556_() <= 0.0000001 && correction.m_82556_() > 0.0) {
            return "support-correction-only";
        }
        return "advancing movingFeet=" + rig.movingFeet() + ", scale=" + fmt(balance.movementScale());
    }

    private void moveBody(CaveStalkerEntity spider, Vec3 velocity) {
        // A negligible horizontal part is moved directly, which lets a purely vertical correction
        // through without retries.
        if (velocity.m_165925_() <= 0.0000001) {
            spider.m_6478_(MoverType.SELF, velocity);
            return;
        }

        Vec3 start = spider.m_20182_();
        spider.m_6478_(MoverType.SELF, velocity);
        Vec3 normalResult = spider.m_20182_();
        double normalHorizontal = normalResult.m_82546_(start).m_165925_();
        double wantedHorizontal = velocity.m_165925_();
        // Squared distances are compared, so 0.35 means about 59% of the wanted horizontal
        // distance.
        if (normalHorizontal >= wantedHorizontal * 0.35) {
            return;
        }

        spider.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // After more than two blocked ticks, a 1.02 step is also tried.
        double[] stepHeights = this.blockedMoveTicks > 2 ? new double[] { 0.42, 0.74, 1.02 } : new double[] { 0.42, 0.74 };
        for (double stepHeight : stepHeights) {
            spider.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            // The vertical part is raised to at least the step height; a larger upward correction
            // is kept.
            Vec3 stepVelocity = new Vec3(velocity.f_82479_, Math.max(velocity.f_82480_, stepHeight), velocity.f_82481_);
            spider.m_6478_(MoverType.SELF, stepVelocity);
            Vec3 stepResult = spider.m_20182_();
            double stepHorizontal = stepResult.m_82546_(start).m_165925_();
            // A step is accepted if it does at least as well as the plain move and covers half the
            // squared distance, about 71% of the distance.
            if (stepHorizontal >= normalHorizontal && stepHorizontal >= wantedHorizontal * 0.5) {
                return;
            }
        }

        spider.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // The sidestep is perpendicular to the request; odd blocked counts flip its side, so
        // retries alternate directions.
        Vec3 side = new Vec3(-velocity.f_82481_, velocity.f_82480_, velocity.f_82479_);
        if (this.blockedMoveTicks % 2 == 1) {
            side = side.m_82490_(-1.0);
        }
        double horizontalLength = Math.sqrt(velocity.m_165925_());
        // Side length is min(0.11, 0.65 × horizontal length), plus the requested vertical part.
        // Example: a 0.1 request gives a 0.065 sidestep.
        Vec3 sideMove = side.m_165925_() <= 0.0000001
            ? Vec3.f_82478_
            : side.m_82542_(1.0, 0.0, 1.0).m_82541_().m_82490_(Math.min(0.11, horizontalLength * 0.65)).m_82520_(0.0, velocity.f_82480_, 0.0);
        spider.m_6478_(MoverType.SELF, sideMove);
    }

    private void updateBlockedTicks(Vec3 requestedHorizontal, Vec3 beforeMove, Vec3 afterMove) {
        if (requestedHorizontal.m_165925_() <= 0.0000001) {
            this.blockedMoveTicks = 0;
            return;
        }

        double requested = Math.sqrt(requestedHorizontal.m_165925_());
        double applied = afterMove.m_82546_(beforeMove).m_165924_();
        // Distances here are unsquared: moving under 25% of the requested distance counts as
        // blocked.
        if (applied < requested * 0.25) {
            this.blockedMoveTicks = Math.min(20, this.blockedMoveTicks + 1);
        } else {
            this.blockedMoveTicks = Math.max(0, this.blockedMoveTicks - 2);
        }
    }

    private static String fmt(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
        return String.format(Locale.ROOT, "%.3f", value);
    }
}
