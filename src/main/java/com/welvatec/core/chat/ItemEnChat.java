/*
 * Rewrites outgoing chat so that an [item] or [i] marker, in any letter case, becomes the held
 * item's styled display name. The event handler only forwards messages whose raw text contains a
 * marker. reemplazar walks the message's styled text segments in order and rebuilds the component,
 * splitting only the first segment that contains a marker.
 */
package com.welvatec.core.chat;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;

/** `[item]` en el chat: al enviar, reemplazamos la marca por el nombre real
 *  del ítem en la mano (o en la otra mano), con su propio estilo. */
public final class ItemEnChat {
    private ItemEnChat() {}

    static final Pattern MARCA = Pattern.compile("\\[(item|i)\\]", Pattern.CASE_INSENSITIVE);
    static final Pattern CODIGOS = Pattern.compile("§[0-9a-fk-orA-FK-OR]");

    /**
     * Lowest priority makes this run after other listeners, so earlier cancellations or message
     * edits are seen before the marker is replaced.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void alChatear(ServerChatEvent e) {
        if (e.isCanceled() || !MARCA.matcher(e.getRawText()).find()) return;
        e.setMessage(reemplazar(e.getMessage(), e.getPlayer()));
    }

    /** Reemplaza la primera `[item]` por el nombre con su estilo, conservando
     *  los códigos de color previos a la marca y el resto del mensaje. */
    public static Component reemplazar(Component c, ServerPlayer p) {
        ItemStack st = p.getMainHandItem();
        // The main hand wins, and the off hand is used only when the main hand is empty.
        if (st.isEmpty()) st = p.getOffhandItem();
        if (st.isEmpty()) return c; // no hay ítem en la mano, queda la marca
        // The component is built from a copy, so the name and count reflect the stack at send
        // time.
        ItemStack item = st.copy();
        MutableComponent out = Component.empty();
        // A one-element array lets the lambda flip the flag, since captured locals must be
        // effectively final.
        boolean[] hecho = {false};
        c.visit((estilo, s) -> {
            Matcher m = MARCA.matcher(s);
            // Only the first marker of the first matching segment is replaced. Any later markers,
            // in the same text or in later segments, are appended literally.
            if (!hecho[0] && m.find()) {
                String antes = s.substring(0, m.start());
                String despues = s.substring(m.end());
                if (!antes.isEmpty()) out.append(Component.literal(antes).withStyle(estilo));
                MutableComponent nombre = item.getDisplayName().copy();
                if (item.getCount() > 1) nombre.append(Component.literal(" ×" + item.getCount())
                        .withStyle(st2 -> st2.withColor(0xA8B8AC)));
                out.append(nombre);
                // Legacy § formatting codes found before the marker are repeated in front of the
                // trailing text. Without this, a color typed before [item] would not continue
                // after the inserted name.
                StringBuilder cods = new StringBuilder();
                Matcher mc = CODIGOS.matcher(antes);
                while (mc.find()) cods.append(mc.group());
                if (!despues.isEmpty()) out.append(Component.literal(cods + despues).withStyle(estilo));
                hecho[0] = true;
                // Returning empty keeps visit going through every remaining segment.
                return Optional.empty();
            }
            out.append(Component.literal(s).withStyle(estilo));
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }
}
