/*
 * Loads quest chapters from JSON files into static maps, tracks each player's progress on them and
 * pays out rewards. recargar fills CAPITULOS, POR_ID, DESC_CAPITULO and SECRETOS, and every other
 * method reads those maps, so nothing is found until it has run. estado derives a mission's state
 * from the player's claimed set, its requirements and its progress. Kill, mine and craft events
 * feed sumar, while alTick writes progress directly for delivery, visit and obtain missions.
 * reclamar consumes items, records the claim and grants the rewards, and estadoJson serialises the
 * whole state for the terminal.
 */
package com.welvatec.core.misiones;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.asistente.Asistentes;
import com.welvatec.core.contenido.Apertura;
import com.welvatec.core.contenido.Progreso;
import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.datos.DatosJugador;
import com.welvatec.core.oficios.Oficios;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Misiones por capítulo. Cada misión es un disparador + un contador +
 * un premio. Los disparos salen de eventos: al matar, al minar, al craftear, y una revisión de
 * "tener el ítem" que corre cada 40 ticks. Las predicciones van sobre Holder, así aceptan tanto
 * un id exacto (`minecraft:zombie`) como una etiqueta (`#minecraft:logs`) y regex (`re:.*zombie`).
 */
public final class Misiones {
    private Misiones() {}

    /**
     * Chapter name to its missions in file order. Files are read sorted by path, so a prefix such
     * as "01_" sets chapter order.
     */
    private static final Map<String, List<Mision>> CAPITULOS = new LinkedHashMap<>();
    /**
     * Mission id to mission across all chapters. Its iteration order decides which mission
     * primeraLista, puntoEntregaActivo and misionEntregaActiva return first. A repeated id
     * replaces the earlier entry here but stays in both chapter lists.
     */
    private static final Map<String, Mision> POR_ID = new LinkedHashMap<>();
    /**
     * Chapter name to its description, "" when the file has none. If two files share a chapter
     * name, the last one read wins.
     */
    private static final Map<String, String> DESC_CAPITULO = new LinkedHashMap<>();
    /**
     * Chapters marked "secreto": true in any of their files; estadoJson hides them while all their
     * missions are blocked.
     */
    private static final Set<String> SECRETOS = new HashSet<>();

    /** Capítulo de ejemplo que se escribe si la carpeta no tiene ningún .json. */
    private static final String EJEMPLO = "{\n  \"capitulo\": \"Cap\u00edtulo 1 \u00b7 Despertar\",\n  \"descripcion\": \"Despiertas en el laboratorio abandonado. Los cient\u00edficos est\u00e1n muertos y la IA ya no responde.\",\n  \"misiones\": [\n    {\n      \"id\": \"c1_primer_paso\", \"titulo\": \"Primer paso\", \"icono\": \"minecraft:oak_log\",\n      \"descripcion\": \"Consigue 16 troncos de cualquier \u00e1rbol.\",\n      \"lore\": \"Si vas a sobrevivir, necesitas construir algo.\",\n      \"tipo\": \"obtener\", \"objetivo\": \"#minecraft:logs\", \"cantidad\": 16,\n      \"premio\": { \"items\": [\"minecraft:bread 3\"], \"texto\": \"3 panes\" }\n    },\n    {\n      \"id\": \"c1_mesa\", \"titulo\": \"Manos a la obra\", \"icono\": \"minecraft:crafting_table\",\n      \"descripcion\": \"Craftea una mesa de crafteo.\",\n      \"tipo\": \"craftear\", \"objetivo\": \"minecraft:crafting_table\", \"cantidad\": 1,\n      \"requiere\": [\"c1_primer_paso\"],\n      \"premio\": { \"items\": [\"minecraft:iron_nugget 8\"], \"texto\": \"8 pepitas de hierro\" }\n    },\n    {\n      \"id\": \"c1_cazador\", \"titulo\": \"Limpieza\", \"icono\": \"minecraft:zombie_head\",\n      \"descripcion\": \"Elimina 10 zombies.\",\n      \"lore\": \"Eran personas. Ya no.\",\n      \"tipo\": \"matar\", \"objetivo\": \"re:.*zombie.*\", \"cantidad\": 10,\n      \"requiere\": [\"c1_mesa\"],\n      \"premio\": { \"comandos\": [\"eco addmoney {nick} 60\"], \"texto\": \"$60\" }\n    }\n  ]\n}\n";

    /**
     * Quest folder, the "misiones" subfolder of the Rangos folder.
     */
    public static Path carpeta() {
        return Rangos.carpeta().resolve("misiones");
    }

    /** Relee todos los capítulos de la carpeta; devuelve null si fue bien o el mensaje de error. */
    public static String recargar() {
        try {
            // The sample chapter is written only when the folder holds no .json at all, so an
            // emptied folder is refilled on the next reload.
            Files.createDirectories(carpeta());
            try (Stream<Path> s = Files.list(carpeta())) {
                if (s.noneMatch(p -> p.toString().endsWith(".json")))
                    Files.writeString(carpeta().resolve("01_despertar.json"), EJEMPLO, StandardCharsets.UTF_8);
            }
            // Maps are cleared before parsing. If a file fails, the maps keep only what was read
            // before it, and the error message is returned.
            CAPITULOS.clear();
            POR_ID.clear();
            DESC_CAPITULO.clear();
            SECRETOS.clear();
            List<Path> archivos;
            try (Stream<Path> s = Files.list(carpeta())) {
                // Sorting full paths gives alphabetical file-name order within the one folder.
                archivos = s.filter(p -> p.toString().endsWith(".json")).sorted().toList();
            }
            for (Path f : archivos) {
                JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
                // "capitulo" is required; without it get returns null, and the exception lands in
                // the catch below.
                String cap = o.get("capitulo").getAsString();
                DESC_CAPITULO.put(cap, o.has("descripcion") ? o.get("descripcion").getAsString() : "");
                if (o.has("secreto") && o.get("secreto").getAsBoolean()) SECRETOS.add(cap);
                // computeIfAbsent merges files that share a chapter name into one list instead of
                // replacing it.
                List<Mision> l = CAPITULOS.computeIfAbsent(cap, k -> new ArrayList<>());
                for (JsonElement e : o.getAsJsonArray("misiones")) {
                    Mision m = Mision.deJson(cap, e.getAsJsonObject());
                    l.add(m);
                    POR_ID.put(m.id(), m);
                }
            }
            WelvaTecCore.LOG.info("[Club Z Core] {} misiones en {} capítulos", POR_ID.size(), CAPITULOS.size());
            return null;
        } catch (Exception ex) {
            WelvaTecCore.LOG.error("[Club Z Core] error en misiones", ex);
            // The caller sees a non-null string on failure and null on success.
            return ex.getMessage();
        }
    }

    /**
     * States in the order estado tests them: claimed first, then blocked by requirements, then
     * ready or active by progress.
     */
    public enum Estado { BLOQUEADA, ACTIVA, LISTA, RECLAMADA }

    private static long hoyLima() {
        // The calendar day is taken in the Lima zone, so daily missions reset at midnight there
        // whatever the server's own zone is.
        return LocalDate.now(ZoneId.of("America/Lima")).toEpochDay();
    }

    /**
     * Every read of player data passes through here. When the stored day differs from today (e.g.
     * 19000 vs 19001), progress and claims of all daily missions are dropped, the day is stamped
     * and the data saved, so the reset happens on first access of the new day.
     */
    private static DatosJugador datos(ServerPlayer p) {
        DatosJugador d = Adjuntos.de(p);
        long hoy = hoyLima();
        if (d.diaDiarias != hoy) {
            for (Mision m : POR_ID.values())
                if (m.diaria()) { d.progreso.remove(m.id()); d.reclamadas.remove(m.id()); }
            d.diaDiarias = hoy;
            Adjuntos.guardar(p, d);
        }
        return d;
    }

    public static Estado estado(ServerPlayer p, Mision m) {
        DatosJugador d = datos(p);
        if (d.reclamadas.contains(m.id())) return Estado.RECLAMADA;
        for (String r : m.requiere()) {
            // A non-null answer from Oficios decides the requirement on its own; null means the
            // requirement is a mission id that must already be claimed. Any unmet requirement
            // blocks the mission.
            Boolean esp = Oficios.cumple(p, r); // requisito especial de Oficios; si no lo es, cuenta la misión reclamada
            if (esp != null ? !esp : !d.reclamadas.contains(r)) return Estado.BLOQUEADA;
        }
        return progreso(p, m) >= m.cantidad() ? Estado.LISTA : Estado.ACTIVA;
    }

    /** El título de la primera misión lista para cobrar; null si no hay. */
    public static String primeraLista(ServerPlayer p) {
        for (Mision m : POR_ID.values()) if (estado(p, m) == Estado.LISTA) return m.titulo();
        return null;
    }

    /**
     * "obtener" missions are measured live from the inventory, not from stored progress. With
     * cantidad 16 and 40 logs held, the result is 16, since every value is capped at cantidad.
     */
    public static int progreso(ServerPlayer p, Mision m) {
        if (m.tipo().equals("obtener")) return Math.min(m.cantidad(), contarItems(p, m.objetivo()));
        return Math.min(m.cantidad(), datos(p).progreso.getOrDefault(m.id(), 0));
    }

    /**
     * Three target forms: "#ns:path" tests tag membership in this registry, "re:" matches the
     * whole id with String.matches, and anything else must equal the id exactly. A holder with no
     * key yields id "", which only a regex can match.
     */
    private static <T> boolean coincide(Registry<T> reg, Holder<T> h, String objetivo) {
        if (objetivo.isEmpty()) return false;
        if (objetivo.startsWith("#"))
            return h.is(TagKey.create(reg.key(), ResourceLocation.parse(objetivo.substring(1))));
        String id = h.unwrapKey().map(k -> k.location()).map(ResourceLocation::toString).orElse("");
        if (objetivo.startsWith("re:")) return id.matches(objetivo.substring(3));
        return id.equals(objetivo);
    }

    /**
     * Sums counts over the player's main inventory list only, across every matching stack.
     */
    private static int contarItems(ServerPlayer p, String objetivo) {
        int n = 0;
        for (ItemStack s : p.getInventory().items)
            if (!s.isEmpty() && coincide(BuiltInRegistries.ITEM, s.getItemHolder(), objetivo)) n += s.getCount();
        return n;
    }

    /**
     * Adds cuanto to every ACTIVA mission of this type that the predicate accepts. Blocked, ready
     * or claimed missions are untouched. Player data is loaded once, on the first hit, and saved
     * once at the end only if something changed. Example: cantidad 10, stored 9, cuanto 3 gives 10
     * and sends the ready notice.
     */
    private static void sumar(ServerPlayer p, String tipo, Predicate<Mision> sirve, int cuanto) {
        DatosJugador d = null;
        for (Mision m : POR_ID.values()) {
            if (!m.tipo().equals(tipo) || !sirve.test(m) || estado(p, m) != Estado.ACTIVA) continue;
            if (d == null) d = datos(p);
            int nuevo = Math.min(m.cantidad(), d.progreso.getOrDefault(m.id(), 0) + cuanto);
            d.progreso.put(m.id(), nuevo);
            if (nuevo >= m.cantidad()) avisarLista(p, m);
        }
        if (d != null) Adjuntos.guardar(p, d);
    }

    private static void avisarLista(ServerPlayer p, Mision m) {
        // The ABRIR button runs "/misiones <id>" so the terminal opens on this mission.
        p.sendSystemMessage(Msg.ok("Misión lista: ").append(Msg.resaltado(m.titulo()))
                .append(Msg.gris(" · ábrela en la Terminal para cobrar. "))
                .append(Msg.boton("ABRIR", 6094730, "/misiones " + m.id(), "Abrir la Terminal en esta misión")));
        p.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.6f, 1.6f);
    }

    // ── disparos llamados desde otros sistemas ──

    /** Suma N a las misiones activas de ese tipo del jugador. */
    public static void contar(ServerPlayer p, String tipo, int cuanto) {
        // No target filter: every active mission of the type counts.
        sumar(p, tipo, m -> true, cuanto);
    }

    /** Al hablar con un personaje (objetivo de la misión = nombre del NPC, sin distinguir mayúsculas). */
    public static void hablar(ServerPlayer p, String npc) {
        // The target is compared with the NPC name ignoring case; each conversation adds 1.
        sumar(p, "hablar", m -> m.objetivo().equalsIgnoreCase(npc), 1);
    }

    // ── misiones de "entregar" (objetivo = punto|ítem) ─────────────────────

    /** El punto donde una misión de entrega está activa, o null. */
    public static String puntoEntregaActivo(ServerPlayer p) {
        // Delivery targets have the form "point|item". The trimmed text before the pipe is the
        // point name, and the whole target when there is no pipe.
        for (Mision m : POR_ID.values())
            if (m.tipo().equals("entregar") && estado(p, m) == Estado.ACTIVA)
                return m.objetivo().split(Pattern.quote("|"))[0].trim();
        return null;
    }

    /** El id de la misión de entrega activa del jugador, o null. */
    public static String misionEntregaActiva(ServerPlayer p) {
        for (Mision m : POR_ID.values())
            if (m.tipo().equals("entregar") && estado(p, m) == Estado.ACTIVA) return m.id();
        return null;
    }

    /** Si el jugador está en el punto de entrega de una misión `entregar` activa y carga el ítem,
     *  consume la entrega y marca la misión lista. Llamado desde alTick. */
    private static void revisarEntrega(ServerPlayer p, Mision m) {
        // Without the "|item" half the mission can never be delivered, so the check stops here.
        String[] t = m.objetivo().split(Pattern.quote("|"));
        if (t.length < 2) return;
        // Oficios.punto supplies x, y, z and a radius, read here as indexes 0 to 3.
        double[] pt = Oficios.punto(t[0].trim());
        if (pt == null) return;
        double dx = p.getX() - pt[0], dy = p.getY() - pt[1], dz = p.getZ() - pt[2];
        // Squared 3D distance against squared radius avoids a square root. With radius 5 and an
        // offset of (3, 4, 0), 25 ≤ 25 counts as inside.
        if (dx * dx + dy * dy + dz * dz > pt[3] * pt[3]) return; // no estás entregando todavía
        String item = t[1].trim();
        // Items are counted before any are taken, so a short delivery consumes nothing. The
        // overlay hint strips everything up to the last colon, so "minecraft:iron_ingot" shows as
        // "iron ingot".
        if (contarItems(p, item) < m.cantidad()) {
            p.displayClientMessage(Msg.gris("Aquí tienes que dejar " + m.cantidad() + " × "
                    + item.replaceAll(".*:", "").replace('_', ' ') + "."), true);
            return;
        }
        // se entrega: se quitan los ítems y la misión queda lista para cobrar
        int falta = m.cantidad();
        // Takes from stacks in inventory order until cantidad items are gone; the count check
        // above ensures enough exist.
        for (ItemStack s : p.getInventory().items) {
            if (falta <= 0) break;
            if (!s.isEmpty() && coincide(BuiltInRegistries.ITEM, s.getItemHolder(), item)) {
                int k = Math.min(falta, s.getCount());
                s.shrink(k);
                falta -= k;
            }
        }
        DatosJugador d = datos(p);
        // Stored progress equal to cantidad makes estado report LISTA, so the mission stops being
        // ACTIVA and is not checked again.
        d.progreso.put(m.id(), m.cantidad());
        Adjuntos.guardar(p, d);
        p.playNotifySound(SoundEvents.ARMOR_EQUIP_LEATHER.value(), SoundSource.PLAYERS, 1f, 0.8f);
        avisarLista(p, m);
    }

    /**
     * Returns null on success or a message to show the player.
     */
    public static String reclamar(ServerPlayer p, String id) {
        Mision m = POR_ID.get(id);
        if (m == null) return "Esa misión ya no existe.";
        if (estado(p, m) != Estado.LISTA) return "Todavía no terminas esa misión.";
        // misiones de "obtener" que consumen: se retiran los ítems al reclamar
        if (m.tipo().equals("obtener") && m.consumir()) {
            int falta = m.cantidad();
            for (ItemStack s : p.getInventory().items) {
                if (falta <= 0) break;
                if (!s.isEmpty() && coincide(BuiltInRegistries.ITEM, s.getItemHolder(), m.objetivo())) {
                    int k = Math.min(falta, s.getCount());
                    s.shrink(k);
                    falta -= k;
                }
            }
        }
        // anota las misiones bloqueadas antes de reclamar (para avisar al final de las que se desbloqueen)
        Set<String> antes = new HashSet<>();
        // Non-daily missions still blocked before the claim; they are compared after it to
        // announce the ones this claim unlocked.
        for (Mision x : POR_ID.values()) if (!x.diaria() && estado(p, x) == Estado.BLOQUEADA) antes.add(x.id());

        DatosJugador d = datos(p);
        d.reclamadas.add(m.id());
        // Progress is dropped because for "obtener" it served only as the "already notified" flag,
        // and a claimed mission no longer needs it.
        d.progreso.remove(m.id());
        Adjuntos.guardar(p, d);
        // Daily and normal claims feed separate counters.
        Progreso.sumar(p, m.diaria() ? "diarias" : "misiones", 1);
        Apertura.mision(p, m.id(), m.diaria());

        for (String it : m.premioItems()) dar(p, it);
        for (String c : m.premioComandos()) {
            // "{nick}" becomes the player's profile name; the command runs from the server's own
            // source with its output suppressed.
            String cmd = c.replace("{nick}", p.getGameProfile().getName());
            p.server.getCommands().performPrefixedCommand(p.server.createCommandSourceStack().withSuppressedOutput(), cmd);
        }

        p.sendSystemMessage(Msg.ok("¡Misión cumplida! ").append(Msg.resaltado(m.titulo()))
                .append(m.premioTexto().isEmpty() ? Component.empty() : Msg.gris(" · " + m.premioTexto())));
        p.playNotifySound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.5f, 1.2f);
        Asistentes.feliz(p); // el ayudante la celebra
        // y la cadena sigue viva: avisa de las misiones normales que se acaban de desbloquear
        for (String id2 : antes) {
            Mision x = POR_ID.get(id2);
            // The null check covers an id that vanished from POR_ID between the snapshot and this
            // loop.
            if (x != null && estado(p, x) != Estado.BLOQUEADA)
                p.sendSystemMessage(Msg.gris("Nueva misión: ").append(Msg.resaltado(x.titulo())).append(Msg.gris(" "))
                        .append(Msg.boton("VER", 6094730, "/misiones " + x.id(), "Abrir la Terminal en esta misión")));
        }
        return null;
    }

    /**
     * Spec is "id [count]", e.g. "minecraft:bread 70". With a max stack of 64 this gives a stack
     * of 64 and then one of 6, and any stack the inventory refuses is dropped at the player's
     * feet. A count of zero or less gives nothing, and a non-numeric count throws.
     */
    private static void dar(ServerPlayer p, String spec) {
        String[] t = spec.trim().split("\\s+");
        Item it = BuiltInRegistries.ITEM.get(ResourceLocation.parse(t[0]));
        int n = t.length > 1 ? Integer.parseInt(t[1]) : 1;
        while (n > 0) {
            ItemStack s = new ItemStack(it, Math.min(n, it.getDefaultMaxStackSize()));
            if (s.isEmpty()) return; // ítem desconocido (aire): no hay nada que dar
            n -= s.getCount();
            if (!p.getInventory().add(s) || !s.isEmpty()) p.drop(s, false);
        }
    }

    /** Estado completo para la terminal: capítulos en orden, con misión a misión. */
    public static JsonArray estadoJson(ServerPlayer p) {
        JsonArray caps = new JsonArray();
        for (Map.Entry<String, List<Mision>> en : CAPITULOS.entrySet()) {
            // un capítulo SECRETO no se revela hasta que alguna de sus misiones deje de estar bloqueada
            if (SECRETOS.contains(en.getKey())) {
                // Claimed missions count as not blocked too, so a secret chapter stays visible
                // once anything in it has been reached.
                boolean visible = en.getValue().stream()
                        .anyMatch(m -> estado(p, m) != Estado.BLOQUEADA);
                if (!visible) continue;
            }
            JsonObject c = new JsonObject();
            c.addProperty("nombre", en.getKey());
            c.addProperty("descripcion", DESC_CAPITULO.getOrDefault(en.getKey(), ""));
            JsonArray ms = new JsonArray();
            // "hechas" counts only claimed missions, not ready ones.
            int hechas = 0;
            for (Mision m : en.getValue()) {
                Estado e = estado(p, m);
                if (e == Estado.RECLAMADA) hechas++;
                JsonObject j = new JsonObject();
                j.addProperty("id", m.id());
                j.addProperty("titulo", m.titulo());
                j.addProperty("descripcion", m.descripcion());
                j.addProperty("lore", m.lore());
                j.addProperty("icono", m.icono());
                // Progress uses the same capped value as estado, so "obtener" shows live inventory
                // counts.
                j.addProperty("progreso", progreso(p, m));
                j.addProperty("cantidad", m.cantidad());
                j.addProperty("estado", e.name());
                j.addProperty("diaria", m.diaria());
                j.addProperty("premio", m.premioTexto());
                ms.add(j);
            }
            c.addProperty("hechas", hechas);
            c.add("misiones", ms);
            caps.add(c);
        }
        return caps;
    }

    // ── detectores de eventos ─────────────────────────

    @SubscribeEvent
    public static void alMatar(LivingDeathEvent e) {
        // Only kills credited to a server-side player count.
        if (!(e.getSource().getEntity() instanceof ServerPlayer p)) return;
        // The built-in registry holder carries its key and tags, which coincide needs to read the
        // id.
        Holder.Reference<EntityType<?>> h = e.getEntity().getType().builtInRegistryHolder();
        sumar(p, "matar", m -> coincide(BuiltInRegistries.ENTITY_TYPE, h, m.objetivo()), 1);
    }

    @SubscribeEvent
    public static void alMinar(BlockEvent.BreakEvent e) {
        if (!(e.getPlayer() instanceof ServerPlayer p)) return;
        Holder<Block> h = e.getState().getBlockHolder();
        // Each broken block adds 1 to matching "minar" missions.
        sumar(p, "minar", m -> coincide(BuiltInRegistries.BLOCK, h, m.objetivo()), 1);
    }

    @SubscribeEvent
    public static void alCraftear(PlayerEvent.ItemCraftedEvent e) {
        // The count of the crafted result is added, so a craft yielding 4 planks adds 4 at once.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getCrafting().isEmpty()) return;
        Holder<Item> h = e.getCrafting().getItemHolder();
        sumar(p, "craftear", m -> coincide(BuiltInRegistries.ITEM, h, m.objetivo()), e.getCrafting().getCount());
    }

    /**
     * One counter for the whole server, raised on every tick and never reset.
     */
    private static int tick;

    /** Cada 40 ticks: misiones de "entregar", de "obtener" (avisar al tenerlo, reajustar si se pierde) y de
     *  "visitar" (llegar al punto del mapa, medido por X,Z). */
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // Work runs every 40th tick (about two seconds at 20 ticks per second) and is skipped
        // entirely when no missions are loaded.
        if (++tick % 40 != 0 || POR_ID.isEmpty()) return;
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            for (Mision m : POR_ID.values()) {
                if (m.tipo().equals("entregar") && estado(p, m) == Estado.ACTIVA) {
                    revisarEntrega(p, m);
                } else if (m.tipo().equals("visitar") && estado(p, m) == Estado.ACTIVA) {
                    // A visit target is "x z radius" separated by spaces, e.g. "100 -200 10".
                    // Fewer than three parts skips the mission, and height is ignored.
                    String[] t = m.objetivo().trim().split("\\s+"); // x z radio
                    if (t.length < 3) continue;
                    double dx = p.getX() - Double.parseDouble(t[0]);
                    double dz = p.getZ() - Double.parseDouble(t[1]);
                    double r = Double.parseDouble(t[2]);
                    if (dx * dx + dz * dz <= r * r) {
                        DatosJugador d = datos(p);
                        // Setting progress to cantidad makes the mission LISTA, so the next pass
                        // no longer sees it as ACTIVA and the notice is sent once.
                        d.progreso.put(m.id(), m.cantidad());
                        Adjuntos.guardar(p, d);
                        avisarLista(p, m);
                    }
                } else if (m.tipo().equals("obtener")) {
                    DatosJugador d = datos(p);
                    // For "obtener", a stored value above 0 means only "notice already sent",
                    // since the real count comes from the inventory.
                    boolean avisada = d.progreso.getOrDefault(m.id(), 0) > 0;
                    Estado est = estado(p, m);
                    // The notice goes out once, when the items first suffice.
                    if (est == Estado.LISTA && !avisada) {
                        d.progreso.put(m.id(), 1);
                        Adjuntos.guardar(p, d);
                        avisarLista(p, m);
                    } else if (est == Estado.ACTIVA && avisada) {
                        d.progreso.remove(m.id());
                        Adjuntos.guardar(p, d);
                    }
                }
            }
        }
    }
}
