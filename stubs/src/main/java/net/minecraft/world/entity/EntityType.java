// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType: factory, category, size and registry id of an entity kind.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    private static final Map<ResourceLocation, EntityType<?>> BY_ID = new HashMap<>();

    /** Stand-in plumbing: the vanilla types the stand-in has (players are never made through the type). */
    public static final EntityType<Player> PLAYER =
            named(new EntityType<>(null, MobCategory.MISC, 0.6F, 1.8F, "player"), "minecraft:player");
    public static final EntityType<ArmorStand> ARMOR_STAND =
            named(new EntityType<>(ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F, "armor_stand"), "minecraft:armor_stand");

    private final EntityType.EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final String name;
    private ResourceLocation id;

    private EntityType(EntityType.EntityFactory<T> factory, MobCategory category, float width, float height, String name) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    private static <T extends Entity> EntityType<T> named(EntityType<T> type, String id) {
        type.setId(new ResourceLocation(id));
        return type;
    }

    /** create: a new entity of this type in level through the registered factory (null when the type has none). */
    public T m_20615_(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** Stand-in plumbing: the name given to Builder.build, e.g. "cave_stalker". */
    public String getName() {
        return name;
    }

    /** Stand-in plumbing: the registry id (vanilla types here, mod types from the Forge registry); null if unregistered. */
    public ResourceLocation getId() {
        return id != null ? id : ForgeRegistries.ENTITY_TYPES.getKey(this);
    }

    private void setId(ResourceLocation id) {
        this.id = id;
        BY_ID.put(id, this);
    }

    /** Stand-in plumbing: the type registered under id (vanilla or Forge registry), or null. */
    public static EntityType<?> byId(ResourceLocation id) {
        EntityType<?> type = BY_ID.get(id);
        return type != null ? type : ForgeRegistries.ENTITY_TYPES.getValue(id);
    }

    /** Stand-in plumbing: recreates an entity saved by Entity.saveToTag (its "id" names the type); null if the type is unknown. */
    public static Entity loadEntity(CompoundTag tag, Level level) {
        String id = tag.m_128461_("id");
        EntityType<?> type = id.isEmpty() ? null : byId(new ResourceLocation(id));
        Entity entity = type == null ? null : type.m_20615_(level);
        if (entity != null) {
            entity.loadFromTag(tag);
        }
        return entity;
    }

    @Override
    public String toString() {
        return "EntityType{" + name + "}";
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityType.EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityType.EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        /** of(factory, category). */
        public static <T extends Entity> EntityType.Builder<T> m_20704_(EntityType.EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        /** sized(width, height). */
        public EntityType.Builder<T> m_20699_(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /** clientTrackingRange (plain). */
        public EntityType.Builder<T> m_20702_(int range) {
            // The range is ignored in this stub; Minecraft keeps it on the built type.
            return this;
        }

        /** updateInterval (plain). */
        public EntityType.Builder<T> m_20717_(int interval) {
            // The interval is ignored in this stub; Minecraft keeps it on the built type.
            return this;
        }

        /** build(name). */
        public EntityType<T> m_20712_(String name) {
            return new EntityType<>(factory, category, width, height, name);
        }
    }
}
