/*
 * Tracks a spider's fall-and-recovery state and eases the extra body pitch, roll and compression
 * that go with it. Each tick, beginTick saves the current pose as the previous one. Then update
 * reads grip and foot data from the locomotion controller, picks the next state and moves the pose
 * toward that state's targets. extraPitch and extraRoll pass partialTick with the saved and
 * current values, and controlScale turns the state into a movement multiplier.
 */
package net.dorvavan.cavestalker.common;

import net.minecraft.util.Mth;

public final class SpiderFallRecoveryController {
    private SpiderLocomotionState state = SpiderLocomotionState.GROUNDED;
    private SpiderLocomotionState previousState = SpiderLocomotionState.GROUNDED;
    private int stateTicks;

    private float previousPitch;
    private float pitch;
    private float previousRoll;
    private float roll;
    private float compression;

    public void beginTick() {
        previousPitch = pitch;
        previousRoll = roll;
    }

    public void update(CaveStalkerEntity spider, SpiderBalanceController balance) {
        // After this line, previousState holds the state from before this call, whether or not a
        // transition happens.
        previousState = state;
        SpiderLocomotionController locomotion = spider.locomotionController();
        boolean grip = locomotion.proceduralPhysicalGrip(spider);
        int requiredFeet = locomotion.proceduralRequiredGripFeet(spider);
        int supportingFeet = locomotion.proceduralSupportingFeet(spider);
        int airborneTicks = locomotion.proceduralAirborneTicks(spider);
        int landingTicks = locomotion.proceduralLandingTicks(spider);

        SpiderLocomotionState next;
        // && binds before ||, so landing ticks alone force RECOVERING, while regained grip does so
        // only from FALLING or LOST_BALANCE; a spider that catches itself passes through recovery
        // first.
        if (landingTicks > 0 || grip && (state == SpiderLocomotionState.FALLING || state == SpiderLocomotionState.LOST_BALANCE)) {
            next = SpiderLocomotionState.RECOVERING;
        } else if (!grip) {
            // Losing grip gives LOST_BALANCE for the first airborne ticks and FALLING from the
            // third on: 2 ticks gives LOST_BALANCE, 3 gives FALLING.
            next = airborneTicks >= 3 ? SpiderLocomotionState.FALLING : SpiderLocomotionState.LOST_BALANCE;
        } else if (supportingFeet >= requiredFeet + 1 && !balance.unstable()) {
            next = SpiderLocomotionState.GROUNDED;
        } else {
            next = SpiderLocomotionState.BRACING;
        }

        if (next != state) {
            state = next;
            stateTicks = 0;
        } else {
            stateTicks++;
        }

        float targetPitch = 0.0F;
        float targetRoll = 0.0F;
        float targetCompression = 0.0F;
        switch (state) {
            case LOST_BALANCE -> {
                targetPitch = grip ? 0.0F : 6.0F;
                targetRoll = grip ? 0.0F : (float) Mth.m_14008_(balance.unsupportedDirection().f_82479_ * 7.0D, -7.0D, 7.0D);
            }
            case FALLING -> {
                targetPitch = 18.0F;
                targetRoll = (spider.m_19879_() & 1) == 0 ? 8.0F : -8.0F;
            }
            case RECOVERING -> {
                targetPitch = grip ? -2.5F : -6.0F;
                // Compression grows with landing ticks and is capped: 7 ticks gives 0.08 + 0.5 ×
                // 0.48 = 0.32, while 14 ticks would give 0.56 and is held at 0.55.
                targetCompression = Math.min(0.55F, 0.08F + landingTicks / 14.0F * 0.48F);
            }
            case BRACING -> {
                targetPitch = 0.0F;
                targetRoll = 0.0F;
            }
            case GROUNDED -> {
            }
        }

        // Each value closes a fixed fraction of its remaining gap per tick, more slowly while
        // falling: from pitch 0 toward 18 at 0.24, the first step reaches 4.32.
        float poseBlend = state == SpiderLocomotionState.FALLING ? 0.24F : 0.32F;
        pitch += (targetPitch - pitch) * poseBlend;
        roll += (targetRoll - roll) * poseBlend;
        compression += (targetCompression - compression) * (state == SpiderLocomotionState.RECOVERING ? 0.46F : 0.30F);
    }

    public SpiderLocomotionState state() {
        return state;
    }

    public SpiderLocomotionState previousState() {
        return previousState;
    }

    public int stateTicks() {
        return stateTicks;
    }

    public float extraPitch(float partialTick) {
        return Mth.m_14179_(partialTick, previousPitch, pitch);
    }

    public float extraRoll(float partialTick) {
        return Mth.m_14179_(partialTick, previousRoll, roll);
    }

    public float compression() {
        return compression;
    }

    /**
     * FALLING removes control, while RECOVERING and LOST_BALANCE allow a fixed fraction; GROUNDED
     * and BRACING defer to the balance controller.
     */
    public double controlScale(SpiderBalanceController balance) {
        return switch (state) {
            case FALLING -> 0.0D;
            case RECOVERING -> 0.35D;
            case LOST_BALANCE -> 0.10D;
            default -> balance.movementScale();
        };
    }

    /**
     * A null state becomes GROUNDED. The tick count restarts, but pitch, roll and compression keep
     * easing from their current values.
     */
    public void forceState(SpiderLocomotionState forcedState) {
        previousState = state;
        state = forcedState == null ? SpiderLocomotionState.GROUNDED : forcedState;
        stateTicks = 0;
    }
}
