// Stand-in for the game's NbtIo: writes a compound tag to a file and reads it back (as SNBT text here).
package net.minecraft.nbt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NbtIo {
    private NbtIo() {}

    public static void write(CompoundTag tag, Path file) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.writeString(file, tag.toString(), StandardCharsets.UTF_8);
    }

    /** The compound stored in the file, or null when there is no such file. */
    public static CompoundTag read(Path file) throws IOException {
        if (!Files.exists(file)) return null;
        try {
            return TagParser.parseCompound(Files.readString(file, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            throw new IOException("bad tag file " + file + ": " + e.getMessage(), e);
        }
    }
}
