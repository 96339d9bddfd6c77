/*
 * Plays server-driven camera shots for one player and restores them afterwards. A shot saves the
 * player's game mode, position, rotation and dimension into persistent data, spawns an
 * item_display camera, switches the player to spectator and registers a Toma in TOMAS. The server
 * tick handler moves every camera along an eased Catmull-Rom curve and aims it at a fixed point.
 * When the shot reaches its length, or the player leaves the camera, terminar restores the player,
 * grants 1500 ms of damage immunity and then runs the callback. The same tick handler also runs
 * delayed tasks queued with luego, and the login, logout and damage listeners cover players who
 * leave mid-shot.
 */
package com.welvatec.core.contenido;

import com.welvatec.core.red.Red;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Tomas de cámara para un jugador.
 *
 *  La cámara es un item_display que recorre una curva Catmull-Rom por los puntos dados, mirando
 *  siempre a un punto fijo. Al terminar devuelve al jugador a donde estaba —modo de juego, posición,
 *  dimensión— y lo deja unos instantes invulnerable. */
public final class Cine {
    /**
     * Used both as the persistent-data key for the saved return state and as the tag on the camera
     * entity.
     */
    static final String VUELTA = "welvatec_cine";

    private Cine() {}

    /** Una toma en curso: el jugador, la ruta, la cámara y los ticks que lleva reproduciéndose. */
    static final class Toma {
        /**
         * mirar is the look-at target for every tick, and puntos is a private copy of the caller's
         * list.
         */
        ServerPlayer p; java.util.List<Vec3> puntos; Vec3 mirar;
        /**
         * total is the shot length in ticks, and ticks counts up from zero, one per server tick.
         */
        int ticks; int total; Entity camara;
        Runnable alFinal;  // corre al terminar la toma
    }
    /**
     * Keyed by player UUID, so a player can have at most one shot at a time; ruta refuses to start
     * another.
     */
    private static final Map<UUID, Toma> TOMAS = new HashMap<>();

    /** Hasta cuándo (ms) cada jugador queda protegido del daño tras una toma. */
    private static final Map<UUID, Long> PROTEGIDOS = new HashMap<>();

    private record Tarea(long tick, Runnable r) {}
    /**
     * Each entry holds an absolute tick number, compared against tickActual, which only alTick
     * advances.
     */
    private static final java.util.List<Tarea> TAREAS = new java.util.ArrayList<>();
    private static long tickActual;

    static void enviar(ServerPlayer p, JsonObject o) {
        // Mutates the caller's object, tagging every payload sent through here as "cine".
        o.addProperty("parcial", "cine");
        PacketDistributor.sendToPlayer(p, new Red.Terminal(o.toString()));
    }

    public static boolean enToma(ServerPlayer p) { return TOMAS.containsKey(p.getUUID()); }

    /** La cámara por una lista de puntos. {@code mirarA} es a dónde apunta durante toda la toma. */
    public static void ruta(ServerPlayer p, java.util.List<Vec3> puntos, Vec3 mirarA, int ms,
                            String titulo, String sub, int color, boolean fundidoFinal) {
        ruta(p, puntos, mirarA, ms, titulo, sub, color, fundidoFinal, null);
    }

    /** La toma con un {@code alFinal} que corre al terminarla, o enseguida si no se puede empezar. */
    public static void ruta(ServerPlayer p, java.util.List<Vec3> puntos, Vec3 mirarA, int ms,
                            String titulo, String sub, int color, boolean fundidoFinal, Runnable alFinal) {
        // A Catmull-Rom route needs at least two points. When the shot is rejected the callback
        // still runs, so callers can chain on it either way.
        if (puntos.size() < 2 || enToma(p) || p.isDeadOrDying()) {
            if (alFinal != null) alFinal.run();
            return;
        }
        ServerLevel l = p.serverLevel();

        // dónde estaba, para volver EXACTO
        CompoundTag v = new CompoundTag();
        v.putInt("gm", p.gameMode.getGameModeForPlayer().getId());
        v.putDouble("x", p.getX()); v.putDouble("y", p.getY()); v.putDouble("z", p.getZ());
        v.putFloat("yaw", p.getYRot()); v.putFloat("pitch", p.getXRot());
        v.putString("dim", l.dimension().location().toString());
        // The return state is saved before the camera is created. If creation fails it is removed
        // again, so no half-started shot leaves it behind.
        p.getPersistentData().put(VUELTA, v);

        // La cámara es un Display: no tiene IA, no se mueve sola, y no parece un jugador.
        // teleport_duration de 3 ticks = la interpolación: el cliente DESLIZA de un punto al
        // siguiente en vez de saltar.
        CompoundTag t = new CompoundTag();
        t.putString("id", "minecraft:item_display");
        t.putInt("teleport_duration", 3);
        Vec3 inicio = puntos.get(0);
        float[] angulo = angulos(inicio, mirarA);
        Entity cam = EntityType.loadEntityRecursive(t, l,
                c -> { c.moveTo(inicio.x, inicio.y, inicio.z, angulo[0], angulo[1]); return c; });
        // A null entity means no shot was started, so the saved state is cleared and the callback
        // runs at once.
        if (cam == null) { p.getPersistentData().remove(VUELTA); if (alFinal != null) alFinal.run(); return; }
        cam.addTag(VUELTA);
        l.addFreshEntity(cam);

        p.setGameMode(GameType.SPECTATOR);     // ve a través de paredes y no se cae de nada
        Toma tm = new Toma();
        tm.p = p; tm.puntos = new java.util.ArrayList<>(puntos); tm.mirar = mirarA;
        // One tick is 50 ms with a floor of 20 ticks. For example, ms=3000 gives 60 ticks, while
        // ms=500 gives 10, which is raised to 20.
        tm.total = Math.max(20, ms / 50); tm.camara = cam; tm.alFinal = alFinal;
        TOMAS.put(p.getUUID(), tm);

        JsonObject o = new JsonObject();
        o.addProperty("modo", "f1");
        o.addProperty("ms", ms);
        o.addProperty("titulo", titulo);
        o.addProperty("sub", sub);
        o.addProperty("color", color);
        o.addProperty("fundido", fundidoFinal);
        // The client receives the original ms value, not the tick count, so its overlay timing can
        // differ from the server's shot when the 20-tick floor applies.
        enviar(p, o);
    }

    /** Toma en órbita alrededor de un centro: gira bajando y mira al centro. */
    public static void orbita(ServerPlayer p, Vec3 c, double radio, double alto, int ms,
                              String titulo, String sub, int color, boolean fundidoFinal) {
        orbita(p, c, radio, alto, ms, titulo, sub, color, fundidoFinal, null);
    }

    public static void orbita(ServerPlayer p, Vec3 c, double radio, double alto, int ms,
                              String titulo, String sub, int color, boolean fundidoFinal, Runnable alFinal) {
        java.util.List<Vec3> l = new java.util.ArrayList<>();
        // un arco de 234° (0.13π por paso), partiendo del lado hacia donde mira el jugador
        double a0 = Math.toRadians(p.getYRot() + 90);
        int pasos = 10;
        for (int i = 0; i <= pasos; i++) {
            double a = a0 + i * 0.4084070449666731;
            l.add(new Vec3(c.x + Math.cos(a) * radio,
                           c.y + alto - (i * alto * 0.05),   // empieza alto y baja
                           c.z + Math.sin(a) * radio));
        }
        // The camera looks one block above the centre rather than at it.
        ruta(p, l, c.add(0, 1, 0), ms, titulo, sub, color, fundidoFinal, alFinal);
    }

    /** Toma aérea: se acerca y baja en arco sobre el lugar, mirando al suelo. */
    public static void aerea(ServerPlayer p, Vec3 lugar, int ms, String titulo, String sub, int color) {
        aerea(p, lugar, ms, titulo, sub, color, null);
    }

    public static void aerea(ServerPlayer p, Vec3 lugar, int ms, String titulo, String sub, int color,
                             Runnable alFinal) {
        ServerLevel l = p.serverLevel();
        int x = net.minecraft.util.Mth.floor(lugar.x), z = net.minecraft.util.Mth.floor(lugar.z);
        // The chunk is requested first so the heightmap read that follows is for a loaded chunk.
        l.getChunk(x >> 4, z >> 4);
        double suelo = l.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        Vec3 c = new Vec3(lugar.x, suelo, lugar.z);
        java.util.List<Vec3> pts = new java.util.ArrayList<>();
        int pasos = 8;
        for (int i = 0; i <= pasos; i++) {
            double a = i * 0.3534291735288517;                     // 162° de vuelta en total
            double rr = 46 - i * 3.5;                              // se va ACERCANDO
            double h  = 55 - i * 4.2;                              // y bajando
            // The radius shrinks from 46 to 18 and the height from 55 to 21.4 blocks above the
            // ground sample over nine points.
            pts.add(new Vec3(c.x + Math.cos(a) * rr, c.y + h, c.z + Math.sin(a) * rr));
        }
        // The final fade is always off for aerial shots.
        ruta(p, pts, c.add(0, 2, 0), ms, titulo, sub, color, false, alFinal);
    }

    // --- matemática de cámara --------------------------------------------------------------

    static float[] angulos(Vec3 desde, Vec3 hacia) {
        net.minecraft.world.phys.Vec3 d = new net.minecraft.world.phys.Vec3(
                hacia.x - desde.x, hacia.y - desde.y, hacia.z - desde.z);
        // Minecraft yaw is 0 toward +z. A target straight along +x gives atan2(1,0)=90, so
        // yaw=-90.
        float yaw = (float) -Math.toDegrees(Math.atan2(d.x, d.z));
        // Pitch is negative when looking up. A target one block up and one block away horizontally
        // gives pitch -45.
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        return new float[]{yaw, pitch};
    }

    /** Catmull-Rom: la curva que pasa EXACTAMENTE por los puntos y se dobla suave entre ellos. */
    static Vec3 cr(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
        double t2 = t * t, t3 = t2 * t;
        // At t=0 this returns b and at t=1 it returns c, so the camera passes through every route
        // point. a and d only shape the tangents.
        double x = 0.5 * ((2 * b.x) + (-a.x + c.x) * t + (2 * a.x - 5 * b.x + 4 * c.x - d.x) * t2 + (-a.x + 3 * b.x - 3 * c.x + d.x) * t3);
        double y = 0.5 * ((2 * b.y) + (-a.y + c.y) * t + (2 * a.y - 5 * b.y + 4 * c.y - d.y) * t2 + (-a.y + 3 * b.y - 3 * c.y + d.y) * t3);
        double z = 0.5 * ((2 * b.z) + (-a.z + c.z) * t + (2 * a.z - 5 * b.z + 4 * c.z - d.z) * t2 + (-a.z + 3 * b.z - 3 * c.z + d.z) * t3);
        return new Vec3(x, y, z);
    }

    static Vec3 punto(java.util.List<Vec3> ps, float f) {
        // Smoothstep keeps 0 at 0, 0.5 at 0.5 and 1 at 1, but slows the start and end.
        f = f * f * (3 - 2 * f);                          // ease: arranca y frena suave
        int n = ps.size() - 1;
        double s = f * n;
        // Clamping to n-1 keeps i+1 in range at f=1. With 11 points, f=1 gives s=10, i=9 and t=1,
        // so the last point is returned exactly.
        int i = Math.min(n - 1, (int) s);
        double t = s - i;
        // At the ends the missing neighbour is replaced by the endpoint itself. For example, at
        // i=0 the first control point is ps[0].
        return cr(ps.get(Math.max(0, i - 1)), ps.get(i), ps.get(i + 1), ps.get(Math.min(n, i + 2)), t);
    }

    static void terminar(Toma tm) {
        // Removed first so enToma is false for everything that follows, including the callback.
        TOMAS.remove(tm.p.getUUID());
        ServerPlayer p = tm.p;
        try { p.setCamera(p); } catch (Throwable ignorada) {}
        if (tm.camara != null) tm.camara.discard();
        JsonObject o = new JsonObject(); o.addProperty("modo", "fin"); enviar(p, o);
        // Restores mode, position and dimension, and clears the saved state.
        volver(p, true);
        // un momento de invulnerabilidad tras volver
        PROTEGIDOS.put(p.getUUID(), System.currentTimeMillis() + 1500);
        // The callback runs last, after the player is fully restored. Its exceptions are logged
        // rather than thrown into the tick loop.
        if (tm.alFinal != null) {
            try { tm.alFinal.run(); } catch (Exception ex) { com.welvatec.core.WelvaTecCore.LOG.warn("[Cine] alFinal: {}", ex.toString()); }
        }
    }

    /** Devuelve al jugador a su modo de juego y, si se pide, a su posición y dimensión guardadas.
     *  Borra lo guardado para no volver dos veces. */
    static void volver(ServerPlayer p, boolean teleport) {
        CompoundTag v = p.getPersistentData().getCompound(VUELTA);
        // getCompound gives an empty tag when the key is absent, so a missing or already-used
        // state leaves the player untouched.
        if (v.isEmpty()) return;
        // Removed before applying, so a second call, for example on logout and then on login, does
        // nothing.
        p.getPersistentData().remove(VUELTA);
        p.setGameMode(GameType.byId(v.getInt("gm")));
        if (teleport) {
            ServerLevel l = p.server.getLevel(ResourceKey.create(
                    Registries.DIMENSION, ResourceLocation.parse(v.getString("dim"))));
            // If the saved dimension no longer resolves, the player is returned to the overworld
            // at the saved coordinates.
            if (l == null) l = p.server.overworld();
            p.teleportTo(l, v.getDouble("x"), v.getDouble("y"), v.getDouble("z"),
                    v.getFloat("yaw"), v.getFloat("pitch"));
        }
    }

    /** Pantalla completa sobre el juego, con temblor y contador si hace falta. */
    public static void pantalla(ServerPlayer p, String titulo, String sub, int color, int ms, float temblor, int cuenta) {
        // This skips silently while a shot is active rather than queuing.
        if (enToma(p)) return;   // no se superpone a una toma en curso
        JsonObject o = new JsonObject();
        o.addProperty("modo", "pantalla");
        o.addProperty("ms", ms);
        o.addProperty("titulo", titulo);
        o.addProperty("sub", sub);
        o.addProperty("color", color);
        o.addProperty("temblor", temblor);
        o.addProperty("cuenta", cuenta);
        enviar(p, o);
    }

    /** Un helicóptero a la vista de los jugadores del nivel. */
    public static void heli(ServerLevel l, String id, double x, double y, double z, String modo, int ms) {
        JsonObject o = new JsonObject();
        o.addProperty("parcial", "heli");
        o.addProperty("id", id); o.addProperty("x", x); o.addProperty("y", y); o.addProperty("z", z);
        o.addProperty("modo", modo); o.addProperty("ms", ms);
        String json = o.toString();
        // "quitar" llega a todos; lo demás solo a quienes están a menos de 300 bloques
        for (ServerPlayer p : l.players()) {
            // The comparison uses squared distance, 90000, to avoid a square root.
            if (!modo.equals("quitar") && !(p.distanceToSqr(x, y, z) < 300 * 300)) continue;
            PacketDistributor.sendToPlayer(p, new Red.Terminal(json));
        }
    }

    /** "Dentro de N ticks, corré esto". */
    public static void luego(int ticks, Runnable r) { TAREAS.add(new Tarea(tickActual + ticks, r)); }

    /** Corta la toma ya y corre su {@code alFinal}. */
    public static void fin(ServerPlayer p) {
        Toma tm = TOMAS.get(p.getUUID());
        // en los primeros ticks no se corta
        if (tm != null && tm.ticks > 10) terminar(tm);
    }

    // --- el reloj del motor ----------------------------------------------------------------

    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        tickActual++;
        // tareas encoladas
        if (!TAREAS.isEmpty()) {
            // Due tasks are collected first and run afterwards, so a task may call luego without
            // changing TAREAS during iteration.
            java.util.List<Tarea> listas = new java.util.ArrayList<>();
            for (java.util.Iterator<Tarea> it = TAREAS.iterator(); it.hasNext(); ) {
                Tarea t = it.next();
                if (t.tick() <= tickActual) { listas.add(t); it.remove(); }
            }
            for (Tarea t : listas) try { t.r().run(); } catch (Exception ex) { com.welvatec.core.WelvaTecCore.LOG.warn("[Cine] tarea: {}", ex.toString()); }
        }

        // A copy is iterated because terminar removes entries from TOMAS.
        for (Toma tm : new java.util.ArrayList<>(TOMAS.values())) {
            tm.ticks++;
            // A disconnected player's shot is dropped without restoring or running the callback.
            // alSalir handles the saved state.
            if (tm.p.hasDisconnected()) { TOMAS.remove(tm.p.getUUID()); if (tm.camara != null) tm.camara.discard(); continue; }
            // la posición sale de la curva; el ángulo apunta siempre al punto mirado
            float f = Math.min(1f, tm.ticks / (float) tm.total);
            Vec3 pos = punto(tm.puntos, f);
            float[] r = angulos(pos, tm.mirar);
            tm.camara.moveTo(pos.x, pos.y, pos.z, r[0], r[1]);
            // The view switches once, on the second tick, after the display has been added and
            // moved.
            if (tm.ticks == 2) tm.p.setCamera(tm.camara);

            // SALTO: si el jugador dejó la cámara (shift en espectador), la toma se corta.
            boolean salto = tm.ticks > 6 && tm.p.getCamera() == tm.p;
            if (tm.ticks >= tm.total || salto) terminar(tm);
        }
    }

    /** Un jugador se fue: se borra su cámara y se lo devuelve a donde estaba. */
    @SubscribeEvent
    public static void alSalir(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Toma tm = TOMAS.remove(p.getUUID());
        if (tm != null && tm.camara != null) tm.camara.discard();
        // Restoring on logout means the player data saved after logout no longer holds the
        // spectator state.
        if (p.getPersistentData().contains(VUELTA)) { try { p.setCamera(p); } catch (Throwable ignorada) {} volver(p, true); }
    }

    /** Un jugador que entra con una toma a medias vuelve a donde estaba antes de ella. */
    @SubscribeEvent
    public static void alEntrar(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        // Persistent data is saved with the player, so return state that survived until login,
        // with no logout pass, is applied here.
        if (e.getEntity() instanceof ServerPlayer p && p.getPersistentData().contains(VUELTA)) volver(p, true);
    }

    /**
     * Cancels all incoming damage until the stored deadline. The entry is only removed on the
     * first hit after it expires.
     */
    @SubscribeEvent
    public static void alDano(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        Long hasta = PROTEGIDOS.get(p.getUUID());
        if (hasta == null) return;
        if (System.currentTimeMillis() > hasta) { PROTEGIDOS.remove(p.getUUID()); return; }
        e.setCanceled(true);
    }
}
