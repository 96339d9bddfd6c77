/*
 * The city's loot chests and the loot tables by zone level. Staff mark chests with /cofres poner;
 * a marked chest is full again every few hours (3 h, 1.5 h on a weekend of FinDeSemana). The first
 * player who opens a full chest takes its loot; whoever comes after gets nothing until it refills.
 * botinNivel rolls loot for a zone level; bosses, deliveries, perks, the pass, expeditions and lab
 * raids draw from it too.
 */
package com.welvatec.core.cofres;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.contenido.FinDeSemana;
import com.welvatec.core.util.Msg;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Cofres de botín de la ciudad y tablas de botín por nivel. */
public final class Cofres {
    private Cofres() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final Random AZAR = new Random();
    /** Cada cofre se rellena a las 3 h de vaciarse; en fin de semana, a la 1,5 h. */
    private static final long RELLENO_MS = 3 * 3600_000L;

    /** Un tipo de ítem con su nivel mínimo y su cantidad. */
    private record Botin(int nivel, Item item, int min, int max) {}

    private static final List<Botin> TABLA = List.of(
            new Botin(0, Items.BREAD, 2, 6), new Botin(0, Items.APPLE, 1, 4),
            new Botin(0, Items.ARROW, 4, 16), new Botin(0, Items.TORCH, 4, 12),
            new Botin(1, Items.IRON_NUGGET, 3, 9), new Botin(1, Items.PAPER, 2, 6),
            new Botin(2, Items.IRON_INGOT, 1, 4), new Botin(2, Items.COPPER_INGOT, 2, 6),
            new Botin(2, Items.GUNPOWDER, 2, 5), new Botin(3, Items.GOLD_INGOT, 1, 3),
            new Botin(3, Items.EMERALD, 1, 3), new Botin(3, Items.DIAMOND, 1, 2));
    /** Botín de laboratorio (asaltos de clan). */
    private static final List<Botin> LABORATORIO = List.of(
            new Botin(0, Items.GOLDEN_APPLE, 1, 2), new Botin(0, Items.ENDER_PEARL, 1, 3),
            new Botin(0, Items.DIAMOND, 1, 3), new Botin(0, Items.GLASS_BOTTLE, 2, 4));

    /** {@code cuantos} montones de botín de un nivel de zona; {@code laboratorio} usa la tabla del laboratorio. */
    public static List<ItemStack> botinNivel(int nivel, boolean laboratorio, int cuantos) {
        List<Botin> pool = new ArrayList<>();
        for (Botin b : laboratorio ? LABORATORIO : TABLA) if (b.nivel() <= nivel) pool.add(b);
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < cuantos && !pool.isEmpty(); i++) {
            Botin b = pool.get(AZAR.nextInt(pool.size()));
            out.add(new ItemStack(b.item(), b.min() + AZAR.nextInt(b.max() - b.min() + 1)));
        }
        return out;
    }

    // ── cofres marcados ──────────────────────────────────────────────────

    /** cofres.json: "x,y,z" → {"nivel": n, "vaciado": ms de cuando se vació (0 = lleno)}. */
    private static JsonObject datos;

    private static Path archivo() { return FMLPaths.CONFIGDIR.get().resolve("clubzcore").resolve("cofres.json"); }

    private static JsonObject datos() {
        if (datos == null) {
            try {
                datos = Files.exists(archivo())
                        ? JsonParser.parseString(Files.readString(archivo(), StandardCharsets.UTF_8)).getAsJsonObject()
                        : new JsonObject();
            } catch (Exception ex) {
                WelvaTecCore.LOG.error("[Club Z Core] error leyendo cofres.json", ex);
                datos = new JsonObject();
            }
        }
        return datos;
    }

    private static void guardar() {
        try {
            Files.createDirectories(archivo().getParent());
            Files.writeString(archivo(), GSON.toJson(datos()), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            WelvaTecCore.LOG.error("[Club Z Core] error guardando cofres.json", ex);
        }
    }

    private static String clave(BlockPos p) { return p.getX() + "," + p.getY() + "," + p.getZ(); }

    private static long relleno() { return FinDeSemana.activo() ? RELLENO_MS / 2 : RELLENO_MS; }

    /** Abrir un cofre marcado: el primero se lleva el botín, el resto no encuentra nada. */
    @SubscribeEvent
    public static void alAbrir(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        JsonObject c = datos().getAsJsonObject(clave(e.getPos()));
        if (c == null) return;
        e.setCanceled(true);
        long ahora = System.currentTimeMillis();
        long vaciado = c.get("vaciado").getAsLong(), relleno = relleno();
        if (vaciado > 0 && ahora - vaciado < relleno) {
            long min = (relleno - (ahora - vaciado)) / 60000L + 1;
            p.sendSystemMessage(Msg.error("Alguien llegó primero. Se rellena en " + min + " min."));
            return;
        }
        for (ItemStack st : botinNivel(c.get("nivel").getAsInt(), false, 3))
            if (!p.getInventory().add(st) || !st.isEmpty()) p.drop(st, false);
        c.addProperty("vaciado", ahora);
        guardar();
        p.sendSystemMessage(Msg.ok("Saqueaste el cofre."));
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("cofres").requires(s -> s.hasPermission(2))
            .then(Commands.literal("poner")
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                    .then(Commands.argument("nivel", IntegerArgumentType.integer(0, 3)).executes(c -> {
                        BlockPos pos = BlockPosArgument.getBlockPos(c, "pos");
                        JsonObject o = new JsonObject();
                        o.addProperty("nivel", IntegerArgumentType.getInteger(c, "nivel"));
                        o.addProperty("vaciado", 0L);
                        datos().add(clave(pos), o);
                        guardar();
                        c.getSource().sendSuccess(() -> Msg.ok("Cofre de botín en " + clave(pos)), false);
                        return 1;
                    }))))
            .then(Commands.literal("quitar")
                .then(Commands.argument("pos", BlockPosArgument.blockPos()).executes(c -> {
                    String k = clave(BlockPosArgument.getBlockPos(c, "pos"));
                    if (datos().remove(k) == null) {
                        c.getSource().sendFailure(Msg.error("Ahí no hay un cofre de botín."));
                        return 0;
                    }
                    guardar();
                    c.getSource().sendSuccess(() -> Msg.ok("Cofre quitado: " + k), false);
                    return 1;
                })))
            .then(Commands.literal("lista").executes(c -> {
                c.getSource().sendSuccess(() -> Msg.ok(datos().size() + " cofres de botín: "
                        + String.join(" · ", datos().keySet())), false);
                return 1;
            })));
    }
}
