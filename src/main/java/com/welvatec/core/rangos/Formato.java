/*
 * Turns a rank's format template from rangos.json (for example "&8[&7Superviviente&8] &7{name}&r")
 * into the prefix that chat, the tab list and /rango ver show. "{name}" becomes the player's name,
 * "&" codes become "§" codes, and "&#rrggbb" becomes the hex form "§x§r§r§g§g§b§b".
 */
package com.welvatec.core.rangos;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Formato de un rango: texto con códigos de color. */
public final class Formato {
    private Formato() {}

    private static final String CODIGOS = "0123456789abcdefklmnor";
    private static final String HEX = "0123456789abcdef";

    /** El formato con el nombre puesto, en texto con códigos §. */
    public static String aLegacy(String formato, String nombre) {
        String s = formato.replace("{name}", nombre);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '&' && i + 7 < s.length() && s.charAt(i + 1) == '#' && esHex(s.substring(i + 2, i + 8))) {
                b.append("§x");
                for (char h : s.substring(i + 2, i + 8).toLowerCase().toCharArray()) b.append('§').append(h);
                i += 7;
            } else if (ch == '&' && i + 1 < s.length() && CODIGOS.indexOf(Character.toLowerCase(s.charAt(i + 1))) >= 0) {
                b.append('§').append(Character.toLowerCase(s.charAt(++i)));
            } else b.append(ch);
        }
        return b.toString();
    }

    /** El mismo formato como texto con estilos: cada color empieza un tramo nuevo, §r lo limpia. */
    public static MutableComponent aComponente(String formato, String nombre) {
        String s = aLegacy(formato, nombre);
        MutableComponent out = Component.literal("");
        Style estilo = Style.EMPTY;
        StringBuilder tramo = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch != '§' || i + 1 >= s.length()) { tramo.append(ch); continue; }
            if (tramo.length() > 0) { out.append(Component.literal(tramo.toString()).withStyle(estilo)); tramo.setLength(0); }
            char c = s.charAt(++i);
            if (c == 'x' && i + 12 < s.length()) {
                StringBuilder h = new StringBuilder();
                for (int k = 0; k < 6; k++) h.append(s.charAt(i + 2 + 2 * k));
                estilo = Style.EMPTY.withColor(Integer.parseInt(h.toString(), 16));
                i += 12;
                continue;
            }
            switch (c) {
                case 'l' -> estilo = estilo.withBold(true);
                case 'o' -> estilo = estilo.withItalic(true);
                case 'n' -> estilo = estilo.withUnderlined(true);
                case 'm' -> estilo = estilo.withStrikethrough(true);
                case 'k' -> estilo = estilo.withObfuscated(true);
                case 'r' -> estilo = Style.EMPTY;
                default -> {
                    ChatFormatting f = ChatFormatting.getByCode(c);
                    if (f != null && f.getColor() != null) estilo = Style.EMPTY.withColor(f.getColor());
                }
            }
        }
        if (tramo.length() > 0) out.append(Component.literal(tramo.toString()).withStyle(estilo));
        return out;
    }

    private static boolean esHex(String s) {
        for (char c : s.toLowerCase().toCharArray()) if (HEX.indexOf(c) < 0) return false;
        return true;
    }
}
