/*
 * Recognizes a fixed set of emoji in chat text, turns colon codes typed by the user into those
 * emoji, and restyles components so emoji code points render with a separate font. At class load,
 * LISTA feeds two lookup tables. NOMBRES maps each emoji's first code point to its name. CODIGOS
 * maps normalized names plus a few aliases back to the emoji string. codigos rewrites raw text,
 * while aplicar and texto split a component into pieces, sending emoji code points to FUENTE in
 * white and leaving other text in its original style.
 */
package com.welvatec.core.cliente.chat;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

public final class Emojis {
    private Emojis() {}

    /**
     * Font resource applied to every emoji code point by aplicar.
     */
    public static final ResourceLocation FUENTE = ResourceLocation.fromNamespaceAndPath("clubzcore", "emoji");

    /**
     * Each row is {emoji string, name}; names may contain spaces and accented letters, which
     * CODIGOS normalizes before use.
     */
    public static final String[][] LISTA = {
        {"\uD83D\uDE00","feliz"},{"\uD83D\uDE03","contento"},{"\uD83D\uDE04","sonrisa"},{"\uD83D\uDE01","dientes"},
        {"\uD83D\uDE06","risa"},{"\uD83D\uDE05","nervios"},{"\uD83D\uDE02","jaja"},{"\uD83E\uDD23","muerto de risa"},
        {"\uD83D\uDE0A","tierno"},{"\uD83D\uDE07","angel"},{"\uD83D\uDE42","bien"},{"\uD83D\uDE43","al reves"},
        {"\uD83D\uDE09","guiño"},{"\uD83D\uDE0D","enamorado"},{"\uD83E\uDD70","amor"},{"\uD83D\uDE18","beso"},
        {"\uD83D\uDE0B","rico"},{"\uD83D\uDE1B","lengua"},{"\uD83D\uDE1C","loco"},{"\uD83E\uDD2A","chiflado"},
        {"\uD83D\uDE0E","facha"},{"\uD83E\uDD13","nerd"},{"\uD83E\uDD73","fiesta"},{"\uD83D\uDE0F","picaro"},
        {"\uD83D\uDE12","aburrido"},{"\uD83D\uDE1E","decepcion"},{"\uD83D\uDE14","triste"},{"\uD83D\uDE15","confundido"},
        {"\uD83D\uDE41","meh"},{"\uD83D\uDE23","aguantando"},{"\uD83D\uDE2B","cansado"},{"\uD83D\uDE29","agotado"},
        {"\uD83E\uDD7A","porfa"},{"\uD83D\uDE22","lagrima"},{"\uD83D\uDE2D","llorando"},{"\uD83D\uDE24","orgullo"},
        {"\uD83D\uDE20","enojado"},{"\uD83D\uDE21","furioso"},{"\uD83E\uDD2C","groseria"},{"\uD83E\uDD2F","mente volada"},
        {"\uD83D\uDE33","sonrojado"},{"\uD83E\uDD75","calor"},{"\uD83E\uDD76","frio"},{"\uD83D\uDE31","grito"},
        {"\uD83D\uDE28","miedo"},{"\uD83D\uDE30","sudor frio"},{"\uD83D\uDE13","uff"},{"\uD83E\uDD17","abrazo"},
        {"\uD83E\uDD14","pensando"},{"\uD83E\uDD2D","ups"},{"\uD83E\uDD2B","silencio"},{"\uD83D\uDE36","sin palabras"},
        {"\uD83D\uDE10","serio"},{"\uD83D\uDE11","ajá"},{"\uD83D\uDE2C","incomodo"},{"\uD83D\uDE44","ojos en blanco"},
        {"\uD83D\uDE2E","wow"},{"\uD83D\uDE32","asombro"},{"\uD83E\uDD71","bostezo"},{"\uD83D\uDE34","dormido"},
        {"\uD83E\uDD24","baba"},{"\uD83D\uDE35","mareado"},{"\uD83E\uDD10","callado"},{"\uD83E\uDD74","borracho"},
        {"\uD83E\uDD22","asco"},{"\uD83E\uDD2E","vomito"},{"\uD83E\uDD27","estornudo"},{"\uD83D\uDE37","mascarilla"},
        {"\uD83E\uDD12","enfermo"},{"\uD83E\uDD15","herido"},{"\uD83E\uDD11","plata"},{"\uD83E\uDD20","vaquero"},
        {"\uD83D\uDE08","diablillo"},{"\uD83D\uDC7F","malvado"},{"\uD83E\uDD21","payaso"},{"\uD83D\uDCA9","caca"},
        {"\uD83D\uDC7B","fantasma"},{"\uD83D\uDC80","calavera"},{"\u2620","pirata"},{"\uD83D\uDC7D","alien"},
        {"\uD83E\uDD16","robot"},{"\uD83C\uDF83","calabaza"},{"\uD83E\uDDDF","zombi"},{"\uD83E\uDDE0","cerebro"},
        {"\uD83D\uDC40","mirando"},{"\uD83D\uDC4D","ok"},{"\uD83D\uDC4E","no"},{"\uD83D\uDC4F","aplausos"},
        {"\uD83D\uDE4F","gracias"},{"\uD83D\uDCAA","fuerza"},{"\uD83E\uDD1D","trato"},{"\uD83D\uDC4B","hola"},
        {"\u270C","paz"},{"\uD83E\uDD1E","suerte"},{"\uD83D\uDC4C","perfecto"},{"\uD83E\uDEE1","saludo"},
        {"\u2764","corazon"},{"\uD83E\uDDE1","naranja"},{"\uD83D\uDC9B","amarillo"},{"\uD83D\uDC9A","verde"},
        {"\uD83D\uDC99","azul"},{"\uD83D\uDC9C","morado"},{"\uD83D\uDDA4","negro"},{"\uD83D\uDC94","roto"},
        {"\uD83D\uDCAF","cien"},{"\uD83D\uDD25","fuego"},{"\u2728","brillo"},{"\u2B50","estrella"},
        {"\uD83C\uDF89","celebrar"},{"\uD83D\uDCA3","bomba"},{"\uD83D\uDD2B","pistola"},{"\u2694","espadas"},
        {"\uD83D\uDEE1","escudo"},{"\uD83E\uDE78","sangre"},{"\uD83D\uDCB0","dinero"},{"\uD83C\uDFC6","trofeo"},
        {"\uD83D\uDC51","corona"},{"\uD83D\uDC8E","diamante"},{"\u2705","listo"},{"\u274C","x"},
        {"\u26A0","cuidado"},{"\uD83D\uDCA4","zzz"},{"\uD83C\uDF7A","cerveza"},{"\uD83C\uDF55","pizza"},
        {"\uD83C\uDFB5","musica"},{"\uD83D\uDE97","auto"},{"\u2708","avion"},{"\uD83C\uDFE0","casa"},
        {"\u2699","engranaje"},{"\uD83E\uDE93","hacha"},{"\u26CF","pico"},{"\uD83C\uDF19","luna"},
    };

    /**
     * Keyed by the first code point of each emoji only; a later row with the same first code point
     * would overwrite the earlier name.
     */
    static final Map<Integer, String> NOMBRES = new HashMap<>();
    static {
        for (String[] e : LISTA) NOMBRES.put(e[0].codePointAt(0), e[1]);
    }

    private static final Map<String, String> CODIGOS = new HashMap<>();
    static {
        // Spaces become underscores, so "muerto de risa" is typed as :muerto_de_risa:; lowercasing
        // here matches the lowercasing of the captured code in codigos.
        for (String[] e : LISTA) CODIGOS.put(e[1].replace(' ', '_').toLowerCase(), e[0]);
        // Aliases are put after the loop, so they win over any list name that normalizes to the
        // same key.
        CODIGOS.put("xd", "\uD83D\uDE06");
        CODIGOS.put("lol", "\uD83D\uDE02");
        CODIGOS.put("<3", "\u2764");
    }
    /**
     * Codes are 1 to 20 characters between colons; the class admits '<' for :<3: and some
     * lowercase accented letters, but not spaces or uppercase accented letters.
     */
    private static final Pattern COD = Pattern.compile(":([a-zA-Z0-9_<ñáéíóú]{1,20}):");

    // Variation selector and zero-width joiner are also drawn with the emoji font
    public static boolean es(int cp) {
        // Keeping joiner and selector code points in the emoji font stops a joined sequence of
        // listed emoji from being split across two fonts.
        return NOMBRES.containsKey(cp) || cp == 0xFE0F || cp == 0x200D;
    }

    public static Component aplicar(Component c) {
        // Returns the component untouched when no listed code point appears; text holding only
        // U+FE0F or U+200D is therefore not restyled.
        if (!tiene(c.getString())) return c;
        MutableComponent out = Component.empty();
        // visit hands over each text segment with its resolved style; returning empty keeps the
        // walk going through all segments.
        c.visit((st, s) -> {
            StringBuilder normal = new StringBuilder();
            int i = 0;
            while (i < s.length()) {
                int cp = s.codePointAt(i);
                int n = Character.charCount(cp);
                if (es(cp)) {
                    // Pending plain text is flushed first so pieces keep their input order.
                    if (normal.length() > 0) {
                        out.append(Component.literal(normal.toString()).withStyle(st));
                        normal.setLength(0);
                    }
                    // Each emoji code point becomes its own literal, with the segment's color
                    // replaced by white while other style parts are kept.
                    out.append(Component.literal(s.substring(i, i + n))
                        .withStyle(st.withFont(FUENTE).withColor(0xFFFFFF)));
                } else {
                    // Copying the range i to i + n keeps both halves of a surrogate pair together.
                    normal.append(s, i, i + n);
                }
                i += n;
            }
            if (normal.length() > 0) out.append(Component.literal(normal.toString()).withStyle(st));
            return Optional.empty();
        }, Style.EMPTY);
        // The result is a flat run of literals under an empty root, each carrying its segment's
        // style.
        return out;
    }

    public static Component texto(String s) {
        return aplicar(Component.literal(s));
    }

    public static String codigos(String s) {
        // Text without a colon cannot hold a code, so the regex is skipped.
        if (s.indexOf(':') < 0) return s;
        Matcher m = COD.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Unknown codes are written back as typed, and quoteReplacement stops '$' or '\' from
            // being read as group references. A match consumes its closing colon, so in
            // ":jaja:jaja:" only the first code is replaced.
            String e = CODIGOS.get(m.group(1).toLowerCase());
            m.appendReplacement(sb, Matcher.quoteReplacement(e != null ? e : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Steps by code point so emoji outside the basic plane are looked up by their full value.
     */
    static boolean tiene(String s) {
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (NOMBRES.containsKey(cp)) return true;
            i += Character.charCount(cp);
        }
        return false;
    }
}
