/*
 * Renders the cave stalker in two passes: a rigid body of fixed cubes turned by the entity's
 * procedural orientation about a shared pivot, then up to eight legs drawn from joint points
 * supplied by the entity's leg controller. m_6973_ stores the entity and sets part rotations, and
 * m_7695_ reads that stored entity, so the draw relies on m_6973_ having run first for the same
 * entity. With nothing stored, it uses the neutral tint, zero compression and eight fallback leg
 * poses. Each leg segment reuses one cube per segment type, stretched and aimed between two
 * joints, and every joint reuses the single socket cube at different scales.
 */
package net.dorvavan.cavestalker.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.dorvavan.cavestalker.CaveStalkerMod;
import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.dorvavan.cavestalker.common.LegPose;
import net.dorvavan.cavestalker.common.StalkerState;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class CaveStalkerModel extends EntityModel<CaveStalkerEntity>
{
    public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(
            new ResourceLocation(CaveStalkerMod.MODID, "cave_stalker"),
            "main"
    );

    /**
     * Model-space height in pixels that a local y of zero maps to. modelPoint subtracts the scaled
     * y from it, so a larger local y gives a smaller model y.
     */
    private static final float GROUND_Y = 22.0F;
    private static final float BODY_LOWERING_PIXELS = 5.5F;
    /**
     * Pivot in pixels for the body orientation. m_7695_ moves to it, applies the rotation and
     * moves back, so the body turns about this point instead of the model origin.
     */
    private static final float BODY_PIVOT_Y = 19.8F;
    private static final float BODY_PIVOT_Z = 0.9F;
    private final ModelPart frontBody;
    private final ModelPart abdomen;
    private final ModelPart waist;
    private final ModelPart mandibles;
    private final ModelPart leftFang;
    private final ModelPart rightFang;
    private final ModelPart bristles;
    private final ModelPart socketUnit;
    private final ModelPart coxaUnit;
    private final ModelPart femurUnit;
    private final ModelPart tibiaUnit;
    private final ModelPart tarsusUnit;
    private final ModelPart footUnit;
    /**
     * Written by m_6973_ and read by m_7695_. It holds whichever entity was passed in most
     * recently, or null before the first call.
     */
    private CaveStalkerEntity activeEntity;
    private float age;

    /**
     * Each child name must match one created in createBodyLayer, or the lookup fails when the
     * model is built.
     */
    public CaveStalkerModel(ModelPart root)
    {
        this.frontBody = root.m_171324_("front_body");
        this.abdomen = root.m_171324_("abdomen");
        this.waist = root.m_171324_("waist");
        this.mandibles = root.m_171324_("mandibles");
        this.leftFang = root.m_171324_("left_fang");
        this.rightFang = root.m_171324_("right_fang");
        this.bristles = root.m_171324_("bristles");
        this.socketUnit = root.m_171324_("socket_unit");
        this.coxaUnit = root.m_171324_("coxa_unit");
        this.femurUnit = root.m_171324_("femur_unit");
        this.tibiaUnit = root.m_171324_("tibia_unit");
        this.tarsusUnit = root.m_171324_("tarsus_unit");
        this.footUnit = root.m_171324_("foot_unit");
    }

    /**
     * Body parts carry their cubes at fixed rest pivots. The six unit parts have no offset pose
     * and cubes centred on the origin, so the render helpers can place, scale and aim them freely.
     */
    public static LayerDefinition createBodyLayer()
    {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        root.m_171599_(
                "front_body",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 0).m_171488_(-4.2F, -1.6F, -6.8F, 8.4F, 3.2F, 10.8F, new CubeDeformation(0.08F))
                        .m_171514_(0, 15).m_171488_(-2.4F, -2.25F, -4.5F, 4.8F, 0.8F, 6.5F, new CubeDeformation(0.0F))
                        .m_171514_(36, 0).m_171488_(-2.65F, -1.15F, -9.65F, 5.3F, 2.35F, 4.1F, new CubeDeformation(0.02F))
                        .m_171514_(38, 8).m_171488_(-1.9F, 0.25F, -11.25F, 3.8F, 1.45F, 2.35F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 19.9F, -3.8F)
        );
        root.m_171599_(
                "abdomen",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 25).m_171488_(-4.45F, -2.8F, -7.55F, 8.9F, 5.6F, 15.1F, new CubeDeformation(0.2F))
                        .m_171514_(0, 45).m_171488_(-2.45F, -3.75F, -4.35F, 4.9F, 1.25F, 9.0F, new CubeDeformation(0.02F))
                        .m_171514_(42, 24).m_171488_(-5.25F, -1.45F, -4.0F, 1.05F, 2.9F, 8.2F, new CubeDeformation(0.0F))
                        .m_171514_(42, 36).m_171488_(4.2F, -1.45F, -4.0F, 1.05F, 2.9F, 8.2F, new CubeDeformation(0.0F))
                        .m_171514_(31, 45).m_171488_(-2.75F, -1.95F, 6.55F, 5.5F, 3.0F, 2.55F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 19.8F, 7.0F)
        );
        root.m_171599_(
                "waist",
                CubeListBuilder.m_171558_()
                        .m_171514_(54, 0).m_171488_(-2.05F, -1.15F, -1.85F, 4.1F, 2.3F, 3.7F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 19.9F, 1.1F)
        );
        root.m_171599_(
                "mandibles",
                CubeListBuilder.m_171558_()
                        .m_171514_(52, 8).m_171488_(-3.2F, -0.8F, -16.5F, 6.4F, 2.4F, 3.1F, new CubeDeformation(0.03F))
                        .m_171514_(52, 14).m_171488_(-2.4F, 1.0F, -17.8F, 4.8F, 1.6F, 1.9F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 19.7F, 0.0F)
        );
        // The two fangs mirror each other in x position and in the second rotation value. m_6973_
        // rewrites both rotations every frame, starting from these same base values of 0.34 and
        // ±0.22.
        root.m_171599_(
                "left_fang",
                CubeListBuilder.m_171558_()
                        .m_171514_(60, 18).m_171488_(-0.35F, -0.1F, -0.35F, 0.7F, 2.7F, 0.7F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(-1.75F, 20.7F, -18.6F, 0.34F, 0.0F, -0.22F)
        );
        root.m_171599_(
                "right_fang",
                CubeListBuilder.m_171558_()
                        .m_171514_(60, 18).m_171488_(-0.35F, -0.1F, -0.35F, 0.7F, 2.7F, 0.7F, new CubeDeformation(0.0F)),
                PartPose.m_171423_(1.75F, 20.7F, -18.6F, 0.34F, 0.0F, 0.22F)
        );
        root.m_171599_(
                "bristles",
                CubeListBuilder.m_171558_()
                        .m_171514_(54, 48).m_171488_(-6.7F, -4.3F, 4.2F, 0.6F, 2.4F, 0.6F, new CubeDeformation(0.0F))
                        .m_171514_(58, 48).m_171488_(6.1F, -4.3F, 4.2F, 0.6F, 2.4F, 0.6F, new CubeDeformation(0.0F))
                        .m_171514_(54, 54).m_171488_(-5.2F, -4.8F, 10.2F, 0.6F, 2.0F, 0.6F, new CubeDeformation(0.0F))
                        .m_171514_(58, 54).m_171488_(4.6F, -4.8F, 10.2F, 0.6F, 2.0F, 0.6F, new CubeDeformation(0.0F)),
                PartPose.m_171419_(0.0F, 19.4F, 0.0F)
        );

        // The socket cube has equal sides centred on the origin, so a uniform scale in
        // renderSocket or renderJoint grows it evenly around the joint point.
        root.m_171599_(
                "socket_unit",
                CubeListBuilder.m_171558_()
                        .m_171514_(0, 57).m_171488_(-0.74F, -0.74F, -0.74F, 1.48F, 1.48F, 1.48F, new CubeDeformation(0.0F)),
                PartPose.f_171404_
        );
        // Segment cubes are exactly 1.0 deep along z and centred on the origin. Scaling z by a
        // segment's length in renderSegment therefore makes the cube span exactly that length,
        // centred on the midpoint.
        root.m_171599_(
                "coxa_unit",
                CubeListBuilder.m_171558_()
                        .m_171514_(8, 56).m_171488_(-0.86F, -0.86F, -0.5F, 1.72F, 1.72F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.f_171404_
        );
        root.m_171599_(
                "femur_unit",
                CubeListBuilder.m_171558_()
                        .m_171514_(18, 56).m_171488_(-0.98F, -0.98F, -0.5F, 1.96F, 1.96F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.f_171404_
        );
        root.m_171599_(
                "tibia_unit",
                CubeListBuilder.m_171558_()
                        .m_171514_(28, 56).m_171488_(-0.76F, -0.76F, -0.5F, 1.52F, 1.52F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.f_171404_
        );
        root.m_171599_(
                "tarsus_unit",
                CubeListBuilder.m_171558_()
                        .m_171514_(37, 57).m_171488_(-0.48F, -0.48F, -0.5F, 0.96F, 0.96F, 1.0F, new CubeDeformation(0.0F)),
                PartPose.f_171404_
        );
        // The foot cube is flat and not one unit deep, so renderFoot only scales it uniformly
        // rather than stretching it.
        root.m_171599_(
                "foot_unit",
                CubeListBuilder.m_171558_()
                        .m_171514_(44, 56).m_171488_(-0.46F, -0.14F, -0.68F, 0.92F, 0.28F, 1.36F, new CubeDeformation(0.0F)),
                PartPose.f_171404_
        );

        return LayerDefinition.m_171565_(mesh, 72, 64);
    }

    /**
     * tension is 1 only in the THREATENED or BITE state and 0 otherwise, so the pose switches
     * between two fixed sets of values instead of easing between them.
     */
    @Override
    public void m_6973_(CaveStalkerEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch)
    {
        this.activeEntity = entity;
        this.age = ageInTicks;
        float tension = entity.state() == StalkerState.THREATENED || entity.state() == StalkerState.BITE ? 1.0F : 0.0F;
        // Slow sine breathing with an amplitude of 0.030. At ageInTicks 16.5 the argument is about
        // 1.57, so breathe peaks near 0.030.
        float breathe = Mth.m_14031_(ageInTicks * 0.095F) * 0.030F;

        // Every rotation this method touches is reassigned on each call, so values never
        // accumulate across frames. With tension 1, frontBody's first rotation becomes -0.09 and
        // the waist's becomes 0.055.
        this.frontBody.f_104203_ = -0.035F - tension * 0.055F;
        this.frontBody.f_104204_ = 0.0F;
        this.frontBody.f_104205_ = 0.0F;
        this.waist.f_104203_ = 0.025F + tension * 0.030F;
        this.waist.f_104204_ = 0.0F;
        this.waist.f_104205_ = 0.0F;
        // The abdomen combines breathing with a separate, slower sway (rate 0.052, amplitude
        // 0.018) on another axis, so the two motions drift out of phase.
        this.abdomen.f_104203_ = 0.045F + breathe - tension * 0.025F;
        this.abdomen.f_104204_ = 0.0F;
        this.abdomen.f_104205_ = Mth.m_14031_(ageInTicks * 0.052F) * 0.018F;
        this.mandibles.f_104203_ = tension * 0.080F;
        // With tension 1, both fangs' first rotation rises from 0.34 to 0.52, and the second
        // spreads from ∓0.22 to ∓0.28, opening them symmetrically.
        this.leftFang.f_104203_ = 0.34F + tension * 0.18F;
        this.rightFang.f_104203_ = 0.34F + tension * 0.18F;
        this.leftFang.f_104205_ = -0.22F - tension * 0.06F;
        this.rightFang.f_104205_ = 0.22F + tension * 0.06F;
        this.bristles.f_104203_ = breathe * 0.45F;
    }

    /**
     * threat repeats the tension rule from m_6973_ but is recomputed from the stored entity. It
     * chooses between a neutral tint at 0 and a redder one at 1, for example R moves from 0.145 to
     * 0.170 and G from 0.112 to 0.074.
     */
    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha)
    {
        CaveStalkerEntity entity = this.activeEntity;
        float threat = entity != null && (entity.state() == StalkerState.THREATENED || entity.state() == StalkerState.BITE) ? 1.0F : 0.0F;
        float bodyR = Mth.m_14179_(threat, 0.145F, 0.170F);
        float bodyG = Mth.m_14179_(threat, 0.112F, 0.074F);
        float bodyB = Mth.m_14179_(threat, 0.084F, 0.056F);

        // Compression offsets the pivot by compression × 0.1 blocks in y. For example, 0.5 gives
        // 0.05 blocks, about 0.8 pixels, and with no entity the offset is 0.
        float compression = entity == null ? 0.0F : entity.locomotionController().compression();
        poseStack.m_85836_();
        // Dividing pixels by 16 converts them to blocks. This move and the one after the rotation
        // form a pair, so the body turns about the pivot.
        poseStack.m_85837_(0.0, BODY_PIVOT_Y / 16.0F + compression * 0.1, BODY_PIVOT_Z / 16.0F);
        if (entity != null)
        {
            // rendererYaw is a rotation of 180 minus the entity yaw. Composing its inverse with
            // the procedural world orientation leaves only the body rotation relative to that yaw
            // frame, and that is what gets applied.
            Quaternionf rendererYaw = new Quaternionf().rotationY((float) Math.toRadians(180.0F - entity.m_146908_()));
            Quaternionf desiredModelWorld = new Quaternionf(entity.proceduralOrientation());
            Quaternionf relativeBody = rendererYaw.invert().mul(desiredModelWorld).normalize();
            poseStack.m_252781_(relativeBody);
        }
        poseStack.m_85837_(0.0, -BODY_PIVOT_Y / 16.0F, -BODY_PIVOT_Z / 16.0F);
        // The abdomen takes the body tint darkened per channel (×0.86, ×0.82, ×0.78). The waist,
        // mandibles, bristles and fangs use fixed colours that ignore threat.
        this.abdomen.m_104306_(poseStack, buffer, packedLight, packedOverlay, bodyR * 0.86F, bodyG * 0.82F, bodyB * 0.78F, alpha);
        this.waist.m_104306_(poseStack, buffer, packedLight, packedOverlay, 0.086F, 0.066F, 0.050F, alpha);
        this.frontBody.m_104306_(poseStack, buffer, packedLight, packedOverlay, bodyR, bodyG, bodyB, alpha);
        this.mandibles.m_104306_(poseStack, buffer, packedLight, packedOverlay, 0.100F, 0.072F, 0.054F, alpha);
        this.bristles.m_104306_(poseStack, buffer, packedLight, packedOverlay, 0.072F, 0.056F, 0.044F, alpha);
        this.leftFang.m_104306_(poseStack, buffer, packedLight, packedOverlay, 0.58F, 0.52F, 0.42F, alpha);
        this.rightFang.m_104306_(poseStack, buffer, packedLight, packedOverlay, 0.58F, 0.52F, 0.42F, alpha);
        // Legs are drawn after this stack entry is closed, so the body rotation and compression
        // offset never apply to leg points.
        poseStack.m_85849_();

        LegPose[] poses = entity == null ? fallbackPoses() : entity.legController().poses();
        boolean debug = entity != null && entity.debugEnabled();
        // The loop bound is min(8, activeLegCount), so no more than eight legs are drawn, and a
        // smaller count skips the higher indices.
        int activeLegs = entity == null ? 8 : entity.legController().activeLegCount();
        for (int i = 0; i < Math.min(8, activeLegs); i++)
        {
            renderLeg(poses[i], i, poseStack, buffer, packedLight, packedOverlay, alpha, debug);
        }
    }

    /**
     * Converts the five joint points to model pixels, then draws the hip socket, four stretched
     * segments with a joint cube between each pair, and the foot. Each segment gets its own
     * thickness: 1.56, 1.68, 1.26 and 0.84.
     */
    private void renderLeg(LegPose pose, int index, PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float alpha, boolean debug)
    {
        Vec3 hip = modelPoint(pose.hip);
        Vec3 upper = modelPoint(pose.upper);
        Vec3 knee = modelPoint(pose.knee);
        Vec3 ankle = modelPoint(pose.ankle);
        Vec3 foot = modelPoint(pose.foot);
        // Even-indexed legs have their red scaled by 0.92, so alternating legs read differently. A
        // lifted leg adds 0.010 to every channel of all four segments, and an unreachable target
        // adds 0.008 more to the last two. For leg 0 lifted and unreachable, tibia red is 0.084 ×
        // 0.92 + 0.018 ≈ 0.0953.
        float sideShade = index % 2 == 0 ? 0.92F : 1.0F;
        float searchLift = pose.planted ? 0.0F : 0.010F;
        float reachLift = pose.reachable ? 0.0F : 0.008F;

        renderSocket(hip, poseStack, buffer, packedLight, packedOverlay, debug, alpha);
        renderSegment(hip, upper, this.coxaUnit, poseStack, buffer, packedLight, packedOverlay, 0.105F * sideShade + searchLift, 0.078F + searchLift, 0.058F + searchLift, 1.56F, alpha);
        renderJoint(upper, 0.48F, poseStack, buffer, packedLight, packedOverlay, debug, alpha);
        renderSegment(upper, knee, this.femurUnit, poseStack, buffer, packedLight, packedOverlay, 0.096F * sideShade + searchLift, 0.070F + searchLift, 0.052F + searchLift, 1.68F, alpha);
        renderJoint(knee, 0.42F, poseStack, buffer, packedLight, packedOverlay, debug, alpha);
        renderSegment(knee, ankle, this.tibiaUnit, poseStack, buffer, packedLight, packedOverlay, 0.084F * sideShade + searchLift + reachLift, 0.064F + searchLift + reachLift, 0.050F + searchLift + reachLift, 1.26F, alpha);
        renderJoint(ankle, 0.34F, poseStack, buffer, packedLight, packedOverlay, debug, alpha);
        renderSegment(ankle, foot, this.tarsusUnit, poseStack, buffer, packedLight, packedOverlay, 0.074F * sideShade + searchLift + reachLift, 0.058F + searchLift + reachLift, 0.046F + searchLift + reachLift, 0.84F, alpha);
        renderFoot(foot, poseStack, buffer, packedLight, packedOverlay, pose.planted, debug, alpha);
    }

    /**
     * Builds eight new poses from LegPose.fallback on each call; it is reached only when no entity
     * is stored.
     */
    private static LegPose[] fallbackPoses()
    {
        LegPose[] poses = new LegPose[8];
        for (int i = 0; i < poses.length; i++)
        {
            poses[i] = LegPose.fallback(i);
        }
        return poses;
    }

    /**
     * Converts a local point in blocks to model pixels: x and z are multiplied by 16, and y is
     * flipped against GROUND_Y. For example, (0.25, 0.5, -0.1) becomes (4, 14, -1.6).
     */
    private static Vec3 modelPoint(Vec3 local)
    {
        return new Vec3(local.f_82479_ * 16.0, GROUND_Y - local.f_82480_ * 16.0, local.f_82481_ * 16.0);
    }

    /**
     * At scale 1.44 the socket cube's 1.48 side becomes about 2.13 pixels, larger than any joint
     * cube. Debug mode swaps in a blue tint.
     */
    private void renderSocket(Vec3 point, PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, boolean debug, float alpha)
    {
        poseStack.m_85836_();
        poseStack.m_85837_(point.f_82479_ / 16.0, point.f_82480_ / 16.0, point.f_82481_ / 16.0);
        poseStack.m_85841_(1.44F, 1.44F, 1.44F);
        if (debug)
        {
            this.socketUnit.m_104306_(poseStack, buffer, packedLight, packedOverlay, 0.18F, 0.42F, 0.85F, alpha);
        }
        else
        {
            this.socketUnit.m_104306_(poseStack, buffer, packedLight, packedOverlay, 0.105F, 0.076F, 0.056F, alpha);
        }
        poseStack.m_85849_();
    }

    /**
     * Reuses the socket cube at a per-joint scale of 0.48, 0.42 and 0.34 from the hip outward. At
     * 0.48 the side is about 0.71 pixels.
     */
    private void renderJoint(Vec3 point, float scale, PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, boolean debug, float alpha)
    {
        poseStack.m_85836_();
        poseStack.m_85837_(point.f_82479_ / 16.0, point.f_82480_ / 16.0, point.f_82481_ / 16.0);
        poseStack.m_85841_(scale, scale, scale);
        if (debug)
        {
            this.socketUnit.m_104306_(poseStack, buffer, packedLight, packedOverlay, 0.20F, 0.55F, 0.95F, alpha);
        }
        else
        {
            this.socketUnit.m_104306_(poseStack, buffer, packedLight, packedOverlay, 0.095F, 0.070F, 0.052F, alpha);
        }
        poseStack.m_85849_();
    }

    /**
     * Places the cube at the segment midpoint, aims it along delta and stretches it to the segment
     * length. Segments shorter than 0.001 pixels are skipped because they have no direction to aim
     * along.
     */
    private void renderSegment(Vec3 start, Vec3 end, ModelPart part, PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, float r, float g, float b, float thickness, float alpha)
    {
        Vec3 delta = end.m_82546_(start);
        double length = delta.m_82553_();
        if (length < 0.001)
        {
            return;
        }
        Vec3 midpoint = start.m_82549_(delta.m_82490_(0.5));
        poseStack.m_85836_();
        poseStack.m_85837_(midpoint.f_82479_ / 16.0, midpoint.f_82480_ / 16.0, midpoint.f_82481_ / 16.0);

        // Yaw is atan2(x, z) and pitch is the negated elevation above the horizontal plane. For
        // delta (0, 3, 4), yaw is 0, pitch is -atan2(3, 4) ≈ -0.6435 and the length is 5.
        float yaw = (float) Math.atan2(delta.f_82479_, delta.f_82481_);
        float pitch = (float) -Math.atan2(delta.f_82480_, Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_));
        poseStack.m_252781_(Axis.f_252436_.m_252961_(yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252961_(pitch));
        // Thickness scales the two cross axes. Because the cube is one unit deep, scaling z by
        // length makes the segment exactly length pixels long, so it meets both joint points.
        poseStack.m_85841_(thickness, thickness, (float) length);
        part.m_104306_(poseStack, buffer, packedLight, packedOverlay, r, g, b, alpha);
        poseStack.m_85849_();
    }

    /**
     * Planted feet draw at scale 0.86 and lifted ones at 0.76. Each state has its own debug tint,
     * and outside debug a lifted foot is slightly lighter than a planted one.
     */
    private void renderFoot(Vec3 foot, PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay, boolean planted, boolean debug, float alpha)
    {
        poseStack.m_85836_();
        poseStack.m_85837_(foot.f_82479_ / 16.0, foot.f_82480_ / 16.0, foot.f_82481_ / 16.0);
        poseStack.m_85841_(planted ? 0.86F : 0.76F, planted ? 0.86F : 0.76F, planted ? 0.86F : 0.76F);
        if (debug)
        {
            this.footUnit.m_104306_(poseStack, buffer, packedLight, packedOverlay, planted ? 0.08F : 0.75F, planted ? 0.55F : 0.28F, 0.90F, alpha);
        }
        else
        {
            this.footUnit.m_104306_(poseStack, buffer, packedLight, packedOverlay, planted ? 0.085F : 0.120F, planted ? 0.072F : 0.100F, planted ? 0.056F : 0.078F, alpha);
        }
        poseStack.m_85849_();
    }
}
