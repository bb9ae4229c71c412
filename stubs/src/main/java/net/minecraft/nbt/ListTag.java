// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag: an ordered list of save values (same kinds as CompoundTag).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListTag implements Tag {
    final List<Object> values = new ArrayList<>();

    /** Stand-in plumbing: appends a Byte/Integer/Long/Float/Double/String/int[]/CompoundTag/ListTag value. */
    public void add(Object value) {
        // Mixed kinds are accepted; Minecraft's ListTag keeps one element type and refuses others.
        this.values.add(value);
    }

    /** Stand-in plumbing. */
    public int size() {
        return this.values.size();
    }

    /** Stand-in plumbing. */
    public String getString(int i) {
        return this.values.get(i) instanceof String s ? s : "";
    }

    /** Stand-in plumbing. */
    public CompoundTag getCompound(int i) {
        // A bad index throws here; Minecraft's getCompound returns an empty compound instead.
        return this.values.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && Arrays.deepEquals(this.values.toArray(), other.values.toArray());
    }

    @Override
    public int hashCode() {
        return this.values.size();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Object v : this.values) {
            if (sb.length() > 1) sb.append(',');
            sb.append(valueString(v));
        }
        return sb.append(']').toString();
    }

    static String valueString(Object v) {
        if (v instanceof String s) return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
        if (v instanceof Byte b) return b + "b";
        if (v instanceof Long l) return l + "L";
        if (v instanceof Float f) return f + "f";
        if (v instanceof Double d) return d + "d";
        if (v instanceof int[] a) return "[I;" + Arrays.toString(a).replace(" ", "").substring(1);
        return String.valueOf(v);
    }
}
