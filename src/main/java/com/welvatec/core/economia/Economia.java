/*
 * Keeps each player's bank balance in one SavedData on the overworld, along with the day of their
 * last daily wage, the casino pot, free casino plays and each player's sales total for the day.
 * Each map is stored as an NBT compound keyed by UUID string. Static event handlers record the
 * server at startup and then run a one-time import of a JSON balance file; get() needs that server
 * reference before it can be used. Balance methods create accounts on first lookup and call
 * setDirty on every change so the game writes the data. Static helpers handle physical cash: they
 * count, remove and hand out bills and wallets through Registro.valor, and check whether a player
 * is near a cashier.
 */
package com.welvatec.core.economia;

import com.welvatec.core.WelvaTecCore;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * El banco. SavedData independiente (importa
 * config/economycraft/data/balances.json la primera vez).
 */
public final class Economia extends SavedData {
    /**
     * Amount stored the first time any balance lookup sees a UUID.
     */
    public static final long SALDO_INICIAL = 250L;

    /**
     * Public and mutable: writing to it directly skips setDirty, so such changes are saved only if
     * something else marks the data dirty.
     */
    public final Map<UUID, Long> saldos = new HashMap<>();
    /**
     * UUID to the epoch day of the last daily wage collected; a missing entry means never
     * collected.
     */
    public final Map<UUID, Long> diaria = new HashMap<>();
    /**
     * Set by the first importar run and saved, so the JSON file is read at most once per world.
     */
    public boolean importado;
    /** Bote del casino. */
    public long bote;
    /** Partidas gratis del casino por jugador. */
    public final Map<UUID, Long> casinoGratis = new HashMap<>();
    /** Lo vendido por jugador: [día, monto]. */
    public final Map<UUID, long[]> ventas = new HashMap<>();

    /**
     * cargar runs when the world already has this data on disk; Economia::new runs when it does
     * not.
     */
    private static final SavedData.Factory<Economia> FABRICA =
            new SavedData.Factory<>(Economia::new, Economia::cargar, null);
    /**
     * get() dereferences this field, so calling get() before the server events have set it fails.
     */
    private static MinecraftServer server;

    public static Economia get() {
        // Returns the instance cached under this key in overworld storage, loading or creating it
        // the first time, so every caller shares the same object.
        return server.overworld().getDataStorage().computeIfAbsent(FABRICA, "clubzcore_economia");
    }

    /** El servidor activo, o null si aún no arrancó. */
    public static MinecraftServer servidor() {
        return server;
    }

    /**
     * getCompound returns an empty compound for a missing key, so data saved before a field
     * existed loads with empty maps, false and 0; a key that is not a UUID string makes
     * UUID.fromString throw.
     */
    private static Economia cargar(CompoundTag t, HolderLookup.Provider p) {
        Economia e = new Economia();
        CompoundTag s = t.getCompound("saldos");
        CompoundTag d = t.getCompound("diaria");
        for (String k : s.getAllKeys()) e.saldos.put(UUID.fromString(k), s.getLong(k));
        for (String k : d.getAllKeys()) e.diaria.put(UUID.fromString(k), d.getLong(k));
        e.importado = t.getBoolean("importado");
        e.bote = t.getLong("bote");
        CompoundTag cg = t.getCompound("casinoGratis");
        for (String k : cg.getAllKeys()) e.casinoGratis.put(UUID.fromString(k), cg.getLong(k));
        CompoundTag v = t.getCompound("ventas");
        // Arrays are kept exactly as stored; vendidoHoy checks the length, so an array of the
        // wrong length reads as 0.
        for (String k : v.getAllKeys()) e.ventas.put(UUID.fromString(k), v.getLongArray(k));
        return e;
    }

    @Override
    public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
        CompoundTag s = new CompoundTag();
        CompoundTag d = new CompoundTag();
        saldos.forEach((k, v) -> s.putLong(k.toString(), v));
        diaria.forEach((k, v) -> d.putLong(k.toString(), v));
        t.put("saldos", s);
        t.put("diaria", d);
        t.putBoolean("importado", importado);
        t.putLong("bote", bote);
        CompoundTag cg = new CompoundTag();
        casinoGratis.forEach((k, v) -> cg.putLong(k.toString(), v));
        t.put("casinoGratis", cg);
        CompoundTag v = new CompoundTag();
        ventas.forEach((k, arr) -> v.putLongArray(k.toString(), arr));
        t.put("ventas", v);
        return t;
    }

    // ---- saldos ----

    public Map<UUID, Long> todos() {
        // Returns a copy, so callers can iterate or sort it without touching the live map; reading
        // it creates no accounts.
        return new HashMap<>(saldos);
    }

    /** Saldo; primera entrada = dotación inicial. */
    public long saldo(UUID u) {
        // Any read creates an account: the first lookup for an unseen UUID stores 250, marks the
        // data dirty and returns 250.
        return saldos.computeIfAbsent(u, k -> {
            setDirty();
            return SALDO_INICIAL;
        });
    }

    public void sumar(UUID u, long n) {
        // saldo() creates the account first, so adding 10 for a new player gives 260; negative n
        // is accepted and the result floors at 0 (100 + -300 gives 0).
        saldos.put(u, Math.max(0, saldo(u) + n));
        setDirty();
    }

    /** @return false si no alcanza o el monto es negativo. */
    public boolean quitar(UUID u, long n) {
        // Rejecting a negative n stops removal from adding money; with a balance of 100, quitar(u,
        // 100) leaves 0, while quitar(u, 101) returns false and changes nothing.
        if (n < 0 || saldo(u) < n) return false;
        saldos.put(u, saldo(u) - n);
        setDirty();
        return true;
    }

    public void fijar(UUID u, long n) {
        saldos.put(u, Math.max(0, n));
        setDirty();
    }

    public static String formato(long n) {
        // The grouping separator comes from the default locale, so 1234567 prints as "$1,234,567"
        // in an English locale.
        return "$" + String.format("%,d", n);
    }

    // ---- efectivo: los billetes sueltos del inventario ----

    /** Total en efectivo que trae el jugador encima (billeteras incluidas). */
    public static long efectivo(ServerPlayer p) {
        // Only the main items list is scanned; armour and offhand slots are not counted, and any
        // non-money stack adds 0.
        long t = 0;
        for (ItemStack s : p.getInventory().items) t += Registro.valor(s);
        return t;
    }

    /** Vacía todo el dinero del inventario y devuelve cuánto tenía.
        Solo retira lo que VALE dinero (billete/billetera): ningún otro ítem. */
    public static long sacarEfectivo(ServerPlayer p) {
        long t = 0;
        // Indexed loop so a slot can be replaced in place.
        for (int i = 0; i < p.getInventory().items.size(); i++) {
            ItemStack s = p.getInventory().items.get(i);
            long v = Registro.valor(s);
            if (v <= 0) continue;
            t += v;
            // A wallet stays in its slot with its amount set to 0; a stack of bills is removed
            // from its slot entirely.
            if (s.getItem() instanceof Billetera) Billetera.fijar(s, 0);
            else p.getInventory().items.set(i, ItemStack.EMPTY);
        }
        return t;
    }

    /** Da el monto al jugador en billetes (caen al suelo si no cabe). */
    public static void darEfectivo(ServerPlayer p, long monto) {
        // Greedy split from the largest bill down: 187 gives 1×100, 1×50, 1×20, 1×10, 1×5 and 2×1.
        // Because 1 comes last, nothing is left over.
        for (int v : Registro.VALORES) {
            long n = monto / v;
            monto -= n * v;
            while (n > 0) {
                // Stacks of at most 64, the bills' stack size; when add reports that the stack did
                // not fit, it is dropped at the player.
                int k = (int) Math.min(64, n);
                ItemStack s = new ItemStack(Registro.BILLETES.get(v).get(), k);
                if (!p.getInventory().add(s) || !s.isEmpty()) p.drop(s, false);
                n -= k;
            }
        }
    }

    /** Radio horizontal (en bloques) a cuyo alcance cuenta un cajero. */
    public static final int RADIO_CAJERO = 5;

    /** OP siempre puede; el resto solo parado junto a un Cajero. */
    public static boolean cercaDeCajero(ServerPlayer p) {
        // Permission level 2 or higher skips the block scan.
        if (p.hasPermissions(2)) return true;
        BlockPos c = p.blockPosition();
        int r = RADIO_CAJERO;
        // Scans an 11×5×11 box (605 positions) around the player's block: 5 blocks each way
        // horizontally and 2 vertically. The scan stops at the first cashier block found.
        for (BlockPos b : BlockPos.betweenClosed(c.offset(-r, -2, -r), c.offset(r, 2, r))) {
            if (p.level().getBlockState(b).is(Registro.CAJERO.get())) return true;
        }
        return false;
    }

    // ---- sueldo diario ----

    /** Día actual (hora de Lima). */
    public static long hoy() {
        // Days are counted in Lima time, so the daily wage resets at midnight there whatever the
        // server's own time zone.
        return LocalDate.now(ZoneId.of("America/Lima")).toEpochDay();
    }

    public static final long DIARIA = 75L;

    public boolean puedeDiaria(UUID u) {
        // A missing entry defaults to -1, which is below any current day, so a new player can
        // collect; a stamp equal to today blocks a second payment.
        return diaria.getOrDefault(u, -1L) < hoy();
    }

    /** Cobra la diaria si toca. @return true si se pagó. */
    public boolean cobrarDiaria(UUID u) {
        // The day stamp is written before paying; sumar's setDirty also covers this change.
        if (!puedeDiaria(u)) return false;
        diaria.put(u, hoy());
        sumar(u, DIARIA);
        return true;
    }

    /** Lo vendido HOY en el mercadillo (0 si fue otro día). */
    public long vendidoHoy(UUID u) {
        long[] a = ventas.get(u);
        // An entry from an earlier day counts as 0, so the counter resets by itself without any
        // clearing step.
        return a != null && a.length == 2 && a[0] == hoy() ? a[1] : 0;
    }

    /** Suma la venta al contador de hoy. */
    public void registrarVenta(UUID u, long monto) {
        // Replaces the array each time: 300 sold yesterday plus 40 today gives {today, 40}, while
        // 300 earlier today plus 40 gives {today, 340}.
        ventas.put(u, new long[] {hoy(), vendidoHoy(u) + monto});
        setDirty();
    }

    // ---- importar lo existente ----

    private void importar() {
        // Path is resolved against the game directory.
        Path f = FMLPaths.GAMEDIR.get().resolve("config/economycraft/data/balances.json");
        // The flag is set and marked dirty before the file is read, so a missing or unreadable
        // file is not tried again on later starts.
        if (importado) return;
        importado = true;
        setDirty();
        if (!Files.exists(f)) return;
        try {
            JsonObject o = JsonParser.parseString(
                    Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            int n = 0;
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // Each value must be a JSON number and overwrites any existing balance for that
                // UUID; a bad entry ends the loop, but entries already stored stay.
                saldos.put(UUID.fromString(e.getKey()), e.getValue().getAsLong());
                n++;
            }
            WelvaTecCore.LOG.info("[Club Z Core] importados {} saldos de EconomyCraft", n);
        } catch (Exception ex) {
            WelvaTecCore.LOG.error("[Club Z Core] no se pudo importar balances.json", ex);
        }
    }

    @SubscribeEvent
    public static void alPreparar(ServerAboutToStartEvent e) {
        // Records the server early so servidor() is not null while startup is still running.
        server = e.getServer();
    }

    @SubscribeEvent
    public static void alIniciar(ServerStartedEvent e) {
        // Set again, then the import runs here because get() needs the overworld, which exists by
        // this point.
        server = e.getServer();
        get().importar();
    }

    @SubscribeEvent
    public static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && server != null) get().saldo(p.getUUID());
    }
}
