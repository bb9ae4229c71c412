// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.EntityModelSet: the registered layer definitions, baked on request.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

public class EntityModelSet {
    /**
     * Static here; Minecraft's set keeps per-instance roots reloaded with resources.
     */
    private static final Map<ModelLayerLocation, LayerDefinition> LAYERS = new LinkedHashMap<>();

    /** Stand-in plumbing: filled by EntityRenderersEvent.RegisterLayerDefinitions. */
    public static void register(ModelLayerLocation location, LayerDefinition definition) {
        if (LAYERS.containsKey(location)) {
            throw new IllegalStateException("Duplicate layer definition: " + location);
        }
        LAYERS.put(location, definition);
    }

    /** bakeLayer: a fresh ModelPart tree for a registered layer. */
    public ModelPart bakeLayer(ModelLayerLocation location) {
        LayerDefinition definition = LAYERS.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No model for layer " + location);
        }
        return definition.bakeRoot();
    }
}
