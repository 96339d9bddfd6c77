// Stand-in for the game's NbtOps: the tag format for codecs (tags to and from plain Java values).
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    /** Map to compound, List to list, String, numbers and Boolean (as a byte) to their tags. */
    @Override
    public Tag fromJava(Object o) {
        if (o instanceof Tag t) return t;
        if (o instanceof String s) return StringTag.valueOf(s);
        if (o instanceof Boolean b) return ByteTag.valueOf(b);
        if (o instanceof Byte b) return ByteTag.valueOf(b);
        if (o instanceof Short || o instanceof Integer) return IntTag.valueOf(((Number) o).intValue());
        if (o instanceof Long l) return LongTag.valueOf(l);
        if (o instanceof Float f) return FloatTag.valueOf(f);
        if (o instanceof Number n) return DoubleTag.valueOf(n.doubleValue());
        if (o instanceof Map<?, ?> m) {
            CompoundTag c = new CompoundTag();
            for (Map.Entry<?, ?> e : m.entrySet()) if (e.getValue() != null) c.put(String.valueOf(e.getKey()), fromJava(e.getValue()));
            return c;
        }
        if (o instanceof List<?> l) {
            ListTag t = new ListTag();
            for (Object e : l) t.add(fromJava(e));
            return t;
        }
        throw new IllegalArgumentException("no tag for " + o);
    }

    @Override
    public Object toJava(Tag t) {
        if (t instanceof StringTag) return t.getAsString();
        if (t instanceof NumericTag n) return n.getAsNumber();
        if (t instanceof CompoundTag c) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : c.getAllKeys()) m.put(k, toJava(c.get(k)));
            return m;
        }
        if (t instanceof ListTag l) {
            List<Object> out = new ArrayList<>();
            for (Tag e : l) out.add(toJava(e));
            return out;
        }
        if (t instanceof IntArrayTag a) {
            List<Object> out = new ArrayList<>();
            for (int v : a.getAsIntArray()) out.add(v);
            return out;
        }
        if (t instanceof LongArrayTag a) {
            List<Object> out = new ArrayList<>();
            for (long v : a.getAsLongArray()) out.add(v);
            return out;
        }
        throw new IllegalArgumentException("no plain value for " + t);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
