/*
 * Declares the mod's registry entries under the "cavestalker" namespace: four sound events, the
 * stalker entity type and its spawn egg. Entries are created through suppliers, so nothing is
 * built until the deferred registers fire. The static fields are initialised in declaration order,
 * which the helper and the egg both depend on.
 */
package net.dorvavan.cavestalker.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CSContent {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "cavestalker");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "cavestalker");
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "cavestalker");

    /**
     * Registers a sound whose id matches its registry name, for example "cave_stalker_step"
     * becomes cavestalker:cave_stalker_step.
     */
    private static RegistryObject<SoundEvent> sound(String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(
                new ResourceLocation("cavestalker", name)));
    }

    /**
     * These lines run sound() during static initialisation, so SOUND_EVENTS must stay declared
     * above them or it is still null here.
     */
    public static final RegistryObject<SoundEvent> STEP = sound("cave_stalker_step");
    public static final RegistryObject<SoundEvent> HURT = sound("cave_stalker_hurt");
    public static final RegistryObject<SoundEvent> IDLE = sound("cave_stalker_idle");
    public static final RegistryObject<SoundEvent> LOST = sound("cave_stalker_lost");

    /**
     * The builder gets the entity constructor and the MONSTER category, then the values 2.8F and
     * 1.1F, 18 and 2, and finally the "cave_stalker" id.
     */
    public static final RegistryObject<EntityType<CaveStalkerEntity>> CAVE_STALKER =
            ENTITY_TYPES.register("cave_stalker", () -> EntityType.Builder
                    .m_20704_(CaveStalkerEntity::new, MobCategory.MONSTER)
                    .m_20699_(2.8F, 1.1F)
                    .m_20702_(18)
                    .m_20717_(2)
                    .m_20712_("cave_stalker"));

    /**
     * The egg holds the CAVE_STALKER registry object rather than the resolved type, so it works
     * even though the entity type is created later; the two integers are its primary and secondary
     * colours.
     */
    public static final RegistryObject<Item> CAVE_STALKER_SPAWN_EGG =
            ITEMS.register("cave_stalker_spawn_egg", () -> new ForgeSpawnEggItem(
                    CAVE_STALKER, 0x171513, 0x5F3C31, new Item.Properties()));

    private CSContent() {
    }
}
