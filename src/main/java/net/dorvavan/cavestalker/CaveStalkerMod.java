/*
 * Bootstraps the mod: the constructor attaches the entity, item and sound registries in CSContent
 * to the mod event bus, adds three listeners to that bus, registers four handler classes on the
 * global Forge bus, and runs client setup only on the client. The three listeners fire later
 * during loading, and each resolves a CSContent entry through `.get()`. They therefore rely on the
 * registries having been attached here first, before the bus fires its events.
 */
package net.dorvavan.cavestalker;

import com.mojang.logging.LogUtils;

import net.dorvavan.cavestalker.client.ClientInit;
import net.dorvavan.cavestalker.common.CSContent;
import net.dorvavan.cavestalker.common.CaveStalkerCommands;
import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.dorvavan.cavestalker.common.CaveStalkerSpawnGuard;
import net.dorvavan.cavestalker.common.CaveStalkerTestRig;
import net.dorvavan.cavestalker.common.DebugScene;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(CaveStalkerMod.MODID)
public final class CaveStalkerMod
{
    /**
     * Mod id, also used as the namespace for resource locations such as the model layer in
     * CaveStalkerModel.
     */
    public static final String MODID = "cavestalker";
    public static final Logger LOGGER = LogUtils.getLogger();

    public CaveStalkerMod()
    {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        CSContent.ENTITY_TYPES.register(modBus);
        CSContent.ITEMS.register(modBus);
        CSContent.SOUND_EVENTS.register(modBus);
        modBus.addListener(this::registerAttributes);
        modBus.addListener(this::registerSpawnPlacements);
        modBus.addListener(this::addCreativeTabContents);

        MinecraftForge.EVENT_BUS.register(CaveStalkerSpawnGuard.class);
        MinecraftForge.EVENT_BUS.register(CaveStalkerCommands.class);
        MinecraftForge.EVENT_BUS.register(CaveStalkerTestRig.class);
        MinecraftForge.EVENT_BUS.register(DebugScene.class);
        // The nested lambda means ClientInit is only referenced when the inner supplier runs,
        // which happens only on the client distribution, so a dedicated server never touches it.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientInit.init(modBus));
    }

    private void registerAttributes(EntityAttributeCreationEvent event)
    {
        // The attribute builder comes from CaveStalkerEntity, and the entity type must already be
        // registered for `.get()` to resolve here.
        event.put(CSContent.CAVE_STALKER.get(), CaveStalkerEntity.createAttributes().m_22265_());
    }

    private void registerSpawnPlacements(SpawnPlacementRegisterEvent event)
    {
        // Spawns use the ground placement type and the heightmap that ignores leaves.
        // Operation.AND combines the entity's own spawn rule with any existing checks, so all of
        // them must pass.
        event.register(
                CSContent.CAVE_STALKER.get(),
                SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                CaveStalkerEntity::checkCaveStalkerSpawnRules,
                SpawnPlacementRegisterEvent.Operation.AND
        );
    }

    private void addCreativeTabContents(BuildCreativeModeTabContentsEvent event)
    {
        // Only the tab matching this key gets the spawn egg; every other tab event passes through
        // untouched.
        if (event.getTabKey() == CreativeModeTabs.f_256731_)
        {
            event.m_246326_(CSContent.CAVE_STALKER_SPAWN_EGG.get());
        }
    }
}
