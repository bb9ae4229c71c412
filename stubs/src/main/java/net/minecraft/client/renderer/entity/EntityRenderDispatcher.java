// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher: owns the baked renderers, draws entities.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class EntityRenderDispatcher {
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();

    /** setRenderHitBoxes */
    public void m_114473_(boolean renderHitBoxes) {
    }

    /**
     * Stand-in plumbing: builds every registered renderer (EntityRenderers) against the registered
     * layer definitions (EntityModelSet). Call after RegisterLayerDefinitions and RegisterRenderers.
     */
    public void bake() {
        renderers = EntityRenderers.createEntityRenderers(new EntityRendererProvider.Context(this, new EntityModelSet()));
    }

    /** Stand-in plumbing: the renderer for a type, or null when none was registered. */
    public EntityRenderer<?> getRenderer(EntityType<?> type) {
        return renderers.get(type);
    }

    /**
     * Stand-in plumbing: draws one entity at (x, y, z) relative to the camera with the renderer of its type.
     * Returns false when the type has no renderer.
     */
    @SuppressWarnings("unchecked")
    public <E extends Entity> boolean render(E entity, double x, double y, double z, float partialTick,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = (EntityRenderer<? super E>) renderers.get(entity.getType());
        if (renderer == null) {
            return false;
        }
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        // Only the renderer's own drawing here; Minecraft's dispatcher also applies the render
        // offset and draws shadow, fire and hit boxes.
        renderer.render(entity, entity.m_146908_(), partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
        return true;
    }
}
