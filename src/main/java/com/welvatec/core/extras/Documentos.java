/*
 * Issues the player's paper items and the three commands that sell or print them. Documento turns
 * whatever keys sit in an item's CustomData into tooltip lines, and licencia, tarjeta and the
 * plano command fill that CustomData through conDatos. Each command gets the player and checks a
 * counter in the progreso map of the player's DatosJugador. It then charges the bank through
 * cobrar, saves the counter with Adjuntos.guardar and only then hands the item over with dar.
 * Dates are stored as epoch-day counts from hoy, so the daily limits and the expiry check compare
 * plain numbers.
 */
package com.welvatec.core.extras;

import com.welvatec.core.clanes.ClanesAPI;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.datos.DatosJugador;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.oficios.Oficios;
import com.welvatec.core.util.Msg;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

/**
 * Documentos del jugador. Todo lo que cuesta dinero se cobra del banco.
 *
 *  /dni (alias /identificacion) → Tarjeta de identificación con nombre,
 *         número de sujeto, oficios con su nivel y clan. Gratis la primera
 *         vez; reimprimirla con los datos al día cuesta $500.
 *
 *  /nucleo comprar → $6000 por un Núcleo de motor. Una vez por día.
 *
 *  /plano campo → $8000. Solo el Mecánico de nivel máximo (o en creativo)
 *         puede dibujar el plano del Campo de Fuerza. Una vez por día.
 *
 *  Los días se cuentan con el calendario de America/Lima.
 */
public final class Documentos {
    private Documentos() {}

    /**
     * Prices in the same units as Economia.saldo; each value is both the amount charged and the
     * amount printed in the messages.
     */
    public static final long PRECIO_DNI     = 500;
    public static final long PRECIO_NUCLEO  = 6000;
    public static final long PRECIO_PLANO   = 8000;

    /**
     * Today as a count of days since 1970-01-01 on the Lima calendar, so a new day for the daily
     * limits and for expiry starts at Lima midnight whatever the server's own zone is.
     */
    private static long hoy() { return LocalDate.now(ZoneId.of("America/Lima")).toEpochDay(); }
    /**
     * Turns a stored day count back into dd/MM/yyyy text for the tooltip; for example 0 prints
     * 01/01/1970.
     */
    private static String fecha(long d) { return LocalDate.ofEpochDay(d).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")); }

    /** Item base: la descripción se llena sola desde el CustomData. */
    public static class Documento extends Item {
        public Documento(Properties p) { super(p); }

        /**
         * Called by the game to build the tooltip; each line appears only if its key exists, so
         * one class serves licences, ID cards and the blueprint, which store different keys.
         */
        @Override
        public void appendHoverText(ItemStack st, TooltipContext ctx, List<Component> tip, TooltipFlag flag) {
            CustomData cd = st.get(DataComponents.CUSTOM_DATA);
            // A stack without CustomData shows a single blank-document line and nothing else.
            if (cd == null) { tip.add(Component.literal("Documento en blanco").withStyle(s -> s.withColor(0x7F9A87))); return; }
            CompoundTag t = cd.copyTag();
            if (t.contains("titular"))  tip.add(linea("Titular", t.getString("titular")));
            if (t.contains("numero"))   tip.add(linea("Sujeto", t.getString("numero")));
            if (t.contains("nivel"))    tip.add(linea("Nivel", String.valueOf(t.getInt("nivel"))));
            // Oficios and clan are skipped when empty, because tarjeta writes an empty string for
            // a player with no trade or no clan.
            if (t.contains("oficios") && !t.getString("oficios").isEmpty()) tip.add(linea("Oficios", t.getString("oficios")));
            if (t.contains("clan") && !t.getString("clan").isEmpty())       tip.add(linea("Clan", t.getString("clan")));
            if (t.contains("emitido")) tip.add(linea("Emitido", fecha(t.getLong("emitido"))));
            if (t.contains("vence")) {
                long v = t.getLong("vence");
                // Expired only once today's count is past the stored one; on the expiry day itself
                // the date still shows without the VENCIDA mark.
                boolean vencida = v < hoy();
                tip.add(Component.literal("Vence: ").withStyle(s -> s.withColor(0x7F9A87))
                    .append(Component.literal(fecha(v) + (vencida ? " · VENCIDA" : ""))
                    .withStyle(s -> s.withColor(vencida ? 0xFF6B5E : 0xD6E8DA))));
            }
            if (t.contains("firma")) tip.add(linea("Firma", t.getString("firma")));
        }

        /**
         * Builds a "Key: value" line with the label and value in two colours, the same ones the
         * expiry line uses.
         */
        private static Component linea(String k, String v) {
            return Component.literal(k + ": ").withStyle(s -> s.withColor(0x7F9A87))
                .append(Component.literal(v).withStyle(s -> s.withColor(0xD6E8DA)));
        }
    }

    // ==================== utilidades comunes ====================

    private static void dar(ServerPlayer p, ItemStack st) {
        // Puts the stack in the inventory, or drops it at the player when it doesn't fit, so a
        // full inventory still yields the paid item as a drop.
        if (!p.getInventory().add(st) || !st.isEmpty()) p.drop(st, false);
    }

    /** Arma el ítem con su CustomData y su nombre. */
    private static ItemStack conDatos(Item it, CompoundTag t, String nombre) {
        ItemStack st = new ItemStack(it);
        // The tag becomes the item's CustomData, which the Documento tooltip reads back.
        net.minecraft.world.item.component.CustomData.set(DataComponents.CUSTOM_DATA, st, t);
        // Italic is switched off because custom item names otherwise render in italics.
        st.set(DataComponents.CUSTOM_NAME, Component.literal(nombre)
            .withStyle(s -> s.withItalic(false)));
        return st;
    }

    /** Número de sujeto derivado de la UUID — estable, no hay que guardarlo a mano. */
    public static String numeroSujeto(ServerPlayer p) {
        // floorMod keeps the result in 0..99999 even for negative hash codes; for example a hash
        // of -7 gives 99993 and prints as Z-99993. Because it comes from the UUID, the same player
        // always gets the same number, but with only 100000 values two players can share one.
        int n = Math.floorMod(p.getUUID().hashCode(), 100_000);
        return String.format("Z-%05d", n);
    }

    // ==================== licencias ====================

    /** Licencia de armas o de vehículos con su nivel, vencimiento y firma. */
    public static ItemStack licencia(ServerPlayer p, String cat, int nivel, long vence, String firma) {
        // Holds the keys the tooltip reads; tipo and uuid are also stored but the tooltip doesn't
        // print them.
        CompoundTag t = new CompoundTag();
        t.putString("titular", p.getGameProfile().getName());
        t.putString("uuid", p.getUUID().toString());
        t.putString("tipo", cat);
        t.putInt("nivel", nivel);
        t.putLong("emitido", hoy());
        t.putLong("vence", vence);
        t.putString("firma", firma);
        // Any category other than "armas" gets the vehicle licence item and name.
        Item it = cat.equals("armas") ? Registro.LICENCIA_ARMAS.get() : Registro.LICENCIA_VEHICULOS.get();
        return conDatos(it, t, "Licencia de " + (cat.equals("armas") ? "armas" : "vehículos") + " · nivel " + nivel);
    }

    // ==================== /dni ====================

    /** Arma la tarjeta con la información actual del portador. */
    public static ItemStack tarjeta(ServerPlayer p) {
        // Built fresh on every call, so a reprint shows current trades, levels and clan, and
        // emitido is always the day of printing.
        CompoundTag t = new CompoundTag();
        t.putString("titular", p.getGameProfile().getName());
        t.putString("uuid", p.getUUID().toString());
        t.putString("numero", numeroSujeto(p));
        t.putLong("emitido", hoy());
        StringBuilder of = new StringBuilder();
        // Joins each trade as "name level" separated by ", "; a player with no trades leaves an
        // empty string that the tooltip skips.
        for (String id : Oficios.oficiosDe(p)) {
            if (of.length() > 0) of.append(", ");
            of.append(Oficios.nombre(id)).append(" ").append(Oficios.nivel(p, id));
        }
        t.putString("oficios", of.toString());
        // Any Throwable from the clan lookup leaves clan unset, and the card is still built and
        // given.
        try {
            t.putString("clan", ClanesAPI.api().getManager().getTeamForPlayer(p)
                .map(c -> c.nombre).orElse(""));
        } catch (Throwable ignored) { /* si la API de clanes falla, la tarjeta sale sin clan */ }
        return conDatos(Registro.TARJETA_ID.get(), t, "Tarjeta de identificación · " + p.getGameProfile().getName());
    }

    // ==================== cobro común ====================

    private static boolean cobrar(ServerPlayer p, long precio) {
        Economia eco = Economia.get();
        // The money comes from the bank balance, not the inventory; with too little, the player
        // gets a message and false comes back before anything is taken.
        if (eco.saldo(p.getUUID()) < precio) {
            p.sendSystemMessage(Msg.error("Necesitas $" + precio + " en el banco."));
            return false;
        }
        eco.sumar(p.getUUID(), -precio);
        // Marks the economy data dirty so the debit is persisted.
        eco.setDirty();
        return true;
    }

    // ==================== comandos ====================

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {

        // ---- /dni ----
        LiteralArgumentBuilder<CommandSourceStack> dni = (LiteralArgumentBuilder) Commands.literal("dni")
            .executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                DatosJugador dj = Adjuntos.de(p);
                // The flag is missing or 0 until the first card; only later prints go through
                // cobrar.
                boolean primera = dj.progreso.getOrDefault("dni:emitida", 0) <= 0;
                if (!primera && !cobrar(p, PRECIO_DNI)) return 0;
                // Written only after payment succeeded or was waived, so a failed charge leaves
                // the flag as it was.
                dj.progreso.put("dni:emitida", 1);
                Adjuntos.guardar(p, dj);
                dar(p, tarjeta(p));
                p.playNotifySound(SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1f, 1f);
                p.sendSystemMessage(Msg.ok(primera
                    ? "Tarjeta de identificación emitida. Sujeto " + numeroSujeto(p) + "."
                    : "Tarjeta reimpresa con tus datos al día (-$" + PRECIO_DNI + ")."));
                return 1;
            });
        // The alias runs the same executes as /dni, so both names share the free-first-card flag.
        d.register(dni);
        // /identificacion es solo un alias fácil de recordar
        d.register((LiteralArgumentBuilder) Commands.literal("identificacion")
            .executes(dni.getCommand()));

        // ---- /nucleo comprar ----
        d.register((LiteralArgumentBuilder) Commands.literal("nucleo")
            .then(Commands.literal("comprar").executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                DatosJugador dj = Adjuntos.de(p);
                long hoy = hoy();
                // The day is kept as an int; a missing entry reads as 0, which never equals a
                // current day, so the first purchase always passes this check.
                if (dj.progreso.getOrDefault("nucleo:dia", 0) == (int) hoy) {
                    p.sendSystemMessage(Msg.error("El Mecánico ya te vendió un núcleo hoy. Vuelve mañana."));
                    return 0;
                }
                if (!cobrar(p, PRECIO_NUCLEO)) return 0;
                // The day is recorded only after cobrar succeeds, so a player without funds can
                // retry the same day.
                dj.progreso.put("nucleo:dia", (int) hoy);
                Adjuntos.guardar(p, dj);
                dar(p, new ItemStack(Registro.NUCLEO_MOTOR.get()));
                p.sendSystemMessage(Msg.ok("Compraste un Núcleo de motor (-$" + PRECIO_NUCLEO
                    + "). Con él fabricas tu Motor de Base."));
                return 1;
            })));

        // ---- /plano campo ----
        d.register((LiteralArgumentBuilder) Commands.literal("plano")
            .then(Commands.literal("campo").executes(c -> {
                ServerPlayer p = c.getSource().getPlayerOrException();
                // el plano del campo de fuerza es SOLO para el Mecánico nivel máximo
                int n = Oficios.nivel(p, "mecanico");
                int max = Oficios.nivelMaximo("mecanico");
                // Creative mode skips only the level requirement; the daily limit and the price
                // still apply.
                if (n < max && !p.isCreative()) {
                    p.sendSystemMessage(Msg.error("Solo un Mecánico nivel " + max + " ("
                        + Oficios.tituloNivel("mecanico", max)
                        + ") sabe dibujar el plano del Campo de Fuerza. Tú: nivel " + n + "."));
                    return 0;
                }
                DatosJugador dj = Adjuntos.de(p);
                long hoy = hoy();
                // Uses its own plano:dia key, so it is counted apart from the núcleo purchase.
                if (dj.progreso.getOrDefault("plano:dia", 0) == (int) hoy) {
                    p.sendSystemMessage(Msg.error("Ya dibujaste un plano hoy. Vuelve mañana."));
                    return 0;
                }
                if (!cobrar(p, PRECIO_PLANO)) return 0;
                dj.progreso.put("plano:dia", (int) hoy);
                Adjuntos.guardar(p, dj);
                // The blueprint carries only firma and emitido, so its tooltip shows just those
                // two lines.
                CompoundTag t = new CompoundTag();
                t.putString("firma", p.getGameProfile().getName());
                t.putLong("emitido", hoy);
                dar(p, conDatos(Registro.PLANO_CAMPO.get(), t, "Plano del Campo de Fuerza"));
                p.sendSystemMessage(Msg.ok("Dibujaste un Plano del Campo de Fuerza (-$"
                    + PRECIO_PLANO + "). Úsalo para fabricar uno o véndelo."));
                return 1;
            })));
    }
}
