/*
 * Gates every joining player behind a password before they can act on the server. On join, a
 * player whose stored IP matches and whose last good entry was under 24 h ago goes straight in.
 * Anyone else is marked pending, frozen and blinded, and shown a login or register screen through
 * a network packet; those with an account are first moved to the overworld spawn. Attempts from
 * the screen or the commands run bcrypt on another thread and come back through server.execute to
 * create the account, let the player in, or count failures and lock the IP. Accounts live in a
 * UUID-keyed map that is loaded lazily from a JSON config file and rewritten whole after each
 * change, while the HIGHEST-priority handlers cancel almost every action of a pending player.
 */
package com.welvatec.core.acceso;

import at.favre.lib.crypto.bcrypt.BCrypt;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.util.Msg;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Login con clave: al entrar se le dibuja una pantalla que pide la clave (o
 * puede usar los comandos de login/registro), y hasta que la escribe queda
 * congelado en su sitio y se cancelan sus acciones.
 * Las cuentas se guardan en la config; las claves van con BCrypt.
 */
public final class Acceso {
    /**
     * Not instantiable; all state is static and shared by every player on the server.
     */
    private Acceso() {}

    /** Confianza por IP: quien vuelve desde la misma IP antes de 24 h salta
     * la pantalla. */
    private static final long VENTANA_CONFIANZA = 24L * 60 * 60 * 1000;
    /** Tiempo máximo para escribir la clave en la pantalla. */
    private static final long TIEMPO_LIMITE = 5 * 60 * 1000;
    /** Duración del bloqueo por IP tras demasiadas claves malas. */
    private static final long BLOQUEO = 10 * 60 * 1000;
    /**
     * Consecutive wrong passwords per UUID before the IP is locked; with 3, the first failure
     * reports 2 tries left, the second 1, and the third locks.
     */
    private static final int MAX_INTENTOS = 3;
    /** Coste de bcrypt; se calcula en un hilo aparte para no trabar el
     * servidor. */
    private static final int COSTO = 12;

    /**
     * One account as stored in the JSON file, keyed by the UUID string; fields are public and
     * mutable so Gson can fill them, and the code updates them in place before calling guardar.
     */
    public static final class Cuenta {
        /**
         * Last profile name seen, refreshed on every entry; borrarclave finds accounts by
         * comparing it case-insensitively.
         */
        public String nombre;
        /**
         * bcrypt string produced with cost COSTO; cambiar replaces it.
         */
        public String hash;
        /** IP de la última entrada buena: para la confianza de 24 h. */
        public String ip = "";
        /**
         * Millisecond time of the last good entry; alEntrar compares it against VENTANA_CONFIANZA.
         */
        public long ultimo;
        /**
         * Set only when the account is registered.
         */
        public long creada;
        /** Dónde estaba antes de que lo lleváramos a pedir clave, como
         * "dimension|x|y|z|yaw|pitch": se lo devolvemos al entrar. Vacío =
         * ya se lo devolvimos. */
        public String lugar = "";
    }

    /**
     * One shared instance; pretty printing keeps cuentas.json readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * null means not loaded yet; cuentas() fills it on first use and puts it back to null when
     * reading fails, so the next call tries again.
     */
    private static Map<String, Cuenta> cuentas = null;

    /** Jugadores que siguen pendientes, con la hora de entrar. */
    private static final Map<UUID, Long> PENDIENTES = new ConcurrentHashMap<>();
    /** Posición donde está el pendiente, para congelarlo. */
    private static final Map<UUID, net.minecraft.world.phys.Vec3> POSICION = new ConcurrentHashMap<>();
    /** Intentos fallidos seguidos, aunque salga y vuelva a entrar. */
    private static final Map<UUID, Integer> INTENTOS = new HashMap<>();
    /** Bloqueos por IP: hasta cuándo dura cada uno. */
    private static final Map<String, Long> BLOQUEADOS = new HashMap<>();
    /** Jugadores con un bcrypt en curso. */
    private static final Set<UUID> PROCESANDO = ConcurrentHashMap.newKeySet();

    /**
     * Resolves to clubzcore/cuentas.json inside the game's config directory, recomputed on each
     * call.
     */
    private static java.nio.file.Path archivo() {
        return FMLPaths.CONFIGDIR.get().resolve("clubzcore").resolve("cuentas.json");
    }

    /**
     * Synchronized on the class, the same monitor as guardar and the borrarclave block. A missing
     * file yields an empty map. An unreadable file throws instead of returning an empty map, which
     * a later guardar would otherwise write over the stored accounts.
     */
    private static synchronized Map<String, Cuenta> cuentas() {
        if (cuentas == null) {
            cuentas = new HashMap<>();
            java.nio.file.Path f = archivo();
            if (Files.exists(f)) {
                try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    Map<String, Cuenta> m = GSON.fromJson(r, new TypeToken<Map<String, Cuenta>>() {
                    }.getType());
                    // Gson returns null for an empty file; the map then stays empty.
                    if (m != null) cuentas.putAll(m);
                } catch (Exception e) {
                    WelvaTecCore.LOG.error("[Acceso] no se pudo leer cuentas.json", e);
                    cuentas = null;
                    throw new IllegalStateException("[Acceso] cuentas.json ilegible", e);
                }
            }
        }
        return cuentas;
    }

    /**
     * Writes the whole map to a temporary sibling and then moves it over the real file, so an
     * interrupted write leaves the previous file in place. Failures are only logged; the in-memory
     * changes stay and go out with the next successful save.
     */
    private static synchronized void guardar() {
        try {
            java.nio.file.Path f = archivo();
            Files.createDirectories(f.getParent());
            java.nio.file.Path tmp = f.resolveSibling("cuentas.json.tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(cuentas(), w);
            }
            // With ATOMIC_MOVE, a filesystem that cannot move atomically makes Files.move throw,
            // and that lands in the log below.
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            WelvaTecCore.LOG.error("[Acceso] no se pudo guardar cuentas.json", e);
        }
    }

    /** Comprueba que bcrypt carga y lo avisa en el log, junto con el número
     * de cuentas. */
    public static void comprobar() {
        try {
            // Cost 4 keeps the self-test fast; cuentas() here also forces the account file to load
            // at startup.
            String h = BCrypt.withDefaults().hashToString(4, "prueba".toCharArray());
            boolean ok = BCrypt.verifyer().verify("prueba".toCharArray(), h).verified;
            WelvaTecCore.LOG.info("[Acceso] bcrypt {} · {} cuentas", ok ? "OK" : "FALLA", cuentas().size());
        } catch (Throwable t) {
            WelvaTecCore.LOG.error("[Acceso] bcrypt no carga: el login no va a funcionar", t);
        }
    }

    /**
     * For a null player both pendiente and autenticado return false, so they are not exact
     * opposites.
     */
    public static boolean pendiente(Player p) {
        return p != null && PENDIENTES.containsKey(p.getUUID());
    }

    public static boolean autenticado(ServerPlayer p) {
        return p != null && !PENDIENTES.containsKey(p.getUUID());
    }

    /**
     * Collapses a null address or any exception to "", and alEntrar never trusts an empty stored
     * IP.
     */
    private static String ip(ServerPlayer p) {
        try {
            String s = p.getIpAddress();
            return s == null ? "" : s;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Example: a last good entry at 10:00 and a return from the same IP at 09:59 the next day is
     * 23 h 59 min, under the window, so the screen is skipped; at 10:01 the player is pending.
     * Every remembered entry refreshes ultimo, so the window slides forward.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void alEntrar(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Quien nunca jugó (tiempo de juego 0) aparece en el spawn exacto
        // del mundo.
        if (p.getStats().getValue(Stats.CUSTOM.get(Stats.PLAY_TIME)) == 0) {
            alSpawnExacto(p);
        }

        Cuenta c = cuentas().get(p.getUUID().toString());
        long ahora = System.currentTimeMillis();
        // Trust needs an existing account, a non-empty saved IP equal to the current one, and an
        // age under VENTANA_CONFIANZA.
        if (c != null && !c.ip.isEmpty() && c.ip.equals(ip(p))
                && ahora - c.ultimo < VENTANA_CONFIANZA) {
            c.ultimo = ahora;
            c.nombre = p.getGameProfile().getName();
            devolver(p, c);
            guardar();
            p.sendSystemMessage(Msg.ok("Sesión recordada. ¡Bienvenido de vuelta!"));
            return;
        }

        // Order matters: esconder teleports first and POSICION is captured afterwards, so the
        // freeze point is the spawn, not the original spot. New players, with no account, are
        // frozen where they appeared.
        PENDIENTES.put(p.getUUID(), ahora);
        if (c != null) esconder(p, c);
        POSICION.put(p.getUUID(), p.position());
        mostrar(p, null);
    }

    /** Guarda dónde estaba y lo lleva al spawn del mundo mientras escribe su
     * clave. */
    private static void esconder(ServerPlayer p, Cuenta c) {
        // lugar is written only when empty, so a player who leaves while pending and rejoins keeps
        // the original spot, not the spawn they were moved to.
        if (c.lugar == null || c.lugar.isEmpty()) {
            c.lugar = p.level().dimension().location() + "|" + p.getX() + "|"
                    + p.getY() + "|" + p.getZ() + "|" + p.getYRot() + "|" + p.getXRot();
            guardar();
        }
        // Takes the highest motion-blocking block, ignoring leaves, above the shared spawn column;
        // adding 0.5 centres the player on that block.
        net.minecraft.server.level.ServerLevel ow = p.server.overworld();
        net.minecraft.core.BlockPos s = ow.getHeightmapPos(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                ow.getSharedSpawnPos());
        p.teleportTo(ow, s.getX() + 0.5, s.getY(), s.getZ() + 0.5, p.getYRot(), p.getXRot());
    }

    /** Deja al jugador EXACTAMENTE en el punto de spawn del mundo (lo que
     * marca /setworldspawn). */
    private static void alSpawnExacto(ServerPlayer p) {
        // Unlike esconder, this uses the spawn position as stored, with no heightmap lookup,
        // facing the spawn angle with pitch 0.
        net.minecraft.server.level.ServerLevel ow = p.server.overworld();
        net.minecraft.core.BlockPos s = ow.getSharedSpawnPos();
        p.teleportTo(ow, s.getX() + 0.5, s.getY(), s.getZ() + 0.5, ow.getSharedSpawnAngle(), 0);
    }

    /** Al reaparecer en la overworld sin cama ni ancla (y no por salir del
     * End), lo deja en el spawn exacto del mundo. */
    @SubscribeEvent
    public static void alReaparecer(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent e) {
        // Skips End exits, players with a bed or anchor set, and any respawn outside the
        // overworld.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (e.isEndConquered()) return;
        if (p.getRespawnPosition() != null) return;
        if (p.level().dimension() != net.minecraft.world.level.Level.OVERWORLD) return;
        alSpawnExacto(p);
    }

    /** Lo devuelve donde estaba. Cuentas sin lugar guardado no se mueven. */
    private static void devolver(ServerPlayer p, Cuenta c) {
        // Clears lugar before parsing so a malformed value is not retried on every entry; the
        // caller saves the cleared value. An unknown dimension falls back to the overworld, and a
        // parse error is only logged, leaving the player where they are.
        if (c.lugar == null || c.lugar.isEmpty()) return;
        // Example: "minecraft:overworld|10.5|64.0|-3.2|90.0|0.0" splits into a dimension, x, y, z,
        // yaw and pitch.
        String[] partes = c.lugar.split("\\|");
        c.lugar = "";
        try {
            net.minecraft.server.level.ServerLevel l = p.server.getLevel(
                    net.minecraft.resources.ResourceKey.create(
                            net.minecraft.core.registries.Registries.DIMENSION,
                            net.minecraft.resources.ResourceLocation.parse(partes[0])));
            if (l == null) l = p.server.overworld();
            p.teleportTo(l, Double.parseDouble(partes[1]), Double.parseDouble(partes[2]),
                    Double.parseDouble(partes[3]), Float.parseFloat(partes[4]), Float.parseFloat(partes[5]));
        } catch (Exception ex) {
            WelvaTecCore.LOG.error("[Acceso] no se pudo devolver a {} a su lugar", c.nombre, ex);
        }
    }

    /** Si se va sin haber escrito la clave, se le pone de nuevo en su lugar
     * guardado (solo si está en la misma dimensión), para que se guarde ahí
     * y no en el spawn. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void alSalir(PlayerEvent.PlayerLoggedOutEvent e) {
        // Runs only for pending players with a saved spot. The position is restored only when
        // there are six parts and the current dimension matches; otherwise the player stays at the
        // spawn. lugar stays in the account, so devolver still uses it after the next good login.
        UUID u = e.getEntity().getUUID();
        Cuenta c = PENDIENTES.containsKey(u) ? cuentas().get(u.toString()) : null;
        if (c != null && c.lugar != null && !c.lugar.isEmpty()) {
            String[] partes = c.lugar.split("\\|");
            if (partes.length == 6
                    && e.getEntity().level().dimension().location().toString().equals(partes[0])) {
                try {
                    e.getEntity().moveTo(Double.parseDouble(partes[1]), Double.parseDouble(partes[2]),
                            Double.parseDouble(partes[3]), Float.parseFloat(partes[4]), Float.parseFloat(partes[5]));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // Pending state and the freeze point are dropped, but INTENTOS is kept, so failures carry
        // over to the next connection.
        PENDIENTES.remove(u);
        POSICION.remove(u);
    }

    /** Le dibuja la pantalla. {@code error} null = primera vez / reenganche. */
    private static void mostrar(ServerPlayer p, String error) {
        // The screen mode depends only on whether an account exists for the UUID. The packet
        // carries a JSON string with modo, nombre and an optional error. It is sent on join, every
        // 100 ticks while pending, and after each rejection.
        boolean registro = !cuentas().containsKey(p.getUUID().toString());
        JsonObject o = new JsonObject();
        o.addProperty("modo", registro ? "registro" : "login");
        o.addProperty("nombre", p.getGameProfile().getName());
        if (error != null) o.addProperty("error", error);
        PacketDistributor.sendToPlayer(p, new com.welvatec.core.red.Red.Acceso(o.toString()));
    }

    private static void cerrar(ServerPlayer p) {
        // The client receives {"cerrar":true} on the same packet type as mostrar.
        JsonObject o = new JsonObject();
        o.addProperty("cerrar", true);
        PacketDistributor.sendToPlayer(p, new com.welvatec.core.red.Red.Acceso(o.toString()));
    }

    /** null = válida. Un mensaje = el problema que tiene. */
    private static String validar(String clave, String nombre) {
        // Checks run in order, so a 3-character password gets the length message even if it is
        // also the player's name.
        if (clave.length() < 4) return "La clave debe tener al menos 4 caracteres.";
        if (clave.length() > 72) return "La clave es demasiado larga.";
        if (clave.equalsIgnoreCase(nombre)) return "No uses tu nombre como clave.";
        String l = clave.toLowerCase();
        if (l.equals("1234") || l.equals("12345") || l.equals("123456")
                || l.equals("contraseña") || l.equals("password") || l.equals("clave"))
            return "Esa clave es muy fácil de adivinar.";
        return null;
    }

    /** Prueba la clave (de la pantalla o de un comando). {@code confirmar}
     * solo al registrarse. */
    public static void intentar(ServerPlayer p, String clave, String confirmar) {
        // Every path below that returns early, and each async callback, removes the UUID from
        // PROCESANDO; this first branch never adds it.
        if (!pendiente(p)) {
            // Ya está dentro: solo se cierra la pantalla.
            cerrar(p);
            return;
        }
        // add returns false when an attempt for this player is already running, so the new one is
        // dropped.
        if (!PROCESANDO.add(p.getUUID())) return; // ya va uno, no atropella

        String llaveIp = ip(p);
        // The IP lock is checked before any bcrypt work and applies to every UUID arriving from
        // that address.
        Long hasta = BLOQUEADOS.get(llaveIp);
        if (hasta != null && hasta > System.currentTimeMillis()) {
            PROCESANDO.remove(p.getUUID());
            // Example: 570000 ms left gives 9 min; 30000 ms gives 0, raised to 1.
            long min = Math.max(1, (hasta - System.currentTimeMillis()) / 60000L);
            p.connection.disconnect(net.minecraft.network.chat.Component
                    .literal("Demasiados intentos fallidos. Vuelve en " + min + " min."));
            return;
        }

        String u = p.getUUID().toString();
        String nombre = p.getGameProfile().getName();
        Cuenta c = cuentas().get(u);
        net.minecraft.server.MinecraftServer server = p.server;

        if (c == null) {
            String err = validar(clave, nombre);
            // A null confirmar means the attempt came from login or the screen without
            // confirmation, so the player is told to register instead.
            if (err == null && !clave.equals(confirmar)) err = confirmar == null
                    ? "Aún no tienes cuenta: regístrate con /register <clave> <clave>." : "Las dos claves no coinciden.";
            if (err != null) {
                PROCESANDO.remove(p.getUUID());
                mostrar(p, err);
                return;
            }
            // Hashing runs off the main thread; the result is applied through server.execute, so
            // the map and the player are touched only on the server thread. The account is stored
            // before entrar, which saves it even if the player already left.
            java.util.concurrent.CompletableFuture.supplyAsync(
                    () -> BCrypt.withDefaults().hashToString(COSTO, clave.toCharArray()))
                    .thenAccept(h -> server.execute(() -> {
                        PROCESANDO.remove(p.getUUID());
                        Cuenta n = new Cuenta();
                        n.nombre = nombre;
                        n.hash = h;
                        n.creada = System.currentTimeMillis();
                        cuentas().put(u, n);
                        entrar(p, n, true);
                    }));
        } else {
            // Copies the hash now so the async lambda never reads the account object later.
            String hash = c.hash;
            java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                        try {
                            // A malformed stored hash throws here and is treated as a wrong
                            // password.
                            return BCrypt.verifyer().verify(clave.toCharArray(), hash).verified;
                        } catch (Exception ex) {
                            return false;
                        }
                    })
                    .thenAccept(ok -> server.execute(() -> {
                        PROCESANDO.remove(p.getUUID());
                        if (ok) {
                            // A correct password from a player who already left changes nothing:
                            // there is no entry, no save and no counter reset.
                            if (p.hasDisconnected()) return;
                            INTENTOS.remove(p.getUUID());
                            entrar(p, c, false);
                        } else {
                            // merge starts at 1 and adds 1 each time: 1, 2, then 3, which reaches
                            // MAX_INTENTOS.
                            int n = INTENTOS.merge(p.getUUID(), 1, Integer::sum);
                            WelvaTecCore.LOG.info("[Acceso] clave incorrecta de {} ({}/{})", nombre, n, MAX_INTENTOS);
                            if (n >= MAX_INTENTOS) {
                                // Locks the IP for BLOQUEO, 600000 ms, and resets the counter, so
                                // the player gets three fresh tries after the lock ends.
                                BLOQUEADOS.put(llaveIp, System.currentTimeMillis() + BLOQUEO);
                                INTENTOS.remove(p.getUUID());
                                if (!p.hasDisconnected()) {
                                    p.connection.disconnect(net.minecraft.network.chat.Component
                                            .literal("Clave incorrecta demasiadas veces. Espera 10 minutos.\n"
                                                    + "Si la olvidaste, pide ayuda en el Discord de Tierra Alta."));
                                }
                            } else if (!p.hasDisconnected()) {
                                // Example: n = 1 gives "Te quedan 2 intentos."; n = 2 gives "Te
                                // quedan 1 intento."
                                mostrar(p, "Clave incorrecta. Te quedan "
                                        + (MAX_INTENTOS - n) + " intento" + (MAX_INTENTOS - n == 1 ? "." : "s."));
                            }
                        }
                    }));
        }
    }

    private static void entrar(ServerPlayer p, Cuenta c, boolean nueva) {
        // entrar runs only on the server thread, from the async callbacks.
        if (p.hasDisconnected()) {
            // Clave buena pero dio salir antes de que terminara bcrypt:
            // que quede registrada si era un registro
            guardar();
            return;
        }
        // Setting ip and ultimo here is what lets the next join within 24 h from the same address
        // skip the screen.
        c.ip = ip(p);
        c.ultimo = System.currentTimeMillis();
        c.nombre = p.getGameProfile().getName();
        // Pending is cleared before devolver, so the tick handler stops pulling the player back to
        // the freeze point.
        PENDIENTES.remove(p.getUUID());
        POSICION.remove(p.getUUID());
        // Lo devolvemos a donde estaba antes de pedirle la clave.
        devolver(p, c);
        guardar();
        // Blindness is removed now instead of waiting up to 60 ticks for the last renewal to run
        // out.
        p.removeEffect(MobEffects.BLINDNESS);
        cerrar(p);
        p.sendSystemMessage(Msg.ok(nueva
                ? "Cuenta creada. Tu clave protege tu personaje: no se la des a nadie."
                : "Entraste. ¡Bienvenido de vuelta!"));
        WelvaTecCore.LOG.info("[Acceso] {} {}", c.nombre, nueva ? "se registró" : "entró");
    }

    /**
     * Commands stay blocked while a player is pending, so this runs only for players already in.
     * One async task verifies the old password and hashes the new one; a null result means the old
     * password was wrong. Wrong old passwords count toward neither INTENTOS nor the IP lock.
     */
    private static void cambiar(ServerPlayer p, String vieja, String nueva) {
        Cuenta c = cuentas().get(p.getUUID().toString());
        if (c == null) {
            p.sendSystemMessage(Msg.error("No tienes cuenta todavía."));
            return;
        }
        String err = validar(nueva, p.getGameProfile().getName());
        if (err != null) {
            p.sendSystemMessage(Msg.error(err));
            return;
        }
        net.minecraft.server.MinecraftServer server = p.server;
        String hash = c.hash;
        java.util.concurrent.CompletableFuture.supplyAsync(() ->
                        BCrypt.verifyer().verify(vieja.toCharArray(), hash).verified
                                ? BCrypt.withDefaults().hashToString(COSTO, nueva.toCharArray()) : null)
                .thenAccept(h -> server.execute(() -> {
                    if (h == null) {
                        p.sendSystemMessage(Msg.error("Tu clave actual no es correcta."));
                        return;
                    }
                    c.hash = h;
                    guardar();
                    p.sendSystemMessage(Msg.ok("Clave cambiada."));
                }));
    }

    // ---- bloqueo --------------------------------------------------------

    /** Cada tick: lo clava donde entró (si se movió vuelve); cada segundo le
     * renueva la ceguera y lo echa si se acabó el tiempo; cada 5 s vuelve a
     * dibujar la pantalla. */
    @SubscribeEvent
    public static void tick(PlayerTickEvent.Post e) {
        // Only pending server players are affected; everyone else returns right away.
        if (!(e.getEntity() instanceof ServerPlayer p) || !pendiente(p)) return;
        net.minecraft.world.phys.Vec3 pos = POSICION.get(p.getUUID());
        // 0.25 is the squared distance, so moving more than 0.5 blocks snaps the player back.
        if (pos != null && p.position().distanceToSqr(pos) > 0.25) {
            p.teleportTo(pos.x, pos.y, pos.z);
        }
        // Resetting the fall distance every tick keeps it from building up while the player is
        // held in place.
        p.fallDistance = 0;
        if (p.tickCount % 20 == 0) {
            // Renewed every 20 ticks for 60 ticks, so the effect never runs out; both flags false
            // hide the particles.
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false));
            Long desde = PENDIENTES.get(p.getUUID());
            // TIEMPO_LIMITE is 300000 ms, counted from the join time stored in PENDIENTES and
            // checked once a second.
            if (desde != null && System.currentTimeMillis() - desde > TIEMPO_LIMITE) {
                p.connection.disconnect(net.minecraft.network.chat.Component
                        .literal("Se acabó el tiempo para escribir tu clave."));
                return;
            }
        }
        // Every 100 ticks (5 s) the screen is sent again, in case the client closed it.
        if (p.tickCount % 100 == 0) mostrar(p, null);
    }

    // ---- todo cancelado hasta autenticarse ------------------------------

    private static void bloquear(net.minecraft.world.entity.player.Player p,
                                 net.neoforged.bus.api.ICancellableEvent e) {
        // Cancels only for pending players; the event goes on unchanged for everyone else.
        if (pendiente(p)) e.setCanceled(true);
    }

    /** Nadie le puede pegar ni él a nadie. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void danio(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
        // Cancels damage in both directions: damage received by a pending player, and damage dealt
        // by one.
        if (e.getEntity() instanceof net.minecraft.world.entity.player.Player p && pendiente(p)) {
            e.setCanceled(true);
        } else if (e.getSource().getEntity() instanceof net.minecraft.world.entity.player.Player atacante
                && pendiente(atacante)) {
            e.setCanceled(true);
        }
    }

    /**
     * These handlers run at HIGHEST priority so the cancellation is set before normal-priority
     * listeners act on the event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactuar(PlayerInteractEvent.RightClickBlock e) {
        bloquear(e.getEntity(), e);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void usar(PlayerInteractEvent.RightClickItem e) {
        bloquear(e.getEntity(), e);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void entidad(PlayerInteractEvent.EntityInteract e) {
        bloquear(e.getEntity(), e);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void golpearBloque(PlayerInteractEvent.LeftClickBlock e) {
        bloquear(e.getEntity(), e);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void atacar(net.neoforged.neoforge.event.entity.player.AttackEntityEvent e) {
        bloquear(e.getEntity(), e);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void romper(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent e) {
        bloquear(e.getPlayer(), e);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void poner(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent e) {
        if (e.getEntity() instanceof net.minecraft.world.entity.player.Player p) bloquear(p, e);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void recoger(net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre e) {
        // Pickup is denied through the tri-state result rather than by cancelling the event.
        if (pendiente(e.getPlayer())) e.setCanPickup(net.neoforged.neoforge.common.util.TriState.FALSE);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tirar(net.neoforged.neoforge.event.entity.item.ItemTossEvent e) {
        // Se cancela y el objeto vuelve a su inventario.
        if (pendiente(e.getPlayer())) {
            e.setCanceled(true);
            // The cancelled toss drops nothing, so the stack is given back to the inventory here.
            e.getPlayer().getInventory().add(e.getEntity().getItem());
        }
    }

    /** Cierra cualquier contenedor que abra antes de autenticarse. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void abrirCofre(net.neoforged.neoforge.event.entity.player.PlayerContainerEvent.Open e) {
        // The container opens first and is closed straight after.
        if (e.getEntity() instanceof ServerPlayer p && pendiente(p)) p.closeContainer();
    }

    /** Sin chat hasta autenticarse. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void chat(net.neoforged.neoforge.event.ServerChatEvent e) {
        if (pendiente(e.getPlayer())) {
            // The message is dropped and the screen is shown again with a prompt.
            e.setCanceled(true);
            mostrar(e.getPlayer(), "Primero escribe tu clave.");
        }
    }

    /**
     * Lowercase command roots a pending player may still run; they match the literals registered
     * below, and cambiarclave is not among them.
     */
    private static final Set<String> PERMITIDOS = Set.of("login", "l", "register", "reg", "registrar", "entrar");

    /** Solo pasan los comandos de clave. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void comando(net.neoforged.neoforge.event.CommandEvent e) {
        net.minecraft.commands.CommandSourceStack src = e.getParseResults().getContext().getSource();
        // Console and non-player sources, and players who are not pending, always pass.
        if (!(src.getEntity() instanceof ServerPlayer p) || !pendiente(p)) return;
        // Se quita la barra inicial si viene y se mira la primera palabra.
        String cmd = e.getParseResults().getReader().getString().trim();
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        // Example: "/Login abc" gives the root "login".
        String raiz = cmd.split(" ")[0].toLowerCase();
        if (!PERMITIDOS.contains(raiz)) {
            e.setCanceled(true);
            mostrar(p, "Primero escribe tu clave.");
        }
    }

    // ---- comandos --------------------------------------------------------

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // Brigadier's word() argument accepts only letters, digits and _ - . +, so passwords typed
        // as commands are limited to those characters. The login aliases pass a null confirmar.
        for (String n : new String[]{"login", "l", "entrar"}) {
            d.register(Commands.literal(n).then(Commands.argument("clave", StringArgumentType.word())
                    .executes(c -> {
                        intentar(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "clave"), null);
                        return 1;
                    })));
        }
        // The register aliases need the password twice; intentar compares the two.
        for (String n : new String[]{"register", "reg", "registrar"}) {
            d.register(Commands.literal(n).then(Commands.argument("clave", StringArgumentType.word())
                    .then(Commands.argument("repetir", StringArgumentType.word())
                            .executes(c -> {
                                intentar(c.getSource().getPlayerOrException(),
                                        StringArgumentType.getString(c, "clave"),
                                        StringArgumentType.getString(c, "repetir"));
                                return 1;
                            }))));
        }
        d.register(Commands.literal("cambiarclave")
                .then(Commands.argument("actual", StringArgumentType.word())
                        .then(Commands.argument("nueva", StringArgumentType.word())
                                .executes(c -> {
                                    cambiar(c.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(c, "actual"),
                                            StringArgumentType.getString(c, "nueva"));
                                    return 1;
                                }))));
        // Needs permission level 3. All accounts are scanned and the last name match wins. Removal
        // happens under the class monitor shared with cuentas() and guardar, and the player sees
        // the register screen on their next join.
        d.register(Commands.literal("borrarclave")
                .requires(s -> s.hasPermission(3))
                .then(Commands.argument("jugador", StringArgumentType.word())
                        .executes(c -> {
                            String nom = StringArgumentType.getString(c, "jugador");
                            String llave = null;
                            synchronized (Acceso.class) {
                                for (Map.Entry<String, Cuenta> en : cuentas().entrySet()) {
                                    if (nom.equalsIgnoreCase(en.getValue().nombre)) llave = en.getKey();
                                }
                                if (llave != null) cuentas().remove(llave);
                            }
                            if (llave == null) {
                                c.getSource().sendFailure(net.minecraft.network.chat.Component
                                        .literal("No hay cuenta con ese nombre."));
                                return 0;
                            }
                            guardar();
                            c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component
                                    .literal("Cuenta de " + nom + " borrada: creará una clave nueva al entrar."), true);
                            return 1;
                        })));
    }
}
