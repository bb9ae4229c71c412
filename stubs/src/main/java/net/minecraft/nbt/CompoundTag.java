// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CompoundTag: string-keyed save data; getters return 0 / false / "" / empty when absent.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    /** Values: Byte (boolean), Integer, Long, Float, Double, String, int[] (UUID), CompoundTag, ListTag. */
    final Map<String, Object> values = new LinkedHashMap<>();

    public void m_128347_(String key, double value) {
        this.values.put(key, value);
    }

    public void m_128350_(String key, float value) {
        this.values.put(key, value);
    }

    public void m_128359_(String key, String value) {
        this.values.put(key, value);
    }

    public void m_128379_(String key, boolean value) {
        this.values.put(key, (byte) (value ? 1 : 0));
    }

    public void m_128405_(String key, int value) {
        this.values.put(key, value);
    }

    /** contains(key): true for any kind of value. */
    public boolean m_128441_(String key) {
        return this.values.containsKey(key);
    }

    public int m_128451_(String key) {
        return this.values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public float m_128457_(String key) {
        return this.values.get(key) instanceof Number n ? n.floatValue() : 0.0F;
    }

    public double m_128459_(String key) {
        return this.values.get(key) instanceof Number n ? n.doubleValue() : 0.0D;
    }

    public String m_128461_(String key) {
        return this.values.get(key) instanceof String s ? s : "";
    }

    public boolean m_128471_(String key) {
        return this.values.get(key) instanceof Number n && n.byteValue() != 0;
    }

    /** Stand-in plumbing. */
    public void putLong(String key, long value) {
        this.values.put(key, value);
    }

    /** Stand-in plumbing. */
    public long getLong(String key) {
        return this.values.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    /** Stand-in plumbing: stored as four ints. */
    public void putUUID(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        this.values.put(key, new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    /** Stand-in plumbing. */
    public boolean hasUUID(String key) {
        return this.values.get(key) instanceof int[] a && a.length == 4;
    }

    /** Stand-in plumbing: throws when absent (check hasUUID first). */
    public UUID getUUID(String key) {
        if (!(this.values.get(key) instanceof int[] a) || a.length != 4) throw new IllegalArgumentException("No UUID under " + key);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }

    /** Stand-in plumbing: a nested compound or list. */
    public void put(String key, Tag tag) {
        this.values.put(key, tag);
    }

    /** Stand-in plumbing: the nested compound, or a new empty one when absent. */
    public CompoundTag getCompound(String key) {
        return this.values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** Stand-in plumbing: the nested list, or a new empty one when absent. */
    public ListTag getList(String key) {
        // Minecraft's getList also takes an element type and returns an empty list on a mismatch;
        // no type is checked here.
        return this.values.get(key) instanceof ListTag l ? l : new ListTag();
    }

    /** Stand-in plumbing. */
    public boolean isEmpty() {
        return this.values.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CompoundTag other) || other.values.size() != this.values.size()) return false;
        for (Map.Entry<String, Object> e : this.values.entrySet()) {
            if (!java.util.Objects.deepEquals(e.getValue(), other.values.get(e.getKey()))) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Only the keys are hashed here; Minecraft hashes keys and values.
        return this.values.keySet().hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : this.values.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(ListTag.valueString(e.getValue()));
        }
        return sb.append('}').toString();
    }
}
