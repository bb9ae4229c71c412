// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.SynchedEntityData: an entity's synced values with dirty tracking,
// copied to a client mirror by the stand-in (copyChangedTo / copyAllTo) instead of network packets.
package net.minecraft.network.syncher;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Object entity;
    private final Map<Integer, Item<?>> items = new TreeMap<>();
    private boolean dirty;

    /** Stand-in plumbing: entity is the owner (kept for messages only, so this package does not depend on Entity). */
    public SynchedEntityData(Object entity) {
        this.entity = entity;
    }

    /** defineId: a new accessor with a unique id (ids are unique across all classes). */
    public static <T> EntityDataAccessor<T> m_135353_(Class<?> owner, EntityDataSerializer<T> serializer) {
        // The owner is ignored: ids come from one global counter with no limit, while Minecraft
        // numbers ids per entity class hierarchy and throws above 254.
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    /** define(accessor, default): only once per accessor. */
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        if (this.items.containsKey(accessor.getId())) {
            throw new IllegalArgumentException("Duplicate id value for " + accessor.getId() + " on " + this.entity);
        }
        this.items.put(accessor.getId(), new Item<>(accessor, value));
    }

    /** get: throws a RuntimeException for an accessor not yet defined. */
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        return this.item(accessor).value;
    }

    /** set: stores the value and marks it dirty when it differs (equals) from the current one. */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        Item<T> item = this.item(accessor);
        if (!Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            this.dirty = true;
        }
    }

    /** Stand-in plumbing: copies (by the serializer's copy) every value changed since the last call into other, then clears the dirty flags. */
    public void copyChangedTo(SynchedEntityData other) {
        if (!this.dirty) return;
        for (Item<?> item : this.items.values()) {
            if (item.dirty) {
                item.copyTo(other);
                item.dirty = false;
            }
        }
        this.dirty = false;
    }

    /** Stand-in plumbing: copies every value into other (initial spawn of a client mirror); dirty flags are kept. */
    public void copyAllTo(SynchedEntityData other) {
        for (Item<?> item : this.items.values()) {
            item.copyTo(other);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> Item<T> item(EntityDataAccessor<T> accessor) {
        Item<T> item = (Item<T>) this.items.get(accessor.getId());
        if (item == null) {
            throw new IllegalArgumentException("Unknown synced data id " + accessor.getId() + " on " + this.entity);
        }
        return item;
    }

    private static final class Item<T> {
        private final EntityDataAccessor<T> accessor;
        private T value;
        private boolean dirty;

        private Item(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        private void copyTo(SynchedEntityData other) {
            Item<T> target = other.item(this.accessor);
            target.value = this.accessor.getSerializer().copy(this.value);
        }
    }
}
