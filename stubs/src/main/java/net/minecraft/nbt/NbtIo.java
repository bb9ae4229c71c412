// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NbtIo: compact binary read/write of a CompoundTag (own format, not MC's).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public final class NbtIo {
    private static final int END = 0, BYTE = 1, INT = 3, LONG = 4, FLOAT = 5, DOUBLE = 6, STRING = 8, LIST = 9, COMPOUND = 10, INT_ARRAY = 11;

    private NbtIo() {
    }

    /** Stand-in plumbing: writes tag to file (parent directories created). */
    public static void write(CompoundTag tag, File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) Files.createDirectories(parent.toPath());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file.toPath())))) {
            write(tag, out);
        }
    }

    /** Stand-in plumbing: reads a tag written by write(CompoundTag, File); null when the file does not exist. */
    public static CompoundTag read(File file) throws IOException {
        if (!file.exists()) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file.toPath())))) {
            return read(in);
        }
    }

    /** Stand-in plumbing. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        // Writes only the compound's entries and end byte, with no leading root type byte and name
        // as Minecraft's NbtIo writes, so the two cannot read each other's output.
        writeCompound(tag, out);
    }

    /** Stand-in plumbing. */
    public static CompoundTag read(DataInput in) throws IOException {
        return readCompound(in);
    }

    private static void writeCompound(CompoundTag tag, DataOutput out) throws IOException {
        for (Map.Entry<String, Object> e : tag.values.entrySet()) {
            out.writeByte(typeOf(e.getValue()));
            out.writeUTF(e.getKey());
            writePayload(e.getValue(), out);
        }
        out.writeByte(END);
    }

    private static CompoundTag readCompound(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (int type = in.readByte(); type != END; type = in.readByte()) {
            String key = in.readUTF();
            tag.values.put(key, readPayload(type, in));
        }
        return tag;
    }

    private static int typeOf(Object v) {
        if (v instanceof Byte) return BYTE;
        if (v instanceof Integer) return INT;
        if (v instanceof Long) return LONG;
        if (v instanceof Float) return FLOAT;
        if (v instanceof Double) return DOUBLE;
        if (v instanceof String) return STRING;
        if (v instanceof ListTag) return LIST;
        if (v instanceof CompoundTag) return COMPOUND;
        if (v instanceof int[]) return INT_ARRAY;
        throw new IllegalArgumentException("Cannot save value of " + (v == null ? "null" : v.getClass()));
    }

    private static void writePayload(Object v, DataOutput out) throws IOException {
        switch (typeOf(v)) {
            case BYTE -> out.writeByte((Byte) v);
            case INT -> out.writeInt((Integer) v);
            case LONG -> out.writeLong((Long) v);
            case FLOAT -> out.writeFloat((Float) v);
            case DOUBLE -> out.writeDouble((Double) v);
            case STRING -> out.writeUTF((String) v);
            case LIST -> {
                ListTag list = (ListTag) v;
                // Lists store their size and then a type byte before each element; Minecraft's
                // format writes one element type byte for the whole list before the size.
                out.writeInt(list.values.size());
                for (Object element : list.values) {
                    out.writeByte(typeOf(element));
                    writePayload(element, out);
                }
            }
            case COMPOUND -> writeCompound((CompoundTag) v, out);
            default -> {
                int[] a = (int[]) v;
                out.writeInt(a.length);
                for (int i : a) out.writeInt(i);
            }
        }
    }

    private static Object readPayload(int type, DataInput in) throws IOException {
        switch (type) {
            case BYTE: return in.readByte();
            case INT: return in.readInt();
            case LONG: return in.readLong();
            case FLOAT: return in.readFloat();
            case DOUBLE: return in.readDouble();
            case STRING: return in.readUTF();
            case LIST: {
                ListTag list = new ListTag();
                int n = in.readInt();
                for (int i = 0; i < n; i++) list.values.add(readPayload(in.readByte(), in));
                return list;
            }
            case COMPOUND: return readCompound(in);
            case INT_ARRAY: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return a;
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
