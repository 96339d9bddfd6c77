/*
 * Turns text into small capitals (versalitas) for signs, tables and titles. Letters are lowered and
 * stripped of accents first; x and anything that is not a letter stay as they are.
 */
package com.welvatec.core.util;

import java.text.Normalizer;
import java.util.Locale;

/** Texto en versalitas. */
public final class Chica {
    private Chica() {}

    private static final String NORMALES   = "abcdefghijklmnopqrstuvwyz";
    private static final String VERSALITAS = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘǫʀꜱᴛᴜᴠᴡʏᴢ";

    public static String de(String texto) {
        String s = Normalizer.normalize(texto.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        StringBuilder b = new StringBuilder(s.length());
        for (char ch : s.toCharArray()) {
            int i = NORMALES.indexOf(ch);
            b.append(i >= 0 ? VERSALITAS.charAt(i) : ch);
        }
        return b.toString();
    }
}
