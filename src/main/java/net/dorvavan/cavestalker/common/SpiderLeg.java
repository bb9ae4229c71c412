/*
 * Holds one leg's fixed layout and its changing stepping state. The constructor reads hip, rest
 * and bend values from the tuning tables at the leg's index, so the index must lie within them.
 * plant settles the foot on an anchor, search drops contact and follows a hint, and beginStep
 * starts a swing toward a new anchor. Each of these sets anchor, planted, lastTargetValid and
 * state together so they stay consistent.
 */
package net.dorvavan.cavestalker.common;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class SpiderLeg {
    public final int index;
    public final Side sideName;
    public final double side;
    public final Vec3 hipLocal;
    public final Vec3 restLocal;
    public final Vec3 bendNormalLocal;

    public SpiderFootAnchor anchor = SpiderFootAnchor.INVALID;
    public SpiderFootAnchor stepTargetAnchor = SpiderFootAnchor.INVALID;
    public Vec3 footWorld = Vec3.f_82478_;
    public Vec3 previousFootWorld = Vec3.f_82478_;
    public Vec3 plantedFootWorld = Vec3.f_82478_;
    public Vec3 desiredFootWorld = Vec3.f_82478_;
    public Vec3 stepStartWorld = Vec3.f_82478_;
    public Vec3 stepEndWorld = Vec3.f_82478_;
    public Vec3 normalWorld = new Vec3(0.0D, 1.0D, 0.0D);
    public Vec3 desiredNormalWorld = new Vec3(0.0D, 1.0D, 0.0D);
    public SurfaceHit surface = new SurfaceHit(Vec3.f_82478_, new Vec3(0.0D, 1.0D, 0.0D), Direction.UP, false);
    public LegState state = LegState.SEARCHING;

    public int stepStartTick;
    public int lastStepTick = -1000;
    public double stepT;
    public boolean initialized;
    public boolean planted;
    public boolean lastTargetValid;

    public SpiderLeg(int index) {
        this.index = index;
        this.sideName = Side.fromLegIndex(index);
        this.side = sideName.sign();
        this.hipLocal = new Vec3(StalkerTuning.HIP_X[index], StalkerTuning.HIP_Y[index], StalkerTuning.HIP_Z[index]);
        this.restLocal = new Vec3(StalkerTuning.REST_X[index], 0.0D, StalkerTuning.REST_Z[index]);
        // The bend normal leans outward on the leg's side by 0.92, with a 0.34 lift and the
        // per-leg z bias; the IK knee solve bends along it.
        this.bendNormalLocal = new Vec3(side * 0.92D, 0.34D, StalkerTuning.BEND_Z_BIAS[index]);
    }

    public boolean isMoving() {
        return state == LegState.LIFTING || state == LegState.SWINGING || state == LegState.PLACING;
    }

    public boolean hasValidAnchor() {
        // All four must hold, so a leg that is mid-step or searching never reports an anchor, even
        // if one is stored.
        return anchor.valid && planted && lastTargetValid && state == LegState.PLANTED;
    }

    /**
     * An invalid anchor still moves the foot to its position but leaves the leg SEARCHING and
     * unplanted. stepT 1 marks any step as finished.
     */
    public void plant(SpiderFootAnchor newAnchor) {
        previousFootWorld = footWorld;
        anchor = newAnchor;
        stepTargetAnchor = SpiderFootAnchor.INVALID;
        footWorld = newAnchor.worldPosition;
        plantedFootWorld = newAnchor.worldPosition;
        desiredFootWorld = newAnchor.worldPosition;
        stepEndWorld = newAnchor.worldPosition;
        normalWorld = newAnchor.worldNormal;
        desiredNormalWorld = newAnchor.worldNormal;
        surface = new SurfaceHit(newAnchor.worldPosition, newAnchor.worldNormal, newAnchor.face, newAnchor.valid);
        state = newAnchor.valid ? LegState.PLANTED : LegState.SEARCHING;
        planted = newAnchor.valid;
        initialized = true;
        lastTargetValid = newAnchor.valid;
        stepT = 1.0D;
    }

    public void search(Vec3 visualHint) {
        previousFootWorld = footWorld;
        // The foot snaps to the hint only on first use. Afterward it stays where it is, and only
        // the desired and step-end targets follow the hint.
        if (!initialized) {
            footWorld = visualHint;
        }
        anchor = SpiderFootAnchor.INVALID;
        stepTargetAnchor = SpiderFootAnchor.INVALID;
        desiredFootWorld = visualHint;
        stepEndWorld = visualHint;
        desiredNormalWorld = new Vec3(0.0D, 1.0D, 0.0D);
        normalWorld = new Vec3(0.0D, 1.0D, 0.0D);
        surface = new SurfaceHit(visualHint, normalWorld, Direction.UP, false);
        state = LegState.SEARCHING;
        planted = false;
        initialized = true;
        lastTargetValid = false;
        stepT = 0.0D;
    }

    public void beginStep(CaveStalkerEntity spider, SpiderFootAnchor target) {
        // An invalid target becomes a search at the current foot, so the foot stays put instead of
        // stepping.
        if (!target.valid) {
            search(footWorld);
            return;
        }
        previousFootWorld = footWorld;
        stepStartWorld = footWorld;
        stepEndWorld = target.worldPosition;
        desiredFootWorld = target.worldPosition;
        desiredNormalWorld = target.worldNormal;
        // The old anchor is dropped for the swing, and the target waits in stepTargetAnchor until
        // plant. Both tick fields take the spider's f_19797_ value.
        anchor = SpiderFootAnchor.INVALID;
        stepTargetAnchor = target;
        surface = new SurfaceHit(target.worldPosition, target.worldNormal, target.face, true);
        stepStartTick = spider.f_19797_;
        lastStepTick = spider.f_19797_;
        stepT = 0.0D;
        state = LegState.LIFTING;
        planted = false;
        lastTargetValid = false;
    }
}
