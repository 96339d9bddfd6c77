/*
 * Server-wide registry of placed sleeping bags, kept as saved data on the overworld, plus the
 * respawn flow that uses it. SacoBloque placement and removal call alPoner and alQuitar to add or
 * delete entries. A respawn opens a short in-memory window per player and lists their bags with
 * clickable buttons. The /saco usar command then checks that window, the bag's cooldown and that
 * the block still stands before teleporting. Every change to the list is followed by setDirty so
 * it gets written back.
 */
package com.welvatec.core.construccion;

import com.welvatec.core.util.Msg;
import com.welvatec.core.zonas.Zonas;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Sacos de dormir: al morir, eliges desde el chat dónde aparecer y
 * te teleporta al elegido. Registro propio (SavedData), máx 10 por jugador,
 * espera de 5 min entre usos.
 */
public final class Sacos extends SavedData {

    static final int MAX = 10;
    /**
     * All times are wall-clock milliseconds: 5 × 60,000 = 300,000 ms of cooldown after each use.
     */
    static final long ESPERA = 5 * 60_000L;
    static final long ESPERA_NUEVO = 60_000L; // recién puesto: un minuto
    static final long VENTANA = 60_000L;      // para elegir tras reaparecer

    /**
     * pos is a BlockPos packed with asLong, dim is the dimension id as text, and listo is the time
     * from which the bag may be used. Records are immutable, so a new cooldown means replacing the
     * entry.
     */
    record Saco(int id, String dim, long pos, UUID dueno, long listo) {}

    /**
     * Shared by all players; per-owner lookups filter this list each time.
     */
    final List<Saco> sacos = new ArrayList<>();
    /**
     * Next id to hand out; ids only grow and are not reused after a bag is removed.
     */
    private int sig = 1;
    /** Tras reaparecer, hasta cuándo puedes elegir saco (chat). */
    private static final Map<UUID, Long> ELEGIR = new HashMap<>();

    /**
     * Fetches the single instance from the overworld's storage under a fixed name. On first use it
     * creates an empty one or loads one through cargar; the null is the data-fixer type.
     */
    private static Sacos de(MinecraftServer s) {
        return s.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Sacos::new, Sacos::cargar, null),
                        "clubzcore_sacos");
    }

    /**
     * Filters by owner on every call, keeping list order; the result is a read-only snapshot.
     */
    private static List<Saco> deJugador(Sacos d, UUID u) {
        return d.sacos.stream().filter(x -> x.dueno.equals(u)).toList();
    }

    // --- el bloque colocado ---

    static void alPoner(ServerLevel l, BlockPos pos, ServerPlayer p, ItemStack it) {
        Sacos d = de(l.getServer());
        String error = null;
        // Checks run in order: spawn zone unless staff, then another base's motor, then the
        // per-player limit. With 10 bags already placed, the 11th is refused.
        if (Zonas.esSpawn(pos.getX() + 0.5, pos.getZ() + 0.5)
                && !Obra.esStaff(p)) error = "No se ponen sacos en el Refugio";
        else if (Obra.motorAjeno(p, pos)) error = "Esta zona está protegida por el motor de otra base";
        else if (deJugador(d, p.getUUID()).size() >= MAX)
            error = "Ya tienes " + MAX + " sacos (rompe uno para poner otro)";
        if (error != null) {
            // Flag 3 updates neighbours and clients. Removing the block triggers onRemove and
            // alQuitar, which find nothing because the entry is added only after these checks
            // pass.
            l.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            // Creative players are not refunded.
            if (!p.isCreative()) p.getInventory().add(new ItemStack(Construccion.SACO_ITEM.get()));
            Obra.barra(p, error, ChatFormatting.RED);
            return;
        }
        // New bags start with the one-minute ESPERA_NUEVO delay, so one placed at time T is usable
        // from T + 60,000 ms.
        d.sacos.add(new Saco(d.sig++, l.dimension().location().toString(), pos.asLong(),
                p.getUUID(), System.currentTimeMillis() + ESPERA_NUEVO));
        d.setDirty();
        Obra.barra(p, "Saco de dormir puesto (" + deJugador(d, p.getUUID()).size() + "/" + MAX
                + "): al morir podrás aparecer aquí", ChatFormatting.GREEN);
    }

    static void alQuitar(ServerLevel l, BlockPos pos) {
        Sacos d = de(l.getServer());
        String dim = l.dimension().location().toString();
        // A bag is matched by both packed position and dimension, since the same coordinates exist
        // in each dimension. The data is marked dirty only when something was removed.
        if (d.sacos.removeIf(x -> x.pos == pos.asLong() && x.dim.equals(dim))) d.setDirty();
    }

    /** Romperlo: su dueño recupera el ítem (el registro se limpia en onRemove). */
    @SubscribeEvent
    public static void alRomper(BlockEvent.BreakEvent e) {
        // Only breaks of this block on the server by a non-creative player are handled.
        if (!(e.getLevel() instanceof ServerLevel l)
            || !(e.getState().getBlock() instanceof SacoBloque)) return;
        if (!(e.getPlayer() instanceof ServerPlayer p) || p.isCreative()) return;
        Sacos d = de(l.getServer());
        String dim = l.dimension().location().toString();
        for (Saco s : d.sacos) {
            // The item comes back only when the breaker owns the bag; breaking anyone else's
            // returns nothing here.
            if (s.pos == e.getPos().asLong() && s.dim.equals(dim) && s.dueno.equals(p.getUUID())) {
                p.getInventory().add(new ItemStack(Construccion.SACO_ITEM.get()));
                return;
            }
        }
    }

    // --- al morir: elegir dónde reaparecer ---

    @SubscribeEvent
    public static void alReaparecer(PlayerEvent.PlayerRespawnEvent e) {
        // Returning from the End does not open the choice, and players without bags get neither a
        // window nor a message.
        if (e.isEndConquered() || !(e.getEntity() instanceof ServerPlayer p)) return;
        List<Saco> mios = deJugador(de(p.server), p.getUUID());
        if (mios.isEmpty()) return;
        // Each respawn restarts the window at now + 60,000 ms. It lives only in this static map
        // and is never saved.
        ELEGIR.put(p.getUUID(), System.currentTimeMillis() + VENTANA);
        p.sendSystemMessage(Msg.ok("Elige dónde aparecer (60 s):"));
        for (Saco s : mios) p.sendSystemMessage(fila(s));
    }

    private static MutableComponent fila(Saco s) {
        BlockPos b = BlockPos.of(s.pos);
        // A bag still cooling down shows minutes:seconds left. For 125,000 ms that is 125000 /
        // 60000 = 2 and (125000 / 1000) % 60 = 5, shown as 2:05. A ready bag gets a button that
        // runs /saco usar with its id instead.
        long falta = s.listo - System.currentTimeMillis();
        MutableComponent m = Component.literal("  Saco " + s.id + " · "
                + b.getX() + " " + b.getY() + " " + b.getZ() + "  ").withStyle(ChatFormatting.GRAY);
        if (falta > 0) return m.append(Component.literal("listo en "
                + (falta / 60_000) + ":" + String.format("%02d", (falta / 1000) % 60))
                .withStyle(ChatFormatting.DARK_GRAY));
        return m.append(Msg.boton("APARECER", 0x5CFF8A, "/saco usar " + s.id, "Aparecer en este saco"));
    }

    // --- comandos ---

    public static void registrar(CommandDispatcher<CommandSourceStack> disp) {
        // Bare /saco and /saco lista both list; usar takes an id of at least 1, matching ids that
        // start at 1.
        disp.register(Commands.literal("saco")
                .executes(c -> lista(c.getSource().getPlayerOrException()))
                .then(Commands.literal("lista")
                        .executes(c -> lista(c.getSource().getPlayerOrException())))
                .then(Commands.literal("usar")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(c -> usar(c.getSource().getPlayerOrException(),
                                        IntegerArgumentType.getInteger(c, "id"))))));
    }

    /**
     * Lists positions only, with no cooldowns or buttons; returns 1 when there is something to
     * show and 0 otherwise.
     */
    private static int lista(ServerPlayer p) {
        List<Saco> mios = deJugador(de(p.server), p.getUUID());
        if (mios.isEmpty()) {
            p.sendSystemMessage(Msg.gris("No tienes sacos de dormir. Se hacen con 3 lanas y 2 hilos, y se ponen en tu base."));
            return 0;
        }
        p.sendSystemMessage(Msg.ok("Tus sacos (" + mios.size() + "/" + MAX + "): se usan al morir, desde el chat."));
        for (Saco s : mios) {
            BlockPos b = BlockPos.of(s.pos);
            p.sendSystemMessage(Component.literal("  Saco " + s.id + " · "
                    + b.getX() + " " + b.getY() + " " + b.getZ()).withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    private static int usar(ServerPlayer p, int id) {
        Sacos d = de(p.server);
        Long hasta = ELEGIR.get(p.getUUID());
        // The window must exist and must not have passed. A player who has not respawned with
        // bags, or who waited over 60 s, is refused.
        if (hasta == null || System.currentTimeMillis() > hasta) {
            Obra.barra(p, "Solo puedes elegir saco justo después de reaparecer", ChatFormatting.RED);
            return 0;
        }
        // The id must also belong to the caller, so another player's id reads as missing.
        Saco s = d.sacos.stream().filter(x -> x.id == id && x.dueno.equals(p.getUUID()))
                .findFirst().orElse(null);
        if (s == null) {
            Obra.barra(p, "Ese saco ya no existe (¿lo rompieron?)", ChatFormatting.RED);
            return 0;
        }
        if (System.currentTimeMillis() < s.listo) {
            Obra.barra(p, "Ese saco todavía no está listo", ChatFormatting.RED);
            return 0;
        }
        // The stored dimension text is parsed back into a level key. A level that is not loaded,
        // or a position that no longer holds a bag, counts as gone, and the stale entry is pruned.
        ServerLevel l = p.server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(s.dim)));
        BlockPos b = BlockPos.of(s.pos);
        if (l == null || !(l.getBlockState(b).getBlock() instanceof SacoBloque)) {
            d.sacos.remove(s);
            d.setDirty();
            Obra.barra(p, "Ese saco ya no existe (¿lo rompieron?)", ChatFormatting.RED);
            return 0;
        }
        // Clearing the window allows only one teleport per respawn.
        ELEGIR.remove(p.getUUID());
        // The record is replaced in place with a fresh five-minute cooldown; indexOf finds it by
        // record value equality.
        d.sacos.set(d.sacos.indexOf(s), new Saco(s.id, s.dim, s.pos, s.dueno,
                System.currentTimeMillis() + ESPERA));
        d.setDirty();
        // Centred on the block and 0.2 up, just above its 3-pixel (0.1875) top, keeping the
        // player's current rotation.
        p.teleportTo(l, b.getX() + 0.5, b.getY() + 0.2, b.getZ() + 0.5, p.getYRot(), p.getXRot());
        l.playSound(null, b, SoundEvents.WOOL_BREAK,
                SoundSource.PLAYERS, 1f, 0.8f);
        Obra.barra(p, "Apareciste en tu saco " + id + " (vuelve a estar listo en 5 min)", ChatFormatting.GREEN);
        return 1;
    }

    // --- persistencia ---

    public CompoundTag save(CompoundTag t, HolderLookup.Provider r) {
        // Writes sig, then one compound per bag, with the owner stored under the key d.
        t.putInt("sig", sig);
        ListTag l = new ListTag();
        for (Saco s : sacos) {
            CompoundTag c = new CompoundTag();
            c.putInt("id", s.id);
            c.putString("dim", s.dim);
            c.putLong("pos", s.pos);
            c.putUUID("d", s.dueno);
            c.putLong("listo", s.listo);
            l.add(c);
        }
        t.put("sacos", l);
        return t;
    }

    static Sacos cargar(CompoundTag t, HolderLookup.Provider r) {
        Sacos d = new Sacos();
        // sig starts from the stored value, at least 1, and is then raised past every loaded id,
        // so a missing or stale counter cannot repeat an id. For ids 3 and 7 with no sig stored,
        // sig ends at 8.
        d.sig = Math.max(1, t.getInt("sig"));
        // 10 is the NBT compound type, so only a list of compounds is read.
        for (Tag x : t.getList("sacos", 10)) {
            CompoundTag c = (CompoundTag) x;
            d.sacos.add(new Saco(c.getInt("id"), c.getString("dim"), c.getLong("pos"),
                    c.getUUID("d"), c.getLong("listo")));
            d.sig = Math.max(d.sig, c.getInt("id") + 1);
        }
        return d;
    }
}
