// Stand-in for Forge 47's net.minecraftforge.fml.ModLoader: constructs a @Mod class and posts the mod-bus loading events in order.
package net.minecraftforge.fml;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private static final Map<Class<?>, IEventBus> LOADED = new HashMap<>();

    private ModLoader() {
    }

    /**
     * Stand-in plumbing: loads a mod once per JVM (later calls return the same bus). Order:
     * constructor (FMLEnvironment.dist must already be set) -> RegisterEvent -> EntityAttributeCreationEvent
     * -> SpawnPlacementRegisterEvent -> BuildCreativeModeTabContentsEvent (spawn eggs tab) -> on the client,
     * RegisterLayerDefinitions then RegisterRenderers (then the client start calls Minecraft.m_91290_().bake()).
     */
    public static IEventBus loadMod(Class<?> modClass) {
        IEventBus loaded = LOADED.get(modClass);
        if (loaded != null) {
            return loaded;
        }
        IEventBus bus = FMLJavaModLoadingContext.construct(modClass);
        LOADED.put(modClass, bus);
        bus.post(new RegisterEvent());
        bus.post(new EntityAttributeCreationEvent());
        bus.post(new SpawnPlacementRegisterEvent());
        // Only the spawn eggs tab is built here; Forge posts this event once per creative tab.
        bus.post(new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256731_));
        if (FMLEnvironment.dist == Dist.CLIENT) {
            bus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
            bus.post(new EntityRenderersEvent.RegisterRenderers());
        }
        return bus;
    }
}
