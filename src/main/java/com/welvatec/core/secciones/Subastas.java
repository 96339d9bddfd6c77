/*
 * Keeps a server-wide auction house as saved world data and drives its screen. A listing holds the
 * seller's item as a saved tag, a price and an expiry time. Expired listings move into a
 * per-seller pickup list rather than being deleted. Both estado and accion call vencer first, so
 * expired listings are never shown or bought. Every change calls setDirty so that save writes the
 * lists and the next id.
 */
package com.welvatec.core.secciones;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * La casa de subastas: cualquiera vende el ítem que tiene en la mano a un
 * precio, y la oferta queda hasta que alguien la compre, el vendedor la cancele
 * o venza a las 48 h. El vendedor cobra el precio menos una comisión del 5 %.
 */
public final class Subastas extends SavedData {
    static final int MAX_POR_JUGADOR = 5;
    /**
     * 48 hours in milliseconds: 48 × 3,600,000 = 172,800,000.
     */
    static final long DURACION = 48L * 60 * 60 * 1000;
    static final double COMISION = 0.05;

    /**
     * The item stays a saved tag until it is rebuilt into a stack on hand-out; vence is an
     * absolute wall-clock time in milliseconds.
     */
    record Oferta(long id, UUID vendedor, String nick, CompoundTag item,
                  long precio, long vence) {}

    final List<Oferta> ofertas = new ArrayList<>();
    /** Ítems de ofertas vencidas que cada vendedor tiene por recoger. */
    final Map<UUID, List<CompoundTag>> recoger = new HashMap<>();
    /**
     * Next listing id; it only grows and is persisted, so ids are never reused after a restart.
     */
    long siguiente = 1;

    private static final SavedData.Factory<Subastas> FABRICA =
            new SavedData.Factory<>(Subastas::new, Subastas::cargar, null);

    /**
     * Returns the instance stored under clubzcore_subastas in the overworld's data storage. When
     * none exists, the constructor creates an empty one; otherwise cargar loads it.
     */
    static Subastas get() {
        return Economia.servidor().overworld().getDataStorage()
                .computeIfAbsent(FABRICA, "clubzcore_subastas");
    }

    private static Subastas cargar(CompoundTag t, HolderLookup.Provider p) {
        Subastas s = new Subastas();
        // A missing key reads as 0, so the counter falls back to 1.
        s.siguiente = Math.max(1, t.getLong("siguiente"));
        for (Tag x : t.getList("ofertas", 10)) {
            CompoundTag o = (CompoundTag) x;
            s.ofertas.add(new Oferta(o.getLong("id"), o.getUUID("vendedor"),
                    o.getString("nick"), o.getCompound("item"),
                    o.getLong("precio"), o.getLong("vence")));
        }
        CompoundTag r = t.getCompound("recoger");
        // Pickup lists are keyed by the seller's UUID as text and parsed back here.
        for (String u : r.getAllKeys()) {
            List<CompoundTag> l = new ArrayList<>();
            for (Tag x : r.getList(u, 10)) l.add((CompoundTag) x);
            s.recoger.put(UUID.fromString(u), l);
        }
        return s;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
        ListTag os = new ListTag();
        for (Oferta o : ofertas) {
            CompoundTag c = new CompoundTag();
            c.putLong("id", o.id());
            c.putUUID("vendedor", o.vendedor());
            c.putString("nick", o.nick());
            c.put("item", o.item());
            c.putLong("precio", o.precio());
            c.putLong("vence", o.vence());
            os.add(c);
        }
        CompoundTag r = new CompoundTag();
        // Each seller's pending items become a list keyed by the UUID string, matching what cargar
        // reads.
        recoger.forEach((u, l) -> {
            ListTag lt = new ListTag();
            lt.addAll(l);
            r.put(u.toString(), lt);
        });
        t.putLong("siguiente", siguiente);
        t.put("ofertas", os);
        t.put("recoger", r);
        return t;
    }

    /** Las ofertas vencidas pasan tal cual a recoger de quien las puso. */
    private void vencer() {
        long ahora = System.currentTimeMillis();
        // A listing whose vence equals the current time already counts as expired. Its item moves
        // unchanged into the seller's pickup list, which is created on first use.
        boolean cambio = ofertas.removeIf(o -> {
            if (o.vence() > ahora) return false;
            recoger.computeIfAbsent(o.vendedor(), k -> new ArrayList<>()).add(o.item());
            return true;
        });
        // The data is marked for saving only when something actually expired.
        if (cambio) setDirty();
    }

    private static ItemStack stack(ServerPlayer p, CompoundTag t) {
        // A tag that cannot be parsed becomes an empty stack.
        return ItemStack.parse(p.registryAccess(), t).orElse(ItemStack.EMPTY);
    }

    private static String snbt(ServerPlayer p, CompoundTag t) {
        return t.toString();
    }

    static JsonObject estado(ServerPlayer p) {
        Subastas s = get();
        s.vencer();
        JsonObject v = new JsonObject();
        v.addProperty("tipo", "subastas");
        v.addProperty("titulo", "Casa de subastas");
        v.addProperty("comision", COMISION);

        long ahora = System.currentTimeMillis();
        var arr = new JsonArray();
        // Newest first by id, capped at 120 entries.
        s.ofertas.stream().sorted(Comparator.comparingLong(Oferta::id).reversed())
                .limit(120).forEach(o -> {
                    JsonObject j = new JsonObject();
                    j.addProperty("id", o.id());
                    j.addProperty("nick", o.nick());
                    j.addProperty("mio", o.vendedor().equals(p.getUUID()));
                    j.addProperty("precio", o.precio());
                    // Whole hours left, rounded down: 47 h 59 min shows as 47. The max keeps the
                    // value at zero if time passed since vencer ran.
                    j.addProperty("horas", Math.max(0, (o.vence() - ahora) / 3_600_000));
                    // El SNBT crudo del ítem.
                    j.addProperty("nbt", snbt(p, o.item()));
                    arr.add(j);
                });
        v.add("ofertas", arr);
        v.addProperty("porRecoger", s.recoger.getOrDefault(p.getUUID(), List.of()).size());
        ItemStack mano = p.getMainHandItem();
        // The held item's saved tag is sent as text only when the hand is not empty.
        if (!mano.isEmpty())
            v.addProperty("mano", ((CompoundTag) mano.save(p.registryAccess())).toString());
        return v;
    }

    /**
     * args[2] selects the action. Refused requests return a message starting with !, successes
     * return plain text, and unknown or non-matching requests return an empty string.
     */
    static String accion(ServerPlayer p, String[] args) {
        Subastas s = get();
        s.vencer();

        switch (args[2]) {
            case "vender" -> {
                long precio = args.length > 3 ? Long.parseLong(args[3]) : 0;
                // The price must be 10 to 10,000,000 inclusive; a missing price reads as 0 and is
                // refused.
                if (precio < 10 || precio > 10_000_000) return "!Pon un precio entre $10 y $10,000,000.";
                ItemStack mano = p.getMainHandItem();
                if (mano.isEmpty()) return "!Ten en la mano lo que quieres vender.";
                // Counts this seller's open listings; vencer has already moved expired ones out,
                // so they don't take up any of the five slots.
                if (s.ofertas.stream().filter(o -> o.vendedor().equals(p.getUUID())).count()
                        >= MAX_POR_JUGADOR) return "!Máximo 5 ventas a la vez.";
                // The tag is taken before the hand is cleared, and the listing holds the whole
                // stack, count included.
                CompoundTag t = (CompoundTag) mano.save(p.registryAccess());
                p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                s.ofertas.add(new Oferta(s.siguiente++, p.getUUID(),
                        p.getGameProfile().getName(), t, precio,
                        System.currentTimeMillis() + DURACION));
                s.setDirty();
                Secciones.sonido(p, true);
                WelvaTecCore.LOG.info("[Subastas] {} puso {} a {}", p.getGameProfile().getName(), t, precio);
                return "Publicado a " + Secciones.formato(precio) + " por 48 h.";
            }
            case "comprar" -> {
                long id = Long.parseLong(args[3]);
                Oferta o = s.ofertas.stream().filter(x -> x.id() == id).findFirst().orElse(null);
                if (o == null) return "!Alguien se adelantó: ya no está.";
                if (o.vendedor().equals(p.getUUID())) return "!Es tuya: usa CANCELAR.";
                // Money is taken first; if the buyer cannot pay, nothing else changes and the
                // listing stays.
                if (!Economia.get().quitar(p.getUUID(), o.precio())) {
                    Secciones.sonido(p, false);
                    return "!No te alcanza: " + Secciones.formato(o.precio()) + ".";
                }
                s.ofertas.remove(o);
                // The seller receives the price less commission, rounded: 1,000 pays 950, and 10
                // pays 9.5, which rounds to 10.
                Economia.get().sumar(o.vendedor(), Math.round(o.precio() * (1 - COMISION)));
                ItemStack st = stack(p, o.item());
                String nombre = st.getHoverName().getString();
                // If the stack does not fit in the inventory, it is dropped at the buyer.
                if (!p.getInventory().add(st) || !st.isEmpty()) p.drop(st, false);
                s.setDirty();
                Secciones.sonido(p, true);

                ServerPlayer v = p.server.getPlayerList().getPlayer(o.vendedor());
                if (v != null) v.sendSystemMessage(Msg.ok("Subastas: " + p.getGameProfile().getName()
                        + " compró tu " + nombre
                        + " por " + Secciones.formato(o.precio()) + "."));
                WelvaTecCore.LOG.info("[Subastas] {} compró la oferta {} de {} por {}",
                        p.getGameProfile().getName(), id, o.nick(), o.precio());
                return "Compraste " + nombre + ".";
            }
            case "cancelar" -> {
                long id = Long.parseLong(args[3]);
                // Only the caller's own listing matches; any other id returns an empty string and
                // changes nothing.
                Oferta o = s.ofertas.stream()
                        .filter(x -> x.id() == id && x.vendedor().equals(p.getUUID()))
                        .findFirst().orElse(null);
                if (o == null) return "";
                s.ofertas.remove(o);
                ItemStack st = stack(p, o.item());
                if (!p.getInventory().add(st) || !st.isEmpty()) p.drop(st, false);
                s.setDirty();
                return "Venta cancelada: el ítem volvió a tu inventario.";
            }
            case "recoger" -> {
                // The whole list is removed before items are handed out, and each item goes to the
                // inventory or is dropped if it does not fit.
                var l = s.recoger.remove(p.getUUID());
                if (l == null || l.isEmpty()) return "!No tienes nada por recoger.";
                for (CompoundTag t : l) {
                    ItemStack st = stack(p, t);
                    if (!p.getInventory().add(st) || !st.isEmpty()) p.drop(st, false);
                }
                s.setDirty();
                return "Recogiste " + l.size() + " ítem" + (l.size() > 1 ? "s" : "") + ".";
            }
            default -> { return ""; }
        }
    }
}
