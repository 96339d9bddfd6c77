/*
 * Gives four job roles extra commands and two event hooks, each gated by the level that
 * Oficios.nivel reports for that job. All state lives in static in-memory maps. ESPERAS backs
 * every cooldown through espera and falta. BUSCADOS links the death listener to /buscados and to
 * bounty payouts. HACKEOS holds hacks that /hackear starts and that the server tick listener
 * advances, cancels or pays out. Nothing runs until registrar receives the dispatcher and both
 * listeners are subscribed on the event bus. Payouts pass through FinDeSemana.aplicar into
 * Economia, and successful actions feed Misiones and Logros, so a restart clears all cooldowns,
 * wanted players and hacks in progress.
 */
package com.welvatec.core.oficios;

import com.welvatec.core.duelos.Duelos;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.misiones.Misiones;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Titulos;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Más habilidades de oficio.
 *
 * 🛠 Ingeniero: /reparar [jugador] — repara el ítem en mano, gastando hierro.
 * 👮 Policía:  cobra la recompensa al matar a un buscado; /buscados y /cachear.
 * ⚗ Químico:   /fabricar [receta] — fabrica ítems con insumos del inventario.
 * 💻 Hacker:   /hackear junto a un cajero, /rastrear a un jugador (pista pagada).
 */
public final class OficiosExtra {

    /**
     * Holds only static members and is never instantiated.
     */
    private OficiosExtra() {}

    /**
     * One shared generator drives the free-repair roll, the double-craft roll and the
     * skipped-alarm roll.
     */
    private static final Random AZAR = new Random();
    // claves -> timestamp, para cooldowns genéricos
    private static final Map<String, Long> ESPERAS = new HashMap<>();

    /** Devuelve true si el cooldown sigue activo; si no, lo arranca y deja pasar. */
    private static boolean espera(String clave, long ms) {
        // Keys carry a feature prefix ("rep:", "cach:", "fab:", "hack:", "cajero:", "rastr:") plus
        // a UUID or packed position, so every feature shares this map without collisions. Entries
        // are never removed, only overwritten.
        long ahora = System.currentTimeMillis();
        Long u = ESPERAS.get(clave);
        // A blocked call returns without touching the stored time, so retrying does not extend the
        // wait. With ms 3000 and a start at t, a call at t+2000 is blocked, and a call at t+3000
        // passes and restarts the window.
        if (u != null && ahora - u < ms) return true;
        ESPERAS.put(clave, ahora);
        return false;
    }

    /** Milisegundos restantes de un cooldown, 0 si ya pasó. */
    private static long falta(String clave, long ms) {
        Long u = ESPERAS.get(clave);
        // A stamp 10 s old with ms 45000 gives 35000. Callers print f/1000+1 or f/60000+1, so the
        // shown wait rounds up and never reads 0 while still blocked.
        return u == null ? 0 : Math.max(0, ms - (System.currentTimeMillis() - u));
    }

    /** Dirección y distancia aproximadas hacia un punto, sin coordenadas exactas. */
    private static String rumbo(ServerPlayer de, double x, double z, int redondeo) {
        // Only X and Z count, so height differences do not affect the direction or the distance.
        double dx = x - de.getX(), dz = z - de.getZ();
        // En Minecraft avanzar por +Z es "sur" y por -Z es "norte"; +X es "este".
        String[] r = {"sur", "suroeste", "oeste", "noroeste", "norte", "noreste", "este", "sureste"};
        // atan2(-dx, dz) puts due south (dx 0, dz > 0) at 0° and due west (dx < 0, dz 0) at 90°,
        // matching the array order. Adding 360 and taking the remainder moves negative angles into
        // 0–360.
        double ang = (Math.toDegrees(Math.atan2(-dx, dz)) + 360) % 360; // 0 = sur, 90 = oeste...
        // Angles from 337.5° upward round to 8, and % 8 wraps them back to "sur".
        String dir = r[(int) Math.round(ang / 45.0) % 8];
        // Distance snaps to the nearest multiple of redondeo but never below one step. With
        // redondeo 50, a target 137 blocks away gives round(2.74)*50 = 150, and one 10 blocks away
        // rounds to 0 and is raised to 50.
        long d = Math.max(redondeo, Math.round(Math.hypot(dx, dz) / redondeo) * redondeo);
        return "al " + dir + ", unos " + d + " bloques";
    }

    /**
     * Turns an error text into Brigadier's result: it sends the message and returns 0, or returns
     * 1 when err is null.
     */
    private static int resp(ServerPlayer p, String err) {
        if (err != null) p.sendSystemMessage(Msg.error(err));
        return err == null ? 1 : 0;
    }

    // ───────────────────────── inventario helpers ──────────────────────────

    private static boolean contar(ServerPlayer p, String item, int n) {
        // Sums stack counts in the main inventory list whose full registry id, such as
        // "minecraft:iron_ingot", equals item. Armor and offhand slots are not in this list.
        int c = 0;
        for (ItemStack s : p.getInventory().items)
            if (!s.isEmpty() && BuiltInRegistries.ITEM.getKey(s.getItem()).toString().equals(item))
                c += s.getCount();
        return c >= n;
    }

    /**
     * Takes items from stacks in inventory order until n is used up. It does not check that enough
     * exist, so every caller runs contar first.
     */
    private static void gastar(ServerPlayer p, String item, int n) {
        for (ItemStack s : p.getInventory().items) {
            if (n <= 0) return;
            if (!s.isEmpty() && BuiltInRegistries.ITEM.getKey(s.getItem()).toString().equals(item)) {
                // Needing 5 with stacks of 3 and 4 takes 3, then 2, leaving 2 in the second stack.
                int k = Math.min(n, s.getCount()); s.shrink(k); n -= k;
            }
        }
    }

    private static void dar(ServerPlayer p, ItemStack s) {
        // A stack that add reports it could not store is dropped at the player's feet, so crafted
        // output is not silently lost.
        if (!p.getInventory().add(s) || !s.isEmpty()) p.drop(s, false);
    }

    /**
     * Every command resolves its source with getPlayerOrException, so they work only when run by a
     * player.
     */
    public static void registrar(CommandDispatcher<CommandSourceStack> d) {

        // The bare form passes null, which reparar treats as repairing the caller's own item.
        d.register(Commands.literal("reparar")
                .executes(c -> reparar(c.getSource().getPlayerOrException(), null))
                .then(Commands.argument("jugador", EntityArgument.player())
                        .executes(c -> reparar(c.getSource().getPlayerOrException(),
                                EntityArgument.getPlayer(c, "jugador")))));

        d.register(Commands.literal("buscados")
                .executes(c -> buscados(c.getSource().getPlayerOrException())));

        d.register(Commands.literal("cachear")
                .then(Commands.argument("jugador", EntityArgument.player())
                        .executes(c -> cachear(c.getSource().getPlayerOrException(),
                                EntityArgument.getPlayer(c, "jugador")))));

        // Without an argument it lists recipes. The argument suggests RECETAS keys, but fabricar
        // still rejects unknown ids.
        d.register(Commands.literal("fabricar")
                .executes(c -> recetario(c.getSource().getPlayerOrException()))
                .then(Commands.argument("receta", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(RECETAS.keySet(), b))
                        .executes(c -> fabricar(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "receta")))));

        d.register(Commands.literal("hackear")
                .executes(c -> hackear(c.getSource().getPlayerOrException())));

        d.register(Commands.literal("rastrear")
                .then(Commands.argument("jugador", EntityArgument.player())
                        .executes(c -> rastrear(c.getSource().getPlayerOrException(),
                                EntityArgument.getPlayer(c, "jugador")))));
    }

    // ══════════════════════════════ INGENIERO ══════════════════════════════

    /** Última propina pagada por cada par "ingeniero>cliente". */
    private static final Map<String, Long> PAGO_REPARAR = new HashMap<>();

    /**
     * Solo, repara lo de la mano propia. Con |jugador| (a 4 bloques o menos) repara el ítem
     * del otro gastando hierro del Ingeniero, que cobra una propina como mucho una vez por
     * minuto por cada par de jugadores.
     */
    private static int reparar(ServerPlayer ing, ServerPlayer cliente) {
        // The level drives the cooldown, the repair amount, the free chance and the tip.
        int n = Oficios.nivel(ing, "ingeniero");
        if (n <= 0) return resp(ing, "Solo los Ingenieros reparan. Habla con Tornillo, el mecánico del refugio.");

        ServerPlayer duenio = cliente == null ? ing : cliente;
        // The same-level check comes first because a distance between dimensions is meaningless. A
        // squared distance above 16 means more than 4 blocks.
        if (duenio != ing && (duenio.level() != ing.level()
                || duenio.distanceToSqr(ing) > 16))
            return resp(ing, duenio.getGameProfile().getName() + " tiene que estar a 4 bloques o menos.");

        ItemStack it = duenio.getMainHandItem();
        // Rejects an empty hand, items without durability and items already at full durability.
        if (it.isEmpty() || !it.isDamageableItem() || it.getDamageValue() <= 0)
            return resp(ing, (duenio == ing ? "Ten en la mano" : duenio.getGameProfile().getName()
                    + " tiene que tener en la mano") + " algo gastado que se pueda reparar.");

        // The cooldown shrinks 5 s per level: 40 s at level 1, 20 s at level 5.
        long ms = (45L - 5L * n) * 1000L;
        // Checked with falta before any iron is taken, so a blocked attempt costs nothing. The
        // cooldown only starts after payment.
        long f = falta("rep:" + ing.getUUID(), ms);
        if (f > 0) return resp(ing, "Tus herramientas se están enfriando: espera " + (f / 1000 + 1) + " s.");

        // Only level 5 and above get a 25% chance to skip the iron cost.
        boolean gratis = n >= 5 && AZAR.nextFloat() < 0.25f;
        if (!gratis && !contar(ing, "minecraft:iron_ingot", 1))
            return resp(ing, "Necesitas 1 lingote de hierro en el inventario.");
        if (!gratis) gastar(ing, "minecraft:iron_ingot", 1);
        espera("rep:" + ing.getUUID(), ms);

        int antes = it.getDamageValue();
        // Heals about 30% of max durability at level 1, up to about 70% at level 5, rounded up.
        // The next line clamps at 0, so a 250-durability item with damage 50 heals fully.
        int cura = (int) Math.ceil(it.getMaxDamage() * (0.20 + 0.10 * n)); // 30/40/50/60/70 %
        it.setDamageValue(Math.max(0, antes - cura));
        // The percentage of durability left after repair. With max 250 and remaining damage 25,
        // this gives 90.
        int pct = (int) Math.round(100.0 * (it.getMaxDamage() - it.getDamageValue()) / it.getMaxDamage());

        ServerLevel lvl = ing.serverLevel();
        lvl.sendParticles(ParticleTypes.ELECTRIC_SPARK, duenio.getX(), duenio.getY() + 1.1,
                duenio.getZ(), 14, 0.3, 0.3, 0.3, 0.05);
        lvl.playSound(null, duenio.blockPosition(), SoundEvents.ANVIL_USE, SoundSource.PLAYERS, .6f, 1.3f);

        // Mensaje a los dos lados y propina al Ingeniero.
        String nombre = it.getHoverName().getString();
        // A self-repair never pays. A tip needs another player as the owner.
        long pago = 0;
        if (duenio != ing) {
            // The key is directional, so A repairing B and B repairing A have separate one-minute
            // windows.
            String k = ing.getUUID() + ">" + duenio.getUUID();
            // Propina como mucho una vez por minuto por par, con el extra del finde.
            if (System.currentTimeMillis() - PAGO_REPARAR.getOrDefault(k, 0L) > 60_000) {
                // Base tip is 10 per level, for example 30 at level 3, before the weekend
                // adjustment.
                pago = com.welvatec.core.contenido.FinDeSemana.aplicar(10L * n);
                // The timestamp is stored only when a tip is paid. Repairs inside the minute still
                // work, just without payment.
                PAGO_REPARAR.put(k, System.currentTimeMillis());
                Economia.get().sumar(ing.getUUID(), pago);
            }
            duenio.sendSystemMessage(Msg.ok("⚙ " + ing.getGameProfile().getName()
                    + " reparó tu " + nombre + " (" + pct + "%)."));
        }
        ing.sendSystemMessage(Msg.ok("⚙ Reparaste " + (duenio == ing ? "tu " : "el ") + nombre
                + " al " + pct + "%" + (gratis ? " (sin gastar hierro)" : "")
                + (pago > 0 ? " · +$" + pago : "") + "."));

        // These counters run on every successful repair, own or someone else's.
        Misiones.contar(ing, "reparar", 1);
        com.welvatec.core.contenido.Logros.sumar(ing, "reparaciones", 1);
        com.welvatec.core.secciones.BolsaReal.actividad("ENGR", 2.0, ing);
        return 1;
    }

    // ════════════════════════════ POLICÍA ══════════════════════════════════

    private record Buscado(String nick, int bajas, long hasta) {}

    /**
     * Keyed by the killer's UUID. Expired entries stay until a catch removes them, /buscados
     * prunes them, or a new kill overwrites them.
     */
    private static final Map<UUID, Buscado> BUSCADOS = new HashMap<>();
    private static final long BUSCADO_MS = 30 * 60_000L; // 30 min buscado por matar a alguien

    private static long recompensa(Buscado b) {
        // One kill is worth 150, and each extra kill adds 100, so three kills are worth 350.
        return 150 + 100L * (b.bajas() - 1); // sube con cada baja más
    }

    /**
     * Collects every online player with any police level. It is used for kill alerts and hack
     * alarms.
     */
    private static List<ServerPlayer> policias(net.minecraft.server.MinecraftServer s) {
        List<ServerPlayer> l = new ArrayList<>();
        for (ServerPlayer p : s.getPlayerList().getPlayers())
            if (Oficios.nivel(p, "policia") > 0) l.add(p);
        return l;
    }

    /** Si un policía mata a un buscado cobra la recompensa; cualquier otra muerte deja buscado al asesino. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void alMorir(net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) {
        // Only player deaths count.
        if (!(e.getEntity() instanceof ServerPlayer muerto)) return;
        // The damage source's entity must be a different player. Mob kills and self-kills are
        // ignored.
        if (!(e.getSource().getEntity() instanceof ServerPlayer asesino) || muerto == asesino) return;
        // Deaths inside a duel neither pay bounties nor mark anyone wanted.
        if (Duelos.enDuelo(muerto) || Duelos.enDuelo(asesino)) return;

        long ahora = System.currentTimeMillis();
        Buscado bm = BUSCADOS.get(muerto.getUUID());
        int np = Oficios.nivel(asesino, "policia");

        // The bounty pays only if the victim's entry has not expired and the killer has a police
        // level. An expired entry falls through and treats the kill as a normal crime.
        if (bm != null && bm.hasta() > ahora && np > 0) {
            BUSCADOS.remove(muerto.getUUID());
            // The bounty grows 15% per police level above 1. Two kills (250) caught by a level-3
            // officer give round(250*1.3) = 325 before the weekend adjustment.
            long pago = com.welvatec.core.contenido.FinDeSemana.aplicar(
                    Math.round(recompensa(bm) * (1.0 + 0.15 * (np - 1))));
            com.welvatec.core.contenido.Logros.sumar(asesino, "arrestos", 1);
            Economia.get().sumar(asesino.getUUID(), pago);
            Misiones.contar(asesino, "arresto", 1);
            Titulos.enviar(asesino, "maquina", "recompensa cobrada", "🚔 +$" + pago,
                    "Atrapaste a " + bm.nick(), 0x6ED2FF, 3500);
            asesino.server.getPlayerList().broadcastSystemMessage(
                    Msg.gris("🚔 ").append(Component.literal(asesino.getGameProfile().getName())
                            .withStyle(x -> x.withColor(0x6ED2FF)))
                            .append(Msg.gris(" atrapó al buscado " + bm.nick()
                                    + " y cobró la recompensa.")), false);
            // Returning here means a rewarded arrest never makes the officer wanted.
            return;
        }

        // This only warns. Execution continues below, so the officer still becomes wanted for the
        // kill.
        if (np > 0 && bm == null && BUSCADOS.get(asesino.getUUID()) == null) {
            // Aviso al policía que mata a alguien que no estaba buscado.
            asesino.sendSystemMessage(Msg.gris("🚔 Ojo: un policía que mata inocentes también queda buscado."));
        }

        Buscado ba = BUSCADOS.get(asesino.getUUID());
        // Kills stack only while the previous entry is still active, otherwise the count restarts
        // at 1. Each kill resets the 30-minute window.
        int bajas = (ba != null && ba.hasta() > ahora) ? ba.bajas() + 1 : 1;
        Buscado nuevo = new Buscado(asesino.getGameProfile().getName(), bajas, ahora + BUSCADO_MS);
        BUSCADOS.put(asesino.getUUID(), nuevo);
        asesino.sendSystemMessage(Msg.error("🚨 Estás BUSCADO por 30 minutos. Recompensa por ti: $"
                + recompensa(nuevo) + "."));

        // Every online officer except the killer gets the alert with a clickable shortcut to
        // /buscados.
        for (ServerPlayer pol : policias(asesino.server))
            if (pol != asesino) pol.sendSystemMessage(Msg.gris("🚨 ")
                    .append(Component.literal(nuevo.nick()).withStyle(x -> x.withColor(0xFF7A6B)))
                    .append(Msg.gris(" mató a " + muerto.getGameProfile().getName()
                            + ". Recompensa: $" + recompensa(nuevo) + ". "))
                    .append(Msg.boton("BUSCADOS", 0x5CFF8A, "/buscados", "Ver la lista")));
    }

    /**
     * Police at any level see names, kills, bounty and time left. The location detail depends on
     * level.
     */
    private static int buscados(ServerPlayer p) {
        int n = Oficios.nivel(p, "policia");
        if (n <= 0) return resp(p, "Solo la Policía ve la lista de buscados. Habla con el Soldado.");
        long ahora = System.currentTimeMillis();
        // Prunes expired entries first, so the list and the empty check reflect only active ones.
        BUSCADOS.values().removeIf(b -> b.hasta() <= ahora);
        if (BUSCADOS.isEmpty()) {
            p.sendSystemMessage(Msg.ok("🚔 No hay nadie buscado ahora mismo."));
            return 1;
        }
        MutableComponent c = Component.literal("━━━ Buscados ━━━\n")
                .withStyle(x -> x.withColor(0x6ED2FF));
        for (var e : BUSCADOS.entrySet()) {
            Buscado b = e.getValue();
            // Nivel 2+ orienta si está en la misma dimensión; si no, solo se ve si está conectado.
            ServerPlayer obj = p.server.getPlayerList().getPlayer(e.getKey());
            // Offline players show as disconnected. Level 2 and above get a rough bearing when in
            // the same dimension, rounded to 50 blocks or to 25 from level 4. Otherwise it shows
            // only that the player is connected.
            String donde = obj == null ? "desconectado" : (n >= 2 && obj.level() == p.level()
                    ? rumbo(p, obj.getX(), obj.getZ(), n >= 4 ? 25 : 50) : "conectado");
            // Minutes left are rounded up: 90 s remaining shows as 2 min.
            c.append(Component.literal(b.nick()).withStyle(x -> x.withColor(0xFF7A6B).withBold(true)))
                    .append(Msg.gris(" · " + b.bajas() + (b.bajas() == 1 ? " baja" : " bajas")
                            + " · $" + recompensa(b) + " · " + ((b.hasta() - ahora) / 60_000 + 1)
                            + " min · " + donde + "\n"));
        }
        p.sendSystemMessage(c);
        return 1;
    }

    /** Cachear: quita al objetivo los ítems del bajo mundo (mod addictives) y paga al policía. */
    private static int cachear(ServerPlayer pol, ServerPlayer obj) {
        // Any police level can search, but the payout grows with level.
        int n = Oficios.nivel(pol, "policia");
        if (n <= 0) return resp(pol, "Solo la Policía puede cachear.");
        if (obj == pol) return resp(pol, "No puedes cachearte a ti mismo.");
        // A squared distance above 9 means more than 3 blocks.
        if (obj.level() != pol.level() || obj.distanceToSqr(pol) > 9)
            return resp(pol, obj.getGameProfile().getName() + " tiene que estar a 3 bloques o menos.");
        // The cooldown is keyed by the target, not the officer, so after any search no officer can
        // search that player for 10 min. It starts before the inventory is checked, so a clean
        // search also uses it up.
        long f = falta("cach:" + obj.getUUID(), 10 * 60_000L);
        if (f > 0) return resp(pol, obj.getGameProfile().getName()
                + " ya fue cacheado hace poco. Espera " + (f / 60_000 + 1) + " min.");
        espera("cach:" + obj.getUUID(), 10 * 60_000L);

        // Un Contrabandista de nivel 3 o más esconde parte de lo que lleva.
        boolean esconde = Oficios.nivel(obj, "contrabandista") >= 3;
        int total = 0;
        for (ItemStack s : obj.getInventory().items) {
            // Only items whose registry namespace is "addictives" are taken.
            if (s.isEmpty() || !BuiltInRegistries.ITEM.getKey(s.getItem()).getNamespace().equals("addictives")) continue;
            int k = s.getCount();
            // A hiding smuggler loses floor(70%) of each stack: 10 becomes 7 taken and 3 kept. A
            // single item floors to 0 and is skipped.
            if (esconde) k = (int) Math.floor(k * 0.7); // se lleva el 70 %
            if (k <= 0) continue;
            // The items are destroyed from the target's stack, not handed to the officer.
            s.shrink(k); total += k;
        }
        pol.serverLevel().playSound(null, obj.blockPosition(), SoundEvents.ARMOR_EQUIP_LEATHER.value(),
                SoundSource.PLAYERS, 1f, 0.8f);
        if (total == 0) {
            pol.sendSystemMessage(Msg.gris("🚔 Cacheaste a " + obj.getGameProfile().getName() + ": está limpio."));
            obj.sendSystemMessage(Msg.gris("🚔 " + pol.getGameProfile().getName() + " te cacheó. No encontró nada."));
            return 1;
        }
        // Pays 5 per item, plus 20% per level above 1, capped at 400 before the weekend
        // adjustment. 20 items at level 3 give round(100*1.4) = 140.
        long pago = Math.min(400, Math.round(5L * total * (1.0 + 0.2 * (n - 1))));
        pago = com.welvatec.core.contenido.FinDeSemana.aplicar(pago);
        com.welvatec.core.contenido.Logros.sumar(pol, "arrestos", 1);
        Economia.get().sumar(pol.getUUID(), pago);
        Misiones.contar(pol, "arresto", 1);
        pol.sendSystemMessage(Msg.ok("🚔 Requisaste " + total + " cosas del bajo mundo a "
                + obj.getGameProfile().getName() + " · +$" + pago + "."));
        obj.sendSystemMessage(Msg.error("🚔 " + pol.getGameProfile().getName() + " te cacheó y te quitó "
                + total + " cosas del bajo mundo." + (esconde ? " Escondiste una parte." : "")));
        return 1;
    }

    // ═══════════════════════════ QUÍMICO ═══════════════════════════════════

    /** nombre, nivel mínimo, ítem salida, cantidad, insumos (id, cantidad). */
    private record Receta(String nombre, int nivel, String salida, int cantidad,
                          String[] insumos, int[] cantidades) {}

    /**
     * LinkedHashMap keeps insertion order, so the recipe list and suggestions appear in the order
     * written here.
     */
    private static final Map<String, Receta> RECETAS = new LinkedHashMap<>();
    static {
        // Output ids from other namespaces may not be registered. fabricar checks for that before
        // using any ingredient.
        RECETAS.put("jabon", new Receta("Jabón", 1, "clubzcore:jabon", 2,
                new String[]{"minecraft:bone_meal", "minecraft:kelp"}, new int[]{3, 1}));
        RECETAS.put("insulina", new Receta("Insulina", 2, "clubzcore:insulina", 1,
                new String[]{"minecraft:glass_bottle", "minecraft:spider_eye", "minecraft:sugar"}, new int[]{1, 1, 1}));
        RECETAS.put("filtro", new Receta("Filtro de máscara", 3, "marbledsarsenal:gas_mask_filter", 1,
                new String[]{"minecraft:charcoal", "minecraft:paper", "minecraft:iron_nugget"}, new int[]{2, 1, 2}));
        RECETAS.put("antidoto", new Receta("Antídoto", 4, "marbledsfirstaid:antidote", 1,
                new String[]{"minecraft:glass_bottle", "minecraft:golden_carrot", "minecraft:fermented_spider_eye"}, new int[]{1, 1, 1}));
        RECETAS.put("filtrolab", new Receta("Filtro de laboratorio", 5, "clubzcore:filtro_laboratorio", 1,
                new String[]{"marbledsarsenal:gas_mask_filter", "minecraft:copper_ingot", "minecraft:redstone", "minecraft:diamond"},
                new int[]{2, 4, 4, 1}));
    }

    /**
     * Shows an item's display name when the id is registered, otherwise the raw id.
     */
    private static String nombreItem(String id) {
        return BuiltInRegistries.ITEM.getOptional(net.minecraft.resources.ResourceLocation.parse(id))
                .map(i -> new ItemStack(i).getHoverName().getString()).orElse(id);
    }

    /**
     * Lists every recipe. Locked ones are dimmed and get no craft button.
     */
    private static int recetario(ServerPlayer p) {
        int n = Oficios.nivel(p, "quimico");
        if (n <= 0) return resp(p, "Solo los Químicos fabrican. Habla con la Dra. Elena Ríos.");
        MutableComponent c = Component.literal("━━━ Recetas del Químico ━━━\n")
                .withStyle(x -> x.withColor(0xB388FF));
        for (var e : RECETAS.entrySet()) {
            Receta r = e.getValue();
            StringBuilder ins = new StringBuilder();
            for (int i = 0; i < r.insumos().length; i++)
                ins.append(i > 0 ? ", " : "").append(r.cantidades()[i]).append(" ")
                        .append(nombreItem(r.insumos()[i]));
            boolean puede = n >= r.nivel();
            c.append(Component.literal((puede ? "✔ " : "🔒 ") + r.nombre() + " x" + r.cantidad())
                            .withStyle(x -> x.withColor(puede ? 0xD6E8DA : 0x6A7D70)))
                    .append(Msg.gris(" · nivel " + r.nivel() + " · " + ins + " "));
            if (puede) c.append(Msg.boton("FABRICAR", 0x5CFF8A, "/fabricar " + e.getKey(),
                    "Fabricar " + r.nombre()));
            c.append(Component.literal("\n"));
        }
        p.sendSystemMessage(c);
        return 1;
    }

    /**
     * The order of checks is level, recipe, output registered, ingredients, then cooldown. Nothing
     * is consumed until all of them pass.
     */
    private static int fabricar(ServerPlayer p, String id) {
        int n = Oficios.nivel(p, "quimico");
        if (n <= 0) return resp(p, "Solo los Químicos fabrican. Habla con la Dra. Elena Ríos.");
        Receta r = RECETAS.get(id);
        if (r == null) return resp(p, "Esa receta no existe. Mira /fabricar.");
        if (n < r.nivel()) return resp(p, "Necesitas Químico nivel " + r.nivel() + " para " + r.nombre() + ".");
        var out = BuiltInRegistries.ITEM.getOptional(net.minecraft.resources.ResourceLocation.parse(r.salida()));
        if (out.isEmpty()) return resp(p, "Esa receta no está disponible en este pack.");

        // Reports only the first missing ingredient.
        for (int i = 0; i < r.insumos().length; i++)
            if (!contar(p, r.insumos()[i], r.cantidades()[i]))
                return resp(p, "Te falta: " + r.cantidades()[i] + " " + nombreItem(r.insumos()[i]) + ".");
        // espera both checks and starts the 3 s cooldown, and it sits after the ingredient checks
        // so a failed attempt does not start it.
        if (espera("fab:" + p.getUUID(), 3_000))
            return resp(p, "Espera a que termine la reacción.");

        // Ingredients are spent only after every one has been confirmed present.
        for (int i = 0; i < r.insumos().length; i++) gastar(p, r.insumos()[i], r.cantidades()[i]);
        // The double-output chance is 10% at level 2, rising to 40% at level 5.
        boolean doble = n >= 2 && AZAR.nextFloat() < 0.10f * (n - 1); // 10 % más por nivel a partir del 2
        Item it = out.get();
        dar(p, new ItemStack(it, r.cantidad() * (doble ? 2 : 1)));

        p.serverLevel().sendParticles(ParticleTypes.EFFECT, p.getX(), p.getY() + 1.2, p.getZ(), 12, 0.3, 0.3, 0.3, 0.02);
        p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.BREWING_STAND_BREW, SoundSource.PLAYERS, .8f, 1.1f);
        p.sendSystemMessage(Msg.ok("⚗ Fabricaste " + (r.cantidad() * (doble ? 2 : 1)) + " " + r.nombre()
                + (doble ? " (¡salió doble!)" : "") + "."));
        Misiones.contar(p, "fabricar", 1);
        com.welvatec.core.contenido.Logros.sumar(p, "fabricados", 1);
        com.welvatec.core.secciones.BolsaReal.actividad("VACUZ", 2.0, p);
        return 1;
    }

    // ══════════════════════════════ HACKER ═════════════════════════════════

    /** Hackeo en curso: posición del cajero, cuándo termina y cuándo empezó. */
    private record Hackeo(net.minecraft.core.BlockPos cajero, long fin, long inicio) {}
    /**
     * One entry per player. hackear refuses a second hack while one is running.
     */
    private static final Map<UUID, Hackeo> HACKEOS = new HashMap<>();

    /**
     * Scans a 9×5×9 box around the player's block and returns the first Cajero found. immutable()
     * is needed because betweenClosed reuses a single mutable position.
     */
    private static net.minecraft.core.BlockPos cajeroCerca(ServerPlayer p) {
        var c = p.blockPosition();
        for (var b : net.minecraft.core.BlockPos.betweenClosed(c.offset(-4, -2, -4), c.offset(4, 2, 4)))
            if (p.level().getBlockState(b).getBlock() instanceof com.welvatec.core.economia.Cajero)
                return b.immutable();
        return null;
    }

    private static int hackear(ServerPlayer p) {
        int n = Oficios.nivel(p, "hacker");
        if (n <= 0) return resp(p, "No tienes idea de cómo abrir eso. Alguien en el bajo mundo sí sabe.");
        if (HACKEOS.containsKey(p.getUUID())) return resp(p, "Ya estás hackeando un cajero.");
        var b = cajeroCerca(p);
        if (b == null) return resp(p, "Tienes que estar junto a un cajero automático.");
        // The hacker and ATM cooldowns are only checked here. alTick starts them on completion, so
        // an interrupted hack costs no cooldown.
        long f = falta("hack:" + p.getUUID(), 30 * 60_000L); // 30 min entre golpes
        if (f > 0) return resp(p, "Te están rastreando: espera " + (f / 60_000 + 1) + " min antes de otro golpe.");
        // El cajero robado queda vacío 2 horas.
        long fc = falta("cajero:" + b.asLong(), 2 * 3_600_000L);
        if (fc > 0) return resp(p, "Este cajero ya está vacío. Vuelve en " + (fc / 60_000 + 1) + " min o busca otro.");
        for (Hackeo h : HACKEOS.values())
            if (h.cajero().equals(b)) return resp(p, "Alguien ya está hackeando este cajero. Busca otro.");

        // A hack takes 20 s, or 15 s from level 3.
        long dur = n >= 3 ? 15_000 : 20_000; // desde nivel 3 el hackeo es más corto
        long ahora = System.currentTimeMillis();
        HACKEOS.put(p.getUUID(), new Hackeo(b, ahora + dur, ahora));
        p.sendSystemMessage(Msg.ok("💻 Conectado al cajero. Quédate cerca " + (dur / 1000) + " s."));
        p.playNotifySound(SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.PLAYERS, 1f, 1.5f);
        // Alerta a la policía conectada (desde nivel 4 salta solo la mitad de las veces).
        if (n < 4 || !AZAR.nextBoolean())
            for (ServerPlayer pol : policias(p.server))
                if (pol != p) pol.sendSystemMessage(Msg.error("🚨 ALARMA: están hackeando un cajero en X "
                        + b.getX() + " Z " + b.getZ() + "."));
        return 1;
    }

    /** Contador de ticks del servidor; los hackeos se revisan cada 10. */
    private static int tick = 0;

    @net.neoforged.bus.api.SubscribeEvent
    public static void alTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        // Checks every 10 server ticks, about twice a second at 20 ticks per second, and skips the
        // work when no hack is running.
        if (++tick % 10 != 0 || HACKEOS.isEmpty()) return;
        long ahora = System.currentTimeMillis();
        // The explicit iterator lets entries be removed during the loop without a concurrent
        // modification error.
        var it = HACKEOS.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Hackeo h = en.getValue();
            ServerPlayer p = e.getServer().getPlayerList().getPlayer(en.getKey());
            // A disconnect cancels silently, since there is no one to message.
            if (p == null) { it.remove(); continue; } // se desconectó a media operación
            // The hack fails if the player moves more than 6 blocks (squared 36) from the ATM
            // block or dies.
            if (p.blockPosition().distSqr(h.cajero()) > 36 || !p.isAlive()) {
                it.remove();
                p.sendSystemMessage(Msg.error("💻 Te alejaste del cajero: se cortó la conexión."));
                continue;
            }
            if (ahora >= h.fin()) {
                it.remove();
                // The max keeps a minimum payout if the level dropped to 0 mid-hack. Pay is 60+40
                // per level: 100 at level 1, 260 at level 5.
                int nh = Math.max(1, Oficios.nivel(p, "hacker"));
                long pago = com.welvatec.core.contenido.FinDeSemana.aplicar(60 + 40L * nh);
                com.welvatec.core.contenido.Logros.sumar(p, "hackeos", 1);
                Economia.get().sumar(p.getUUID(), pago);
                // Arranca las esperas del hacker y del cajero.
                espera("hack:" + p.getUUID(), 30 * 60_000L);
                espera("cajero:" + h.cajero().asLong(), 2 * 3_600_000L);
                Misiones.contar(p, "hackeo", 1);
                p.serverLevel().sendParticles(ParticleTypes.WAX_OFF, h.cajero().getX() + 0.5,
                        h.cajero().getY() + 1.2, h.cajero().getZ() + 0.5, 16, 0.3, 0.3, 0.3, 0.05);
                p.playNotifySound(SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, 1f, 0.8f);
                Titulos.enviar(p, "maquina", "acceso concedido", "💻 +$" + pago,
                        "Desaparece antes de que llegue la policía", 0x7DDB5C, 3000);
            } else {
                // Barra de progreso en la hotbar para que el jugador vea que avanza.
                int pct = (int) (100 * (ahora - h.inicio()) / Math.max(1, h.fin() - h.inicio()));
                // The progress bar is shown on the action bar. A 20 s hack 8 s in gives 40%, drawn
                // as 4 filled and 6 empty blocks.
                p.displayClientMessage(Component.literal("💻 Hackeando… " + "█".repeat(pct / 10)
                        + "░".repeat(10 - pct / 10) + " " + pct + "%")
                        .withStyle(x -> x.withColor(0x7DDB5C)), true);
            }
        }
    }

    /** Pista aproximada de dónde está un jugador de la misma dimensión, a cambio de $50. */
    private static int rastrear(ServerPlayer p, ServerPlayer obj) {
        // Requires level 2, unlike the other hacker command.
        int n = Oficios.nivel(p, "hacker");
        if (n < 2) return resp(p, "Necesitas Hacker nivel 2 para rastrear.");
        if (obj == p) return resp(p, "Ya sabes dónde estás.");
        if (obj.level() != p.level()) return resp(p, obj.getGameProfile().getName()
                + " no está en esta dimensión.");
        // The cooldown is checked before charging. It starts only after quitar succeeds, so a
        // player who cannot pay is not locked out.
        long f = falta("rastr:" + p.getUUID(), 5 * 60_000L);
        if (f > 0) return resp(p, "La señal se está enfriando: espera " + (f / 1000 + 1) + " s.");
        // quitar returning false means the 50 was not taken.
        if (!Economia.get().quitar(p.getUUID(), 50))
            return resp(p, "Rastrear cuesta $50 y no te alcanza.");
        espera("rastr:" + p.getUUID(), 5 * 60_000L);

        p.sendSystemMessage(Msg.ok("💻 Señal de " + obj.getGameProfile().getName() + ": "
                + rumbo(p, obj.getX(), obj.getZ(), n >= 4 ? 25 : 100) + "."));
        // The target is warned unless the tracker is level 5.
        if (n < 5) obj.sendSystemMessage(Msg.gris("📡 Sientes que alguien te está rastreando…"));
        return 1;
    }
}
