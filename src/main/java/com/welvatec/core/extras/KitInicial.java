/*
 * Gives first-time players a starter set of items read from a JSON config file, and lets operators
 * give it again or reset a player. On login, alEntrar asks entregados for the set of UUIDs already
 * served; the set is loaded once from kit_entregado.json or seeded from the world's player data.
 * For a new player with an active kit, dar parses and places the items, then the UUID is added and
 * guardar rewrites the file. The set is shared static state, and loading, saving and changes to it
 * go through the class lock.
 */
package com.welvatec.core.extras;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.util.Msg;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.item.ItemParser;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Kit inicial para los jugadores nuevos, configurable desde un archivo:
 *
 *     config/clubzcore/kit_inicial.json
 *
 * Cada jugador que entra por primera vez, si `activo` no está en false,
 * recibe los ítems de "items". Después no vuelve a recibirlo al entrar.
 * El archivo se lee de nuevo en cada entrega.
 *
 * El registro de quién lo recibió va en "kit_entregado.json", también en la
 * carpeta de config. Si ese archivo no existe, los jugadores que ya tienen
 * datos en el mundo se marcan como servidos.
 *
 * "casilla" indica dónde cae cada ítem:
 *   - número (0..35)                  → inventario (0..8 es la hotbar)
 *   - "mano2"   / "cabeza" / "pecho"  → casilla de equipo
 *   - "piernas" / "pies"
 *   - si se omite casilla, no se reconoce o está ocupada, va al inventario.
 */
public final class KitInicial {
    private KitInicial() {}

    /**
     * Pretty printing puts kit_entregado.json one UUID per line.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Kit por defecto: botas de cuero, escudo, espada de madera y 9 panes. */
    private static final String KIT_POR_DEFECTO = """
        {
          "activo": true,
          "items": [
            {"item": "minecraft:leather_boots", "cantidad": 1, "casilla": "pies"},
            {"item": "minecraft:shield", "cantidad": 1, "casilla": "mano2"},
            {"item": "minecraft:wooden_sword", "cantidad": 1, "casilla": 0},
            {"item": "minecraft:bread", "cantidad": 9, "casilla": 1}
          ]
        }
        """;

    /**
     * Config subfolder that holds both kit_inicial.json and kit_entregado.json.
     */
    private static Path carpeta() { return FMLPaths.CONFIGDIR.get().resolve("clubzcore"); }

    // ============================================================ el kit

    /** Lee el kit de disco. Si no existe, lo CREA con el de por defecto. */
    private static JsonObject kit() {
        Path f = carpeta().resolve("kit_inicial.json");
        try {
            // A missing file is first created with the default text and then read back like any
            // other.
            if (!Files.exists(f)) {
                Files.createDirectories(f.getParent());
                Files.writeString(f, KIT_POR_DEFECTO, StandardCharsets.UTF_8);
            }
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        } catch (Exception e) {
            // Any failure, such as malformed JSON or a top level that isn't an object, falls back
            // to the built-in kit, so a bad edit still gives the default items.
            WelvaTecCore.LOG.error("[Kit] no se pudo leer kit_inicial.json, uso el de por defecto", e);
            return JsonParser.parseString(KIT_POR_DEFECTO).getAsJsonObject();
        }
    }

    // ============================================================ a quién ya se le dio

    private static Set<String> entregados;   // UUIDs que ya recibieron el kit

    private static synchronized Set<String> entregados(MinecraftServer server) {
        // Loaded once per server run; later calls return the same set, which callers change
        // directly.
        if (entregados != null) return entregados;
        entregados = new HashSet<>();
        Path f = carpeta().resolve("kit_entregado.json");
        if (Files.exists(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                // Each array element must be a UUID string; on a read error the set keeps what was
                // added before the failure, and the file isn't rewritten here.
                for (com.google.gson.JsonElement e : JsonParser.parseReader(r).getAsJsonArray())
                    entregados.add(e.getAsString());
            } catch (Exception e) {
                WelvaTecCore.LOG.error("[Kit] no se pudo leer kit_entregado.json", e);
            }
        } else {
            // Sin registro previo: los jugadores con datos en el mundo se
            // marcan como si ya hubieran recibido el kit.
            Path datos = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
            if (Files.isDirectory(datos)) {
                try (Stream<Path> s = Files.list(datos)) {
                    // Player data files are named by UUID plus ".dat", so cutting the last four
                    // characters gives the same string form that alEntrar compares.
                    s.map(p -> p.getFileName().toString())
                     .filter(n -> n.endsWith(".dat"))
                     .forEach(n -> entregados.add(n.substring(0, n.length() - 4)));
                } catch (Exception e) { WelvaTecCore.LOG.error("[Kit] no se pudo listar playerdata", e); }
            }
            WelvaTecCore.LOG.info("[Kit] primera vez: {} jugadores que ya habían entrado "
                             + "quedan marcados con kit", entregados.size());
            // Saved at once so the seeding from player data happens only on the first run.
            guardar();
        }
        return entregados;
    }

    private static synchronized void guardar() {
        try {
            Path f = carpeta().resolve("kit_entregado.json");
            Files.createDirectories(f.getParent());
            JsonArray a = new JsonArray();
            // Sorted so the file's order doesn't depend on the HashSet's iteration order.
            entregados.stream().sorted().forEach(a::add);
            // Written to a temporary sibling and then moved over the real file, so an interrupted
            // write leaves the previous list intact.
            Path tmp = f.resolveSibling("kit_entregado.json.tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) { GSON.toJson(a, w); }
            Files.move(tmp, f,
                java.nio.file.StandardCopyOption.REPLACE_EXISTING,
                java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) { WelvaTecCore.LOG.error("[Kit] no se pudo guardar kit_entregado.json", e); }
    }

    // ============================================================ al entrar

    @SubscribeEvent
    public static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Loading the set here triggers the first-run seeding before this player is checked.
        Set<String> ya = entregados(p.server);
        String id = p.getUUID().toString();
        if (ya.contains(id)) return;

        JsonObject k = kit();
        // Only an explicit false disables the kit; a missing activo counts as on. A disabled kit
        // returns without marking the player, so a later login after re-enabling still gives it.
        if (k.has("activo") && !k.get("activo").getAsBoolean()) return;

        // The player is marked after the items are given, even if some entries failed to parse.
        dar(p, k);
        synchronized (KitInicial.class) { ya.add(id); }
        guardar();
        WelvaTecCore.LOG.info("[Kit] kit inicial entregado a {}", p.getGameProfile().getName());
    }

    /** Entrega el kit al jugador. Devuelve cuántos ítems del kit se pudieron crear. */
    private static int dar(ServerPlayer p, JsonObject k) {
        int n = 0;
        List<ItemStack> sobrantes = new ArrayList<>();
        for (com.google.gson.JsonElement el : k.getAsJsonArray("items")) {
            JsonObject o = el.getAsJsonObject();
            ItemStack s;
            try {
                // el mismo analizador de /give — así el kit puede llevar componentes,
                // encantamientos y armas con nombre, no solo el id pelado.
                var r = new ItemParser(p.server.registryAccess())
                    .parse(new StringReader(o.get("item").getAsString()));
                // cantidad defaults to 1; the components parsed from the item string, such as
                // enchantments, are then applied to the stack.
                s = new ItemStack(r.item(), o.has("cantidad") ? o.get("cantidad").getAsInt() : 1);
                s.applyComponents(r.components());
            } catch (Exception ex) {
                // An entry that can't be parsed is logged and skipped, and it doesn't count in the
                // returned total.
                WelvaTecCore.LOG.warn("[Kit] ítem desconocido: {} ({})",
                    o.get("item"), ex.getMessage());
                continue;
            }
            n++;
            if (!o.has("casilla")) { sobrantes.add(s); continue; }
            var c = o.get("casilla");
            // A numeric casilla skips the name lookup; a text casilla maps to an equipment slot,
            // or to null when the name is unknown.
            EquipmentSlot eq = c.getAsJsonPrimitive().isNumber() ? null : switch (c.getAsString()) {
                case "cabeza"    -> EquipmentSlot.HEAD;
                case "pecho"     -> EquipmentSlot.CHEST;
                case "piernas"   -> EquipmentSlot.LEGS;
                case "pies"      -> EquipmentSlot.FEET;
                case "mano2"     -> EquipmentSlot.OFFHAND;
                default          -> null;
            };
            if (eq != null) {
                // An occupied equipment slot is never overwritten; the item joins the leftovers
                // instead.
                if (p.getItemBySlot(eq).isEmpty()) p.setItemSlot(eq, s);
                else sobrantes.add(s);
            } else if (!c.getAsJsonPrimitive().isNumber()) {
                sobrantes.add(s);   // nombre de casilla no reconocido
            } else {
                int i = c.getAsInt();   // 0..8 hotbar, 9..35 almacén
                // An index outside 0..35 or an occupied slot also falls back; for example the
                // default bread with casilla 1 goes into hotbar slot 1 only if that slot is empty.
                if (i >= 0 && i < 36 && p.getInventory().getItem(i).isEmpty())
                    p.getInventory().setItem(i, s);
                else sobrantes.add(s);
            }
        }
        // Leftovers are added only after all fixed placements, so they can't take a slot that a
        // later entry asked for; whatever doesn't fit is dropped.
        for (ItemStack s : sobrantes)
            if (!p.getInventory().add(s) || !s.isEmpty()) p.drop(s, false);
        // Sends the directly set slots to the client.
        p.inventoryMenu.broadcastChanges();
        return n;
    }

    // ============================================================ comandos

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Permission level 2 is required for both subcommands.
        d.register((LiteralArgumentBuilder) Commands.literal("kitinicial")
            .requires(s -> s.hasPermission(2))
            // vuelve a darle el kit a un jugador
            .then(Commands.literal("dar")
                .then(Commands.argument("jugador", EntityArgument.player()).executes(c -> {
                    ServerPlayer p = EntityArgument.getPlayer(c, "jugador");
                    // Re-reads the config and gives the kit without touching the delivered list.
                    int n = dar(p, kit());
                    c.getSource().sendSuccess(() -> Msg.ok("Kit inicial entregado a "
                        + p.getGameProfile().getName() + " (" + n + " ítems)."), true);
                    return 1;
                })))
            // lo quita de la lista → el siguiente login volverá a recibirlo
            .then(Commands.literal("reiniciar")
                .then(Commands.argument("jugador", EntityArgument.player()).executes(c -> {
                    ServerPlayer p = EntityArgument.getPlayer(c, "jugador");
                    // Removed under the class lock, then saved so the reset survives a restart.
                    synchronized (KitInicial.class) { entregados(p.server).remove(p.getUUID().toString()); }
                    guardar();
                    c.getSource().sendSuccess(() -> Msg.ok(p.getGameProfile().getName()
                        + " volverá a recibir el kit la próxima vez que entre."), true);
                    return 1;
                }))));
    }
}
