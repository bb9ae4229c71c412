/*
 * Checks that starting a StandIn leaves the cave stalker mod wired up on both sides. The entity
 * type is checked for its id, category, size, default attributes and ground spawn placement, next
 * to its spawn egg and sounds. A spawn command and the client renderer lookup then show the
 * command tree and the renderer exist. Finally, the creative-tab event is posted to the mod's bus
 * to check that the egg is added.
 */
package net.dorvavan.cavestalker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.dorvavan.cavestalker.common.CSContent;
import net.dorvavan.cavestalker.common.CaveStalkerEntity;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

class ModLoadingTest {
    @Test
    void loadingRegistersContentHandlersAndClientRendering() {
        try (StandIn world = new StandIn()) {
            EntityType<CaveStalkerEntity> type = CSContent.CAVE_STALKER.get();
            assertEquals(new ResourceLocation("cavestalker", "cave_stalker"), ForgeRegistries.ENTITY_TYPES.getKey(type));
            assertEquals(MobCategory.MONSTER, type.getCategory());
            // Width and height are compared as exact floats, so the registered size must equal
            // these literals.
            assertEquals(2.8F, type.getWidth());
            assertEquals(1.1F, type.getHeight());
            assertNotNull(ForgeRegistries.ITEMS.getValue(new ResourceLocation("cavestalker", "cave_stalker_spawn_egg")));
            // Each sound id is looked up separately and passed as the assert message, so a failure
            // names the missing sound.
            for (String sound : new String[] {"cave_stalker_step", "cave_stalker_hurt", "cave_stalker_idle", "cave_stalker_lost"}) {
                assertNotNull(ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation("cavestalker", sound)), sound);
            }
            assertNotNull(DefaultAttributes.get(type));
            assertEquals(SpawnPlacements.Type.ON_GROUND, SpawnPlacements.getPlacementType(type));
            // The command tree is on the dispatcher, and the renderer is baked on the client.
            assertTrue(world.run("cavestalker spawn").contains("Spawned cave stalker spider."));
            assertNotNull(world.client().minecraft.m_91290_().getRenderer(type));
            // The tab event is built by hand and posted on the bus ModLoader.loadMod returns for
            // the mod class; the egg must then be among that tab's entries.
            BuildCreativeModeTabContentsEvent eggs = new BuildCreativeModeTabContentsEvent(CreativeModeTabs.f_256731_);
            ModLoader.loadMod(CaveStalkerMod.class).post(eggs);
            assertTrue(eggs.getEntries().contains(CSContent.CAVE_STALKER_SPAWN_EGG.get()));
        }
    }
}
