/*
 * Computes a small body pitch and roll from how high the leg anchors sit in the crawl frame, and
 * eases toward them for smooth rendering. Each update rebuilds the frame from world up and a
 * heading taken from desired movement, then body velocity, then yaw. It then clamps the target
 * angles to ±8 degrees and moves the stored angles at most 0.75 degrees toward them. beginTick
 * must run before update so the old values hold the previous pose for partial-tick interpolation.
 */
package net.dorvavan.cavestalker.common;

import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class SpiderBodyPoseController {
    private static final Vec3 WORLD_UP = new Vec3(0.0, 1.0, 0.0);

    private SpiderCrawlFrame frame = new SpiderCrawlFrame(Vec3.f_82478_, new Vec3(1.0, 0.0, 0.0), WORLD_UP, new Vec3(0.0, 0.0, 1.0));
    private float bodyPitch;
    private float bodyRoll;
    private float oldBodyPitch;
    private float oldBodyRoll;

    public void beginTick() {
        this.oldBodyPitch = this.bodyPitch;
        this.oldBodyRoll = this.bodyRoll;
    }

    public void update(CaveStalkerEntity spider, List<SpiderLeg> legs, SpiderSurfaceProbe probe) {
        this.frame = SpiderCrawlFrame.from(spider, WORLD_UP, forwardHint(spider));

        float targetPitch = supportPitch(legs, this.frame);
        float targetRoll = supportRoll(legs, this.frame);
        // Example: bodyPitch 0 and target 5 gives 0.75 after one update and reaches 5 after seven.
        this.bodyPitch = approach(this.bodyPitch, Mth.m_14036_(targetPitch, -8.0F, 8.0F), 0.75F);
        this.bodyRoll = approach(this.bodyRoll, Mth.m_14036_(targetRoll, -8.0F, 8.0F), 0.75F);
    }

    public SpiderCrawlFrame frame() {
        return this.frame;
    }

    /**
     * Always returns the fixed world up vector; nothing here smooths it.
     */
    public Vec3 smoothedUp() {
        return WORLD_UP;
    }

    public float bodyPitch(float partialTick) {
        return Mth.m_14179_(partialTick, this.oldBodyPitch, this.bodyPitch);
    }

    public float bodyRoll(float partialTick) {
        return Mth.m_14179_(partialTick, this.oldBodyRoll, this.bodyRoll);
    }

    private static Vec3 forwardHint(CaveStalkerEntity spider) {
        Vec3 movement = spider.locomotionController().puppet().desiredMoveDirection();
        // Falls back to actual body velocity when desired horizontal speed is under 0.02 per tick
        // (squared 0.0004).
        if (movement.m_165925_() <= 0.0004) {
            movement = spider.locomotionController().puppet().bodyVelocity();
        }
        Vec3 flat = new Vec3(movement.f_82479_, 0.0, movement.f_82481_);
        if (flat.m_82556_() < 0.0001) {
            // With no usable motion, the heading comes from the entity yaw, flattened to the
            // horizontal plane; a straight +z is the last resort.
            flat = Vec3.m_82498_(0.0F, spider.m_146908_()).m_82542_(1.0, 0.0, 1.0);
        }
        return flat.m_82556_() < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : flat.m_82541_();
    }

    private static float supportPitch(List<SpiderLeg> legs, SpiderCrawlFrame frame) {
        // Legs 0–3 count as front and 4–7 as back, so the list must hold at least eight legs.
        double front = avgLocalY(legs, frame, 0, 1, 2, 3);
        double back = avgLocalY(legs, frame, 4, 5, 6, 7);
        // Scaled-down lean in degrees. Example: front anchors 0.5 above back gives atan2(0.5, 3) ≈
        // 9.46°, times 0.18 ≈ 1.70°.
        return (float) Math.toDegrees(Math.atan2(front - back, 3.0)) * 0.18F;
    }

    private static float supportRoll(List<SpiderLeg> legs, SpiderCrawlFrame frame) {
        // Even indices count as left and odd as right; a higher right side gives positive roll.
        double left = avgLocalY(legs, frame, 0, 2, 4, 6);
        double right = avgLocalY(legs, frame, 1, 3, 5, 7);
        return (float) Math.toDegrees(Math.atan2(right - left, 3.0)) * 0.18F;
    }

    private static double avgLocalY(List<SpiderLeg> legs, SpiderCrawlFrame frame, int index0, int index1, int index2, int index3) {
        double sum = 0.0;
        int count = 0;
        int[] indices = new int[] { index0, index1, index2, index3 };
        for (int index : indices) {
            SpiderLeg leg = legs.get(index);
            // Legs without a valid anchor are skipped; if all four are skipped the average is 0,
            // which adds no tilt.
            if (leg.hasValidAnchor()) {
                sum += frame.worldToLocal(leg.anchor.worldPosition).f_82480_;
                count++;
            }
        }
        return count == 0 ? 0.0 : sum / count;
    }

    private static float approach(float value, float target, float maxStep) {
        return value + Mth.m_14036_(target - value, -maxStep, maxStep);
    }
}
