/*
 * Renders the cave stalker with its baked model layer, a shadow radius of 0.7 and a fixed texture,
 * and scales it by the entity's own visual scale. The model layer it bakes must be registered
 * before this renderer is built (see ClientInit).
 */
package net.dorvavan.cavestalker.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class CaveStalkerRenderer extends MobRenderer<CaveStalkerEntity, CaveStalkerModel> {
    /**
     * Every stalker instance shares this one vanilla texture, whatever its state.
     */
    private static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");

    public CaveStalkerRenderer(EntityRendererProvider.Context context) {
        super(context, new CaveStalkerModel(context.m_174023_(CaveStalkerModel.LAYER_LOCATION)), 0.7F);
    }

    @Override
    public ResourceLocation m_5478_(CaveStalkerEntity entity) {
        return TEXTURE;
    }

    @Override
    protected void m_7546_(CaveStalkerEntity entity, PoseStack poseStack, float partialTick) {
        // The same factor goes to all three axes, so the model grows or shrinks without
        // stretching.
        float scale = entity.visualScale();
        poseStack.m_85841_(scale, scale, scale);
    }

    @Override
    protected void m_7523_(CaveStalkerEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {
        super.m_7523_(entity, poseStack, ageInTicks, rotationYaw, partialTicks);
    }
}
