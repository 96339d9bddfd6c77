// Stand-in for NeoForge's AttachmentHolder: keeps one value per attachment type for an object (an entity).
package net.neoforged.neoforge.attachment;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();

    public AttachmentHolder() {}

    /** The value of this type, creating and keeping the type's default the first time. */
    public <T> T getData(AttachmentType<T> type) {
        @SuppressWarnings("unchecked")
        T v = (T) attachments.get(type);
        if (v == null) {
            v = type.createDefault();
            attachments.put(type, v);
        }
        return v;
    }

    public <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }

    /** Replaces the value; returns the previous one (or null). */
    public <T> T setData(AttachmentType<T> type, T value) {
        @SuppressWarnings("unchecked")
        T old = (T) attachments.put(type, value);
        return old;
    }

    public <T> T setData(Supplier<AttachmentType<T>> type, T value) { return setData(type.get(), value); }

    public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }

    /**
     * For a respawn: copies the other holder's values into this one (only the types marked
     * copyOnDeath when onDeath is true). Values are copied through their codec when they have one.
     */
    public void copyAttachmentsFrom(AttachmentHolder other, boolean onDeath) {
        for (Map.Entry<AttachmentType<?>, Object> e : other.attachments.entrySet()) {
            if (onDeath && !e.getKey().copiesOnDeath()) continue;
            attachments.put(e.getKey(), copy(e.getKey(), e.getValue()));
        }
    }

    private static <T> Object copy(AttachmentType<T> type, Object value) {
        if (type.codec() == null) return value;
        @SuppressWarnings("unchecked")
        T v = (T) value;
        return type.codec().decodeJava(type.codec().encodeJava(v));
    }

    /** The saved attachments (those the type serializes, through its codec), keyed by their registry id. */
    public CompoundTag serializeAttachments() {
        Registry<AttachmentType<?>> reg = BuiltInRegistries.registry(NeoForgeRegistries.ATTACHMENT_TYPES);
        CompoundTag out = new CompoundTag();
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            ResourceLocation id = reg.getKey(e.getKey());
            if (id == null || e.getKey().codec() == null) continue;
            out.put(id.toString(), encode(e.getKey(), e.getValue()));
        }
        return out;
    }

    private static <T> Tag encode(AttachmentType<T> type, Object value) {
        @SuppressWarnings("unchecked")
        T v = (T) value;
        return type.codec().encodeStart(NbtOps.INSTANCE, v).getOrThrow();
    }

    /** Loads what serializeAttachments wrote; unknown ids are skipped. */
    public void deserializeAttachments(CompoundTag saved) {
        Registry<AttachmentType<?>> reg = BuiltInRegistries.registry(NeoForgeRegistries.ATTACHMENT_TYPES);
        for (String k : saved.getAllKeys()) {
            AttachmentType<?> type = reg.get(ResourceLocation.parse(k));
            if (type == null || type.codec() == null) continue;
            attachments.put(type, type.codec().parse(NbtOps.INSTANCE, saved.get(k)).getOrThrow());
        }
    }
}
