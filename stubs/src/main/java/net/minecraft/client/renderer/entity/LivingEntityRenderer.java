// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.LivingEntityRenderer: rotate, scale, animate, then draw the model.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    /** Plain: no hurt/white flash overlay. */
    private static final int NO_OVERLAY = 0;
    protected M model;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
    }

    /**
     * Yaw is the entity's yaw (the mod's model removes exactly 180 - yRot again). Model space has Y growing
     * downward with the ground 24 px (1.5 blocks) below the origin, hence the flip and the 1.501 shift.
     */
    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        poseStack.m_85836_();
        float ageInTicks = entity.f_19797_ + partialTick;
        m_7523_(entity, poseStack, ageInTicks, yaw, partialTick);
        poseStack.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, poseStack, partialTick);
        poseStack.m_85837_(0.0, -1.501F, 0.0);
        // Zero limb swing and head angles; Minecraft derives them from the entity's movement and
        // head turn.
        model.m_6973_(entity, 0.0F, 0.0F, ageInTicks, 0.0F, 0.0F);
        VertexConsumer buffer = buffers.getBuffer(m_5478_(entity));
        model.m_7695_(poseStack, buffer, packedLight, NO_OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.m_85849_();
        super.render(entity, yaw, partialTick, poseStack, buffers, packedLight);
    }

    /** setupRotations: turns the model to face 180 - yaw. */
    protected void m_7523_(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {
        poseStack.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180.0F - rotationYaw)));
    }

    /** scale: none by default. */
    protected void m_7546_(T entity, PoseStack poseStack, float partialTick) {
    }
}
