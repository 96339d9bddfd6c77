/*
 * Builds styled chat components for the server. `ok` and `error` produce a bold, colored module
 * label, a gray separator and the message text. `gris`, `resaltado` and `boton` produce unprefixed
 * pieces that callers append to other components. The label is found by walking the call stack
 * every time a prefix is built, so it depends on which mapped class is calling at that moment.
 */
package com.welvatec.core.util;

import java.util.Objects;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/** Construye mensajes con estilo para el chat. */
public final class Msg {
    private Msg() {}

    /**
     * `gris` and `resaltado` read `GRIS` and `VERDE`, but `ok` and `error` pass the same hex
     * values as literals, so editing a constant here does not recolor their prefixes.
     */
    public static final int VERDE = 0x5CFF8A;   // ok
    public static final int GRIS  = 0xA8B8AC;   // info secundaria
    public static final int ROJO  = 0xFF7A6B;   // error
    public static final int AMBAR = 0xFFC267;   // aviso

    /** Etiqueta del prefijo según la clase que envía el mensaje. */
    private static final java.util.Map<String, String> ETIQUETAS = java.util.Map.ofEntries(
        java.util.Map.entry("ComandosViaje", "ᴠɪᴀᴊᴇꜱ"), java.util.Map.entry("Teleportes", "ᴠɪᴀᴊᴇꜱ"),
        java.util.Map.entry("ComandosTpa", "ᴛᴘᴀ"),       java.util.Map.entry("Afk", "ᴀꜰᴋ"),
        java.util.Map.entry("ComandosClan", "ᴄʟᴀɴ"),         java.util.Map.entry("Clanes", "ᴄʟᴀɴ"),
        java.util.Map.entry("ComandosRango", "ʀᴀɴɢᴏ"),     java.util.Map.entry("Rangos", "ʀᴀɴɢᴏ"),
        java.util.Map.entry("ComandosBeneficios", "ᴄʟᴜʙ ᴢ"),
        java.util.Map.entry("Misiones", "ᴍɪꜱɪᴏɴᴇꜱ"),
        java.util.Map.entry("TerminalServidor", "ᴛᴇʀᴍɪɴᴀʟ"),
        java.util.Map.entry("ComandosEconomia", "ʙᴀɴᴄᴏ"),   java.util.Map.entry("Tienda", "ᴛɪᴇɴᴅᴀ"),
        java.util.Map.entry("Billetera", "ʙɪʟʟᴇᴛᴇʀᴀ"), java.util.Map.entry("Staff", "ꜱᴛᴀꜰꜰ"),
        java.util.Map.entry("Acceso", "ᴄᴜᴇɴᴛᴀ")
    );

    /**
     * `RETAIN_CLASS_REFERENCE` is required because `etiqueta` calls `getDeclaringClass`, which
     * throws `UnsupportedOperationException` on a walker created without it.
     */
    private static final StackWalker PILA = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /** Solo el módulo: quita la subclase anónima ("AdminCmd$2" → "AdminCmd") y mapea por ETIQUETAS. */
    private static String etiqueta() {
        // Frames are scanned from the innermost outward, skipping `Msg` itself, and the first
        // class name found in `ETIQUETAS` wins. For example, `AdminCmd$2` becomes `AdminCmd`,
        // which has no entry, so the walk continues; if a `ComandosTpa` frame follows, its label
        // is used. With no match at all, the same default label as `ComandosBeneficios` is
        // returned.
        return PILA.walk(fr -> fr.map(f -> f.getDeclaringClass().getSimpleName())
                .filter(n -> !n.equals("Msg"))
                .map(n -> n.contains("$") ? n.substring(0, n.indexOf('$')) : n)
                .map(ETIQUETAS::get).filter(Objects::nonNull).findFirst().orElse("ᴄʟᴜʙ ᴢ"));
    }

    private static MutableComponent prefijo(int color) {
        // Appended siblings inherit the parent's style in Minecraft text, so the separator and the
        // message bodies explicitly reset bold to false; otherwise the whole line would render
        // bold.
        return Component.literal(etiqueta()).withStyle(s -> s.withColor(TextColor.fromRgb(color)).withBold(true))
                .append(Component.literal(" » ").withStyle(s -> s.withColor(TextColor.fromRgb(0x555555)).withBold(false)));
    }

    public static MutableComponent ok(String texto) {
        // The prefix color matches `VERDE` and the body uses a lighter tint; `error` below follows
        // the same pattern with the `ROJO` value.
        return prefijo(0x5CFF8A).append(Component.literal(texto).withStyle(s -> s.withColor(TextColor.fromRgb(0xE6F5E9)).withBold(false)));
    }

    public static MutableComponent error(String texto) {
        return prefijo(0xFF7A6B).append(Component.literal(texto).withStyle(s -> s.withColor(TextColor.fromRgb(0xFFD6D0)).withBold(false)));
    }

    public static MutableComponent gris(String texto) {
        return Component.literal(texto).withStyle(s -> s.withColor(TextColor.fromRgb(GRIS)));
    }

    public static MutableComponent resaltado(String texto) {
        return Component.literal(texto).withStyle(s -> s.withColor(TextColor.fromRgb(VERDE)));
    }

    /** Botón clicable [Texto]: al pulsarlo ejecuta el comando. */
    public static MutableComponent boton(String texto, int color, String comando, String ayuda) {
        // `RUN_COMMAND` makes the client send `comando` as the clicking player, so it must be a
        // full command string. The hover shows `ayuda` as plain text, and the style is built from
        // `Style.EMPTY`, so nothing is inherited from this component.
        return Component.literal("[" + texto + "]").withStyle(Style.EMPTY
            .withColor(TextColor.fromRgb(color))
            .withBold(true)
            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, comando))
            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal(ayuda))));
    }
}
