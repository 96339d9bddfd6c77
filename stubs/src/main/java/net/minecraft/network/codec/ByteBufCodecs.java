// Stand-in for the game's ByteBufCodecs: the basic network codecs (var-ints, numbers, booleans, capped UTF-8 strings).
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override public Boolean decode(ByteBuf buf) { return buf.readBoolean(); }

        @Override public void encode(ByteBuf buf, Boolean v) { buf.writeBoolean(v); }
    };

    public static final StreamCodec<ByteBuf, Double> DOUBLE = new StreamCodec<>() {
        @Override public Double decode(ByteBuf buf) { return buf.readDouble(); }

        @Override public void encode(ByteBuf buf, Double v) { buf.writeDouble(v); }
    };

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override public Integer decode(ByteBuf buf) { return readVarInt(buf); }

        @Override public void encode(ByteBuf buf, Integer v) { writeVarInt(buf, v); }
    };

    public static final StreamCodec<ByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        @Override public Long decode(ByteBuf buf) { return readVarLong(buf); }

        @Override public void encode(ByteBuf buf, Long v) { writeVarLong(buf, v); }
    };

    /** A string of at most maxLength chars: its UTF-8 byte count as a var-int, then the bytes. */
    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override public String decode(ByteBuf buf) {
                int n = readVarInt(buf);
                // Length faults throw IllegalArgumentException in this stub; the game's string
                // codec throws Netty's DecoderException.
                if (n < 0 || n > maxLength * 3) {
                    throw new IllegalArgumentException("String of " + n + " bytes is longer than allowed (" + maxLength * 3 + ")");
                }
                if (n > buf.readableBytes()) throw new IllegalArgumentException("String of " + n + " bytes runs past the buffer");
                String s = buf.toString(buf.readerIndex(), n, StandardCharsets.UTF_8);
                buf.skipBytes(n);
                if (s.length() > maxLength) {
                    throw new IllegalArgumentException("String of " + s.length() + " chars is longer than allowed (" + maxLength + ")");
                }
                return s;
            }

            @Override public void encode(ByteBuf buf, String s) {
                // The game throws Netty's EncoderException here, not IllegalArgumentException.
                if (s.length() > maxLength) {
                    throw new IllegalArgumentException("String of " + s.length() + " chars is longer than allowed (" + maxLength + ")");
                }
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                writeVarInt(buf, b.length);
                buf.writeBytes(b);
            }
        };
    }

    /** Seven bits a byte, low bits first; the high bit says another byte follows. */
    public static void writeVarInt(ByteBuf buf, int v) {
        while ((v & ~0x7F) != 0) {
            buf.writeByte((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte(v);
    }

    public static int readVarInt(ByteBuf buf) {
        int v = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte b = buf.readByte();
            v |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        // The game throws a plain RuntimeException here, not IllegalArgumentException.
        throw new IllegalArgumentException("VarInt too big");
    }

    public static void writeVarLong(ByteBuf buf, long v) {
        while ((v & ~0x7FL) != 0) {
            buf.writeByte((int) (v & 0x7F) | 0x80);
            v >>>= 7;
        }
        buf.writeByte((int) v);
    }

    public static long readVarLong(ByteBuf buf) {
        long v = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = buf.readByte();
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return v;
        }
        // The game throws a plain RuntimeException here too.
        throw new IllegalArgumentException("VarLong too big");
    }
}
