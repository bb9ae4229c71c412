/*
 * Wires the client side: mod-bus listeners for the model layer and the renderer, plus the debug
 * capture handler on the Forge bus.
 */
package net.dorvavan.cavestalker.client;

import net.dorvavan.cavestalker.common.CSContent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ClientInit {
    private ClientInit() {
    }

    public static void init(IEventBus modBus) {
        // The layer definition registered here is what CaveStalkerRenderer bakes through
        // LAYER_LOCATION, so the renderer fails to build without it.
        modBus.addListener(ClientInit::registerLayerDefinitions);
        modBus.addListener(ClientInit::registerRenderers);
        MinecraftForge.EVENT_BUS.register(new DebugAutoCapture());
    }

    private static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
        event.registerLayerDefinition(CaveStalkerModel.LAYER_LOCATION, CaveStalkerModel::createBodyLayer);
    }

    private static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(CSContent.CAVE_STALKER.get(), CaveStalkerRenderer::new);
    }
}
