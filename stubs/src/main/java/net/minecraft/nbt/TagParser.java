// Stand-in for the game's TagParser: reads the text form (SNBT) that the tags' toString writes.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) { this.s = s; }

    /** Parses a compound written as {key:value,...}. */
    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        try {
            return parseCompound(text);
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException(e.getMessage());
        }
    }

    /** The same parse, with bad text as IllegalArgumentException (NbtIo uses it). */
    static CompoundTag parseCompound(String text) {
        TagParser p = new TagParser(text);
        Tag t = p.value();
        p.skip();
        if (p.i != p.s.length()) throw p.error("trailing text");
        if (!(t instanceof CompoundTag c)) throw p.error("expected a compound");
        return c;
    }

    private IllegalArgumentException error(String why) {
        return new IllegalArgumentException(why + " at " + i + ": " + s);
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    private boolean eat(char c) {
        skip();
        if (i < s.length() && s.charAt(i) == c) { i++; return true; }
        return false;
    }

    private void expect(char c) {
        if (!eat(c)) throw error("expected '" + c + "'");
    }

    private Tag value() {
        skip();
        if (i >= s.length()) throw error("expected a value");
        char c = s.charAt(i);
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return StringTag.valueOf(quoted());
        return scalar(word());
    }

    private CompoundTag compound() {
        expect('{');
        CompoundTag t = new CompoundTag();
        if (eat('}')) return t;
        do {
            skip();
            String key = i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'') ? quoted() : word();
            if (key.isEmpty()) throw error("expected a key");
            expect(':');
            t.put(key, value());
        } while (eat(','));
        expect('}');
        return t;
    }

    private Tag list() {
        expect('[');
        skip();
        if (i + 1 < s.length() && s.charAt(i + 1) == ';' && "BIL".indexOf(s.charAt(i)) >= 0) {
            char kind = s.charAt(i);
            i += 2;
            List<Long> vals = new ArrayList<>();
            if (!eat(']')) {
                do {
                    String w = word();
                    if (w.endsWith("L") || w.endsWith("l") || w.endsWith("B") || w.endsWith("b"))
                        w = w.substring(0, w.length() - 1);
                    vals.add(Long.parseLong(w));
                } while (eat(','));
                expect(']');
            }
            if (kind == 'L') {
                long[] a = new long[vals.size()];
                for (int k = 0; k < a.length; k++) a[k] = vals.get(k);
                return new LongArrayTag(a);
            }
            if (kind == 'B') throw error("byte arrays are not kept by this stand-in");
            int[] a = new int[vals.size()];
            for (int k = 0; k < a.length; k++) a[k] = vals.get(k).intValue();
            return new IntArrayTag(a);
        }
        ListTag l = new ListTag();
        if (eat(']')) return l;
        do {
            l.add(value());
        } while (eat(','));
        expect(']');
        return l;
    }

    private String quoted() {
        char q = s.charAt(i++);
        StringBuilder b = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == q) return b.toString();
            if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                b.append(switch (e) {
                    case 'n' -> '\n';
                    case 'r' -> '\r';
                    case 't' -> '\t';
                    default -> e;
                });
            } else {
                b.append(c);
            }
        }
        throw error("unclosed string");
    }

    private String word() {
        skip();
        int st = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "._+-".indexOf(s.charAt(i)) >= 0)) i++;
        return s.substring(st, i);
    }

    private Tag scalar(String w) {
        if (w.isEmpty()) throw error("expected a value");
        if (w.equals("true")) return ByteTag.valueOf(true);
        if (w.equals("false")) return ByteTag.valueOf(false);
        try {
            char last = Character.toLowerCase(w.charAt(w.length() - 1));
            String n = w.substring(0, w.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(n));
                case 'l': return LongTag.valueOf(Long.parseLong(n));
                case 'f': return FloatTag.valueOf(Float.parseFloat(n));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(n));
                case 's': return IntTag.valueOf(Short.parseShort(n));
                default: break;
            }
            if (w.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(w));
            if (w.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?")) return DoubleTag.valueOf(Double.parseDouble(w));
        } catch (NumberFormatException e) {
            // not a number: read as a plain word
        }
        return StringTag.valueOf(w);
    }
}
