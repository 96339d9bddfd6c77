/*
 * Keeps a list of circular areas, some of them bounded in height, and a list of small hotspot
 * points. Both are loaded from zonas.json and saved back to it. A once-per-second tick finds each
 * overworld player's zone and compares it with the zone remembered from the previous second, so it
 * can show entry titles or exit notices. The same tick pays AFK time, applies radiation effects
 * and pushes an ambience packet to the client when that changes. Event handlers use the same
 * lookups to block damage, mob spawns, block edits and fire items inside spawn-type areas, and to
 * clear wild mobs there. Operator commands edit the shared lists and rewrite the file at once, and
 * draw particle rings for the editing player.
 */
package com.welvatec.core.zonas;

import com.welvatec.core.WelvaTecCore;
import com.welvatec.core.asistente.Asistentes;
import com.welvatec.core.comandos.Teleportes;
import com.welvatec.core.contenido.Archivo;
import com.welvatec.core.contenido.ArenaHordas;
import com.welvatec.core.contenido.LunaRoja;
import com.welvatec.core.datos.Ubicacion;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.red.Red;
import com.welvatec.core.secciones.Secciones;
import com.welvatec.core.util.Msg;
import com.welvatec.core.util.Suelo;
import com.welvatec.core.util.Titulos;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * Zonas del servidor: leyendas en pantalla, radiación, refugio protegido, jefe por zona
 * y el borde marcado con partículas para configurarlas por comandos.
 */
public final class Zonas {

    /**
     * Immutable. Every change builds a new instance through con, conNivel or the full constructor
     * and swaps it into the list at the same position. A y1/y2 pair equal to the sentinels means
     * no height limit. nivel is the danger level and rad is the mask level needed.
     */
    public record Zona(String id, String nombre, String tipo, double x, double z, double r,
                        String jefe, String frase, int y1, int y2, int nivel, int rad) {
        /**
         * Flat zone: passes the sentinels as its height range, so conAltura() is false and nivel
         * and rad come from the type defaults.
         */
        Zona(String id, String nombre, String tipo, double x, double z, double r,
             String jefe, String frase) {
            this(id, nombre, tipo, x, z, r, jefe, frase, SIN_Y1, SIN_Y2);
        }

        /** Salas elevadas: la altura define el cilindro (x,z es la huella). */
        Zona(String id, String nombre, String tipo, double x, double z, double r,
             String jefe, String frase, int y1, int y2) {
            // The type defaults fill the last two fields. For example, a "laboratorio" gets nivel
            // 3 and rad 2.
            this(id, nombre, tipo, x, z, r, jefe, frase, y1, y2, nivelBase(tipo), radBase(tipo));
        }

        /**
         * Compares squared distances, so no square root is taken, and a point exactly on the edge
         * counts as inside. Example: centre 0,0 and radius 10 with point 6,8 gives 36+64=100 <=
         * 100, so the point is inside.
         */
        boolean dentro(double px, double pz) {
            double dx = px - x, dz = pz - z;
            return dx * dx + dz * dz <= r * r;
        }

        /** Con altura: el cilindro acota la sala. */
        boolean dentro(double px, double py, double pz) {
            // The top bound is y2 + 1, so a player standing on the top block layer still counts.
            // Example: y1 64 and y2 69 accept Y from 64 to 70. For a flat zone the sentinels make
            // the height test pass at any world Y.
            return dentro(px, pz) && py >= y1 && py <= y2 + 1;
        }

        /**
         * True if either bound differs from its sentinel, so one custom bound is enough to treat
         * the zone as a raised room.
         */
        boolean conAltura() {
            return y1 != SIN_Y1 || y2 != SIN_Y2;
        }

        /**
         * Keeps id, type, height range, nivel and rad. Only centre, radius, name, boss and phrase
         * change.
         */
        Zona con(double nx, double nz, double nr, String nnombre, String njefe, String nfrase) {
            return new Zona(id, nnombre, tipo, nx, nz, nr, njefe, nfrase, y1, y2, nivel, rad);
        }

        /**
         * Changes only danger level and radiation. Callers pass the current value for the one they
         * keep.
         */
        Zona conNivel(int n, int ra) {
            return new Zona(id, nombre, tipo, x, z, r, jefe, frase, y1, y2, n, ra);
        }
    }

    /** Defaults por tipo; zonas.json los puede pisar. */
    static int nivelBase(String tipo) {
        // Unlisted types such as "spawn", "afk" or "comercio" get level 0.
        return switch (tipo) {
            case "ciudad" -> 1;
            case "peligro", "laboratorio" -> 3;
            default -> 0;
        };
    }

    static int radBase(String tipo) {
        // Only "laboratorio" is radioactive by default, at level 2, so nivelMascara must reach 2
        // to avoid the effects.
        return tipo.equals("laboratorio") ? 2 : 0;
    }

    /** Foco: punto caliente de zombis. */
    public record Foco(int x, int y, int z, int nivel) {}

    /**
     * Filled by recargar, cleared along with it, and appended to by agregarFoco. guardar writes it
     * back in full.
     */
    static final List<Foco> FOCOS = new ArrayList<>();

    /** Sentinelas: una zona sin altura vale a cualquier Y. */
    static final int SIN_Y1 = -10000, SIN_Y2 = 10000;
    /**
     * List order matters. deTipo returns the first match of a type, a tie in radius keeps the
     * earlier zone, and guardar writes zones in this order.
     */
    private static final List<Zona> ZONAS = new ArrayList<>();
    /**
     * Last zone id seen per player. An empty string means outside every zone, and a missing entry
     * means never seen, which suppresses the entry title on the first check.
     */
    private static final Map<UUID, String> ULTIMA = new HashMap<>();
    /** True while the last read of zonas.json failed; guardar then leaves the file alone. */
    private static boolean fallo;

    private Zonas() {}

    /**
     * Resolved on every call, so the path follows whatever Rangos.carpeta() returns at that
     * moment.
     */
    private static Path archivo() {
        return Rangos.carpeta().resolve("zonas.json");
    }

    /**
     * Returns null on success or the exception message on failure. Both lists are cleared before
     * parsing, so a failure partway leaves only the entries read before the bad one. Missing
     * optional keys fall back: jefe and frase to "", y1/y2 to the sentinels, and nivel and
     * radiacion to the type defaults.
     */
    public static String recargar() {
        try {
            // First run: writes the built-in single spawn zone, so the parse below always has a
            // file to read.
            if (!Files.exists(archivo())) {
                Files.writeString(archivo(), POR_DEFECTO, StandardCharsets.UTF_8);
            }
            ZONAS.clear();
            FOCOS.clear();
            // Each zone requires id, nombre, tipo, x, z and radio. If one is missing, get()
            // returns null, the call on it throws, and control lands in the catch.
            JsonObject raiz = JsonParser.parseString(Files.readString(archivo(), StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : raiz.getAsJsonArray("zonas")) {
                JsonObject o = e.getAsJsonObject();
                String tipo = o.get("tipo").getAsString();
                ZONAS.add(new Zona(o.get("id").getAsString(), o.get("nombre").getAsString(), tipo,
                        o.get("x").getAsDouble(), o.get("z").getAsDouble(), o.get("radio").getAsDouble(),
                        o.has("jefe") ? o.get("jefe").getAsString() : "", o.has("frase") ? o.get("frase").getAsString() : "",
                        o.has("y1") ? o.get("y1").getAsInt() : SIN_Y1,
                        o.has("y2") ? o.get("y2").getAsInt() : SIN_Y2,
                        o.has("nivel") ? o.get("nivel").getAsInt() : nivelBase(tipo),
                        o.has("radiacion") ? o.get("radiacion").getAsInt() : radBase(tipo)));
            }
            // "focos" is optional: without it the list stays empty. A focus without "nivel" gets
            // level 1.
            if (raiz.has("focos")) for (JsonElement e : raiz.getAsJsonArray("focos")) {
                JsonObject o = e.getAsJsonObject();
                FOCOS.add(new Foco(o.get("x").getAsInt(), o.get("y").getAsInt(), o.get("z").getAsInt(),
                        o.has("nivel") ? o.get("nivel").getAsInt() : 1));
            }
            fallo = false;
            return null;
        } catch (Exception ex) {
            fallo = true;
            WelvaTecCore.LOG.error("[Club Z Core] zonas.json", ex);
            return ex.getMessage();
        }
    }

    /**
     * Rebuilds the whole JSON from memory and overwrites the file. Write errors are only logged,
     * so the in-memory change stays in effect for the running server.
     */
    private static void guardar() {
        if (fallo) {
            WelvaTecCore.LOG.error("[Club Z Core] zonas.json no se pudo leer; no se guarda");
            return;
        }
        JsonArray arr = new JsonArray();
        for (Zona z : ZONAS) {
            JsonObject o = new JsonObject();
            o.addProperty("id", z.id());
            o.addProperty("nombre", z.nombre());
            o.addProperty("tipo", z.tipo());
            o.addProperty("x", z.x());
            o.addProperty("z", z.z());
            o.addProperty("radio", z.r());
            // Empty boss and phrase are left out, and on reload the has() checks turn them back
            // into "".
            if (!z.jefe().isEmpty()) o.addProperty("jefe", z.jefe());
            if (!z.frase().isEmpty()) o.addProperty("frase", z.frase());
            // Height is written only for raised rooms, so flat zones never put sentinel values in
            // the file.
            if (z.conAltura()) {
                o.addProperty("y1", z.y1());
                o.addProperty("y2", z.y2());
            }
            // nivel is always written, so an edited level survives a reload instead of reverting
            // to nivelBase.
            o.addProperty("nivel", z.nivel());
            o.addProperty("radiacion", z.rad());
            arr.add(o);
        }
        JsonObject raiz = new JsonObject();
        raiz.add("zonas", arr);
        JsonArray fa = new JsonArray();
        for (Foco f : FOCOS) {
            JsonObject fo = new JsonObject();
            fo.addProperty("x", f.x());
            fo.addProperty("y", f.y());
            fo.addProperty("z", f.z());
            fo.addProperty("nivel", f.nivel());
            fa.add(fo);
        }
        // The "focos" array is written even when empty.
        raiz.add("focos", fa);
        try {
            // Pretty printing keeps the file readable for hand edits before /zona recargar.
            Files.writeString(archivo(), new GsonBuilder().setPrettyPrinting().create().toJson(raiz), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            WelvaTecCore.LOG.error("[Club Z Core] guardar zonas", ex);
        }
    }

    /**
     * Lazy load: while the list is empty, every call rereads the file, so a file with no zones is
     * read on each lookup. Returns the live list, not a copy.
     */
    public static List<Zona> todas() {
        if (ZONAS.isEmpty()) recargar();
        return ZONAS;
    }

    /** Gana la zona sin altura más chica que contenga el punto en plano. Las salas elevadas
     *  se resuelven con {@link #en(double,double,double)}. */
    public static Zona en(double x, double z) {
        // Example: for a point inside both a radius 300 city and a radius 70 spawn, the spawn is
        // returned because 70 < 300.
        Zona mejor = null;
        for (Zona zn : todas()) {
            if (zn.conAltura()) continue;
            if (zn.dentro(x, z) && (mejor == null || zn.r() < mejor.r())) mejor = zn;
        }
        return mejor;
    }

    /** Resolución 3D: gana la más chica que contenga el punto completo, con altura incluida. */
    public static Zona en(double x, double y, double z) {
        // Flat zones compete too, because their sentinel range covers any Y. A raised room smaller
        // than the zone under it wins only while the player is within the room's height range.
        Zona mejor = null;
        for (Zona zn : todas()) {
            if (zn.dentro(x, y, z) && (mejor == null || zn.r() < mejor.r())) mejor = zn;
        }
        return mejor;
    }

    /** Primera zona de un tipo. */
    public static Zona deTipo(String t) {
        // irSala uses this to find the room of a type; only the first zone of that type in list
        // order is ever reached.
        for (Zona zn : todas()) {
            if (zn.tipo().equals(t)) return zn;
        }
        return null;
    }

    /**
     * Planar test only, so raised rooms of the type also match at any height.
     */
    private static boolean tipo(double x, double z, String t) {
        for (Zona zn : todas()) {
            if (zn.tipo().equals(t) && zn.dentro(x, z)) return true;
        }
        return false;
    }

    /** Zona roja o laboratorio. */
    public static boolean esPeligro(double x, double z) {
        // A point counts if it lies in a zone of either type, independent of radius order.
        return tipo(x, z, "peligro") || tipo(x, z, "laboratorio");
    }

    /** Refugio: zona de tipo spawn. */
    public static boolean esSpawn(double x, double z) {
        return tipo(x, z, "spawn");
    }

    /** Círculo de la arena de hordas activa: ahí sí se puede pelear. */
    public static boolean esArena(double x, double z) {
        // Returns true only while ArenaHordas reports an active arena and the stored "arena" data
        // has both x and z. Otherwise the spawn keeps full protection.
        if (!ArenaHordas.activa()) return false;
        JsonObject a = Archivo.leer("arena");
        if (!a.has("x") || !a.has("z")) return false;
        double dx = x - a.get("x").getAsDouble(), dz = z - a.get("z").getAsDouble();
        // Fixed radius of 30 with a strict comparison, so a point exactly 30 blocks from the arena
        // centre is outside.
        return dx * dx + dz * dz < 30.0 * 30.0;
    }

    /** Refugio protegido: zona spawn salvo el círculo de la arena. */
    public static boolean esRefugioProtegido(double x, double z) {
        // Used for damage, new enemies and natural spawns. Block breaking, placing, trampling and
        // explosions use esSpawn instead, so those stay blocked inside the arena circle.
        return esSpawn(x, z) && !esArena(x, z);
    }

    /** Zona de tipo laboratorio. */
    public static boolean esLaboratorio(double x, double z) {
        return tipo(x, z, "laboratorio");
    }

    /** Nivel de peligro de la zona; fuera de toda zona vale 3 más allá de los límites del
     *  mapa y 0 dentro de ellos. */
    public static int nivel(double x, double z) {
        // Uses the planar lookup, so raised rooms are skipped here.
        Zona zn = en(x, z);
        if (zn != null) return zn.nivel();
        // Example: with no zone covering the point, x = 100 is past 59 and returns 3, while x =
        // -600, z = 500 returns 0.
        if (x < -1539 || x > 59 || z < -256 || z > 1273) return 3;
        return 0;
    }

    public static List<Foco> focos() {
        // Checks ZONAS, not FOCOS, so focus points are loaded together with the zones on first
        // use.
        if (ZONAS.isEmpty()) recargar();
        return FOCOS;
    }

    /** Nivel de la máscara de gas en la cabeza: CM8M 3 · CM7M 2 · otra 1 · ninguna 0. */
    public static int nivelMascara(ServerPlayer p) {
        // Works on the registry id text of the head item. An empty head slot gives the air item's
        // id, which fails the prefix test and yields 0.
        String id = BuiltInRegistries.ITEM
                .getKey(p.getItemBySlot(EquipmentSlot.HEAD).getItem()).toString();
        if (id.startsWith("marbledsarsenal:") && id.contains("gas_mask")) {
            // cm8m is tested before cm7m, so an id containing both counts as level 3.
            if (id.contains("cm8m")) return 3;
            if (id.contains("cm7m")) return 2;
            return 1;
        }
        return 0;
    }

    /** Nombre legible de la protección que pide cada nivel de radiación (zonas.json). */
    public static String mascaraPara(int rad) {
        // Any value other than 1 or 2, including 3 and 0, falls through to the top mask text.
        // Callers pass at least 1.
        return switch (rad) {
            case 1 -> "cualquier máscara de gas";
            case 2 -> "una máscara CM7M o CM8M";
            default -> "la máscara CM8M";
        };
    }

    /** ¿Usas una máscara que de verdad filtra la radiación (CM7M o CM8M)? */
    public static boolean tieneMascaraRadiacion(ServerPlayer p) {
        // Level 1 masks don't count, so only ids containing cm7m or cm8m pass.
        return nivelMascara(p) >= 2;
    }

    /** ¿Llevas cualquier máscara de gas en la cabeza? */
    public static boolean tieneMascaraGas(ServerPlayer p) {
        String id = BuiltInRegistries.ITEM.getKey(
                p.getItemBySlot(EquipmentSlot.HEAD).getItem()).toString();
        // Same test as the outer check in nivelMascara, without telling models apart.
        return id.startsWith("marbledsarsenal:") && id.contains("gas_mask");
    }

    /** Leyenda: título + nombre de zona + su frase. */
    private static void titulo(ServerPlayer p, Zona z, String arriba, String abajo, int color) {
        // The zone's own phrase, when set, replaces the default bottom line. The zone name is
        // always the middle line.
        Titulos.enviar(p, "zona", arriba, z.nombre(), z.frase().isEmpty() ? abajo : z.frase(), color, 5200);
    }

    /** Vigilante (cada segundo): leyendas en pantalla y efecto de radiación. */
    @SubscribeEvent
    public static void alTick(ServerTickEvent.Post e) {
        // At 20 ticks per second, this runs on ticks 0, 20, 40 and so on. The radiation timers
        // below rely on t being a multiple of 20.
        if (e.getServer().getTickCount() % 20 != 0) return; // cada segundo
        for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
            // Zones hold overworld coordinates only. Players in other dimensions keep their ULTIMA
            // entry unchanged until they come back.
            if (!p.level().dimension().location().getPath().equals("overworld")) continue;
            Zona z = en(p.getX(), p.getY(), p.getZ()); // 3D: una sala elevada manda sobre su planta
            String id = z == null ? "" : z.id();
            // put() returns the previous id and stores the new one in one step, so the comparisons
            // below see last second's zone.
            String antes = ULTIMA.put(p.getUUID(), id);
            // Looked up by id in the current list, so a zone deleted in the meantime gives null
            // and the move is treated as an ordinary entry.
            Zona zAntes = (antes == null || antes.isEmpty()) ? null : buscar(antes);
            // Runs every second while the player is inside, not only on entry, which lets afk()
            // count seconds.
            if (z != null && z.tipo().equals("afk")) afk(p, z);
            // Salir de una sala elevada a la zona de su planta no es entrar a otra zona:
            // solo un aviso corto, sin título.
            boolean dejaSala = zAntes != null && zAntes.conAltura()
                    && z != null && z.dentro(zAntes.x(), zAntes.z());
            // Example: leaving a raised AFK room above a city whose circle covers the room's
            // centre shows "Saliste de ..." in the action bar instead of the city title.
            if (antes != null && !antes.equals(id) && z != null && dejaSala) {
                p.displayClientMessage(Component.literal("Saliste de " + zAntes.nombre())
                        .withStyle(s -> s.withColor(0x7F9A87)), true);
            } else if (antes != null && !antes.equals(id) && z != null) {
                // The type picks the title. Any type not listed, such as "ciudad", uses the
                // danger-level text and a colour graded by level.
                switch (z.tipo()) {
                    case "peligro" -> titulo(p, z, "⚠ Zona roja", "Aquí los zombis no descansan", 0xFF5B4A);
                    case "spawn" -> titulo(p, z, "Zona segura", "Aquí no explota nada", 0x7DFF9C);
                    // Math.max(1, ...) keeps the title readable for a laboratorio whose radiation
                    // was set to 0.
                    case "laboratorio" -> titulo(p, z, "☢ Radiación nivel " + Math.max(1, z.rad()),
                            "Solo " + mascaraPara(Math.max(1, z.rad())) + " te protege", 0xFF7A6B);
                    case "afk" -> titulo(p, z, "💤 Zona AFK", "Quédate aquí: $40 cada 10 min y 1 ficha por hora", 0x6ED2FF);
                    case "comercio" -> titulo(p, z, "🛒 Zona de comercio", "Habla con los comerciantes · /vendo para anunciar", 0xFFC267);
                    default -> titulo(p, z, "Entrando a", switch (z.nivel()) {
                        case 3 -> "☠ Peligro alto · botín raro";
                        case 2 -> "⚠ Peligro medio · mejor botín";
                        case 1 -> "Peligro bajo";
                        default -> "";
                    }, z.nivel() >= 3 ? 0xFF8A6B : z.nivel() == 2 ? 0xFFD27A : 0xE8F5D0);
                }
                // Only on entry. The heartbeat plays for everyone, while the assistant warning
                // goes only to players whose mask level is below the zone's.
                if (z.rad() > 0) { // señal de peligro real
                    p.playNotifySound(SoundEvents.WARDEN_HEARTBEAT, SoundSource.MASTER, 1f, 0.7f);
                    if (nivelMascara(p) < z.rad()) Asistentes.avisar(p,
                            "Radiación nivel " + z.rad() + ". Sin " + mascaraPara(z.rad()) + " te vas a freír. Hazme caso.", "radiacion");
                }
            } else if (antes != null && !antes.isEmpty() && z == null) {
                p.displayClientMessage(Component.literal("Saliste de la zona").withStyle(s -> s.withColor(0x7F9A87)), true);
            }
            // Called every second for each overworld player, even with no zone change; ambiente
            // itself drops unchanged states.
            ambiente(p, z); // narración de fondo
            // Radiación: efectos según la máscara que traes.
            int rad = z == null ? 0 : z.rad();
            // Creative and spectator players, and anyone whose mask level reaches rad, are spared.
            // Effects last 60 to 120 ticks and are renewed every 20, so they stay on without gaps
            // while the player is inside.
            if (rad > 0 && !p.isCreative() && !p.isSpectator() && nivelMascara(p) < rad) {
                int t = e.getServer().getTickCount();
                p.addEffect(new MobEffectInstance(MobEffects.POISON, 60, rad - 1, false, false, true));
                p.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0, false, false, true));
                // Wither comes every 60 ticks (3 s) with amplifier 1 at rad 3, and every 100 ticks
                // (5 s) with amplifier 0 at rad 2. Both periods are multiples of 20, so the tests
                // are hit exactly.
                if (rad >= 2 && t % (rad >= 3 ? 60 : 100) == 0)
                    p.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, rad - 2, false, false, true));
                if (rad >= 3) p.addEffect(new MobEffectInstance(MobEffects.HUNGER, 60, 1, false, false, true));
                // Fires every 200 ticks, giving one action-bar reminder each 10 seconds.
                if (t % 200 == 0) p.displayClientMessage(Component.literal(
                        "☢ RADIACIÓN NIVEL " + rad + " · necesitas " + mascaraPara(rad))
                        .withStyle(s -> s.withColor(0xFF7A6B)), true);
            }
        }
    }

    /** Último ambiente enviado a cada jugador: solo se reenvía si cambia. */
    private static final Map<UUID, String> AMBIENTE = new HashMap<>();

    /** Manda al cliente el ambiente que te rodea (radiación, peligro, aire tóxico, luna roja, ciudad). */
    private static void ambiente(ServerPlayer p, Zona z) {
        // Picks one state by priority: radiation, then danger zone, then toxic air outside spawn
        // zones, then red moon, then city. If none applies, tipo stays empty with n 0.
        String tipo = "";
        int n = 0;
        if (z != null && z.rad() > 0) { tipo = "rad"; n = z.rad(); }
        else if (z != null && z.tipo().equals("peligro")) { tipo = "peligro"; n = Math.max(1, z.nivel()); }
        else if (AireToxico.activo() && (z == null || !z.tipo().equals("spawn"))) { tipo = "toxico"; n = 2; }
        else if (LunaRoja.activa()) { tipo = "luna"; n = 2; }
        else if (z != null && z.tipo().equals("ciudad")) { tipo = "ciudad"; n = z.nivel(); }
        boolean mascara = tieneMascaraGas(p); // cambiar la máscara en la misma zona SÍ avisa
        // Example keys: "rad:2:false" for a level 2 laboratorio without a mask, and "::false"
        // outside every zone with nothing active.
        String clave = tipo + ":" + n + ":" + mascara;
        // put() stores the new key and returns the old one. Equal keys mean the client already has
        // this state, so nothing is sent.
        if (clave.equals(AMBIENTE.put(p.getUUID(), clave))) return;
        JsonObject o = new JsonObject();
        o.addProperty("parcial", "ambiente");
        o.addProperty("tipo", tipo);
        o.addProperty("n", n);
        o.addProperty("mascara", mascara);
        // The payload is JSON text tagged "parcial":"ambiente" carrying tipo, n and mascara.
        PacketDistributor.sendToPlayer(p, new Red.Terminal(o.toString()));
    }

    @SubscribeEvent
    public static void alSalirAmbiente(PlayerEvent.PlayerLoggedOutEvent e) {
        // Dropping the key makes the first check after the next login send the ambience again.
        AMBIENTE.remove(e.getEntity().getUUID());
    }

    /** Las explosiones no rompen bloques en el refugio. */
    @SubscribeEvent
    public static void alExplotar(ExplosionEvent.Detonate e) {
        // Tests each block by its centre (+0.5) against the spawn circles. Only the blocks removed
        // from the list are spared; the rest of the blast still applies.
        if (e.getLevel().dimension() == Level.OVERWORLD)
            e.getAffectedBlocks().removeIf(b -> esSpawn(b.getX() + 0.5, b.getZ() + 0.5));
    }

    /** Último anuncio de /vendo por jugador (ms). */
    private static final Map<UUID, Long> VENDO = new HashMap<>();

    /** Zona AFK: $40 al banco cada 10 min y 1 ficha por hora, con tope diario de 3 h. */
    static final int AFK_DINERO = 40;
    /**
     * Counted in minutes, while afk() compares against seconds: 180 * 60 = 10800.
     */
    static final int AFK_TOPE_MIN = 180;

    /**
     * Called once per second for each player inside an "afk" zone. The counter lives in the
     * player's persistent data and restarts when Economia.hoy() returns a new value.
     */
    private static void afk(ServerPlayer p, Zona z) {
        CompoundTag d = p.getPersistentData();
        long hoy = Economia.hoy();
        // A different day value resets the daily seconds to 0 before the cap check.
        if (d.getLong("welvatec_afk_dia") != hoy) { d.putLong("welvatec_afk_dia", hoy); d.putInt("welvatec_afk_seg", 0); }
        int seg = d.getInt("welvatec_afk_seg");
        // At the cap nothing more is counted or paid. The notice repeats every 200 ticks.
        if (seg >= AFK_TOPE_MIN * 60) {
            if (p.server.getTickCount() % 200 == 0)
                p.displayClientMessage(Component.literal("💤 Ya cumpliste las 3 h de AFK pagado de hoy")
                        .withStyle(s -> s.withColor(0x7F9A87)), true);
            return;
        }
        seg++;
        d.putInt("welvatec_afk_seg", seg);
        // Payouts follow the running total: seconds 600, 1200 and so on pay money, and 3600, 7200
        // and 10800 give a chip. Under the cap that is 18 payments and 3 chips per day.
        if (seg % 600 == 0) {
            Economia.get().sumar(p.getUUID(), AFK_DINERO);
            // Marks the economy data for saving after the balance change.
            Economia.get().setDirty();
            p.sendSystemMessage(Msg.ok("Zona AFK: +$" + AFK_DINERO + " al banco."));
        }
        if (seg % 3600 == 0) {
            Secciones.darFichas(p, 1);
            p.sendSystemMessage(Msg.ok("Zona AFK: +1 ficha por una hora aquí."));
        }
        if (seg % 5 == 0) { // HUD suave cada 5 s
            // Example: seg 125 gives falta 475, shown as "7:55" next to "hoy 2/180 min".
            int falta = 600 - seg % 600;
            p.displayClientMessage(Component.literal("💤 ZONA AFK · próximo pago en "
                    + (falta / 60) + ":" + String.format("%02d", falta % 60)
                    + " · hoy " + (seg / 60) + "/" + AFK_TOPE_MIN + " min")
                    .withStyle(s -> s.withColor(0x6ED2FF)), true);
        }
    }

    /** /zonaafk y /comercio: viaje a la sala de ese tipo, al pie de su altura. Sin sala
     *  con altura no hay viaje. */
    private static int irSala(CommandSourceStack src, String tipo, String nombre) throws CommandSyntaxException {
        // Only players can run it; a console source makes getPlayerOrException throw.
        ServerPlayer p = src.getPlayerOrException();
        Zona z = deTipo(tipo);
        // Rooms without height are refused as well, since the arrival Y comes from y1.
        if (z == null || !z.conAltura()) { src.sendFailure(Msg.error("Todavía no hay " + nombre + ".")); return 0; }
        // The destination is built by a supplier, so it is computed when Teleportes.viajar asks
        // for it. It keeps the player's yaw and sets the pitch to level.
        Teleportes.viajar(p,
                () -> new Ubicacion(Level.OVERWORLD,
                        z.x() + 0.5, z.y1(), z.z() + 0.5, p.getYRot(), 0f), nombre);
        return 1;
    }

    public static void registrarSalas(CommandDispatcher<CommandSourceStack> d) {
        // No permission requirement, so every player gets /zonaafk and /comercio.
        d.register(Commands.literal("zonaafk").executes(c -> irSala(c.getSource(), "afk", "la zona AFK")));
        d.register(Commands.literal("comercio").executes(c -> irSala(c.getSource(), "comercio", "la zona de comercio")));
        d.register(Commands.literal("vendo")
                .then(Commands.argument("texto", StringArgumentType.greedyString()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // Uses the 3D lookup so standing inside the raised trade room counts.
                    Zona z = en(p.getX(), p.getY(), p.getZ());
                    if (z == null || !z.tipo().equals("comercio")) {
                        c.getSource().sendFailure(Msg.error("Solo puedes anunciar dentro de la zona de comercio (/comercio)."));
                        return 0;
                    }
                    long ahora = System.currentTimeMillis();
                    long ult = VENDO.getOrDefault(p.getUUID(), 0L);
                    // Example: a last ad 30 s ago leaves 120 - 30 = 90 s. Integer division drops
                    // partial seconds.
                    if (ahora - ult < 120_000) {
                        c.getSource().sendFailure(Msg.error("Espera " + (120 - (ahora - ult) / 1000) + " s para anunciar otra vez."));
                        return 0;
                    }
                    // Stamped only after both checks pass, so refused attempts don't restart the
                    // wait.
                    VENDO.put(p.getUUID(), ahora);
                    String txt = StringArgumentType.getString(c, "texto");
                    // Longer ads are cut to their first 120 characters.
                    if (txt.length() > 120) txt = txt.substring(0, 120);
                    MutableComponent msg = Component.literal("🛒 ")
                            .withStyle(s -> s.withColor(0xFFC267))
                            .append(Component.literal(p.getGameProfile().getName()).withStyle(s -> s.withColor(0xFFFFFF).withBold(true)))
                            .append(Component.literal(" » " + txt).withStyle(s -> s.withColor(0xFFE070)))
                            .append(Component.literal("  [/comercio]").withStyle(s -> s.withColor(0x7F9A87)));
                    // Broadcast to every online player, the sender included.
                    p.server.getPlayerList().getPlayers().forEach(o -> o.sendSystemMessage(msg));
                    return 1;
                })));
    }

    /** Entidad en el refugio protegido del overworld. */
    static boolean enSpawn(Entity en) {
        // Requires the overworld, since zone circles use overworld coordinates.
        return en.level().dimension() == Level.OVERWORLD && esRefugioProtegido(en.getX(), en.getZ());
    }

    /** Staff: operador en creativo. */
    private static boolean esStaff(Player p) {
        // Both conditions are needed, so an operator in survival is treated as a normal player.
        return p.hasPermissions(2) && p.isCreative();
    }

    /** Refugio blindado: nada que no sea enemigo recibe daño ahí. */
    @SubscribeEvent
    public static void alDanar(LivingIncomingDamageEvent e) {
        // Enemies inside the refuge still take damage, so players can clear them out.
        if (e.getEntity() instanceof Enemy) return; // los enemigos sí se pueden matar
        // El daño que ignora la invulnerabilidad sigue pasando.
        if (e.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        // Cancels damage for every other living entity, players and animals alike, inside the
        // refuge but outside the arena circle.
        if (enSpawn(e.getEntity())) e.setCanceled(true);
    }

    /** Ningún enemigo nuevo entra al mundo dentro del refugio. */
    @SubscribeEvent
    public static void alAparecer(EntityJoinLevelEvent e) {
        // Comprobaciones baratas primero: este evento salta por cada entidad cargada.
        if (e.getLevel().isClientSide() || e.loadedFromDisk()) return;
        // Only freshly created entities are cancelled. Enemies loaded from disk inside the refuge
        // are left for alLimpiarSpawn.
        if (e.getEntity() instanceof Enemy && enSpawn(e.getEntity())) e.setCanceled(true);
    }

    /** Cada segundo quita los mobs salvajes dentro de las zonas spawn, salvo en la arena. */
    @SubscribeEvent
    public static void alLimpiarSpawn(ServerTickEvent.Post e) {
        // Remainder 5 puts this sweep on different ticks from alTick, which runs at remainder 0.
        if (e.getServer().getTickCount() % 20 != 5) return;
        ServerLevel ow = e.getServer().overworld();
        for (Zona z : todas()) {
            if (!z.tipo().equals("spawn")) continue;
            // The box is the square around the circle, from the bottom to the top of the world,
            // for a cheap entity query; the predicate then applies the real circle. Example:
            // centre -691,254 with radius 70 spans x -761 to -621.
            AABB caja = new AABB(
                    z.x() - z.r(), ow.getMinBuildHeight(), z.z() - z.r(),
                    z.x() + z.r(), ow.getMaxBuildHeight(), z.z() + z.r());
            for (Mob m : ow.getEntitiesOfClass(Mob.class, caja,
                    m -> salvaje(m) && z.dentro(m.getX(), m.getZ()) && !esArena(m.getX(), m.getZ()))) {
                // discard() removes the mob outright rather than killing it.
                m.discard();
            }
        }
    }

    /** ¿Mob salvaje? Enemigos siempre; nunca los del mod ni los que tienen dueño; el resto
     *  solo si está libre (sin nombre, sin persistencia, sin correa, sin jinete ni montura). */
    private static boolean salvaje(Mob m) {
        // Los mobs propios del mod nunca se limpian.
        if (BuiltInRegistries.ENTITY_TYPE.getKey(m.getType())
                .getNamespace().equals("clubzcore")) return false;
        // Enemies are wild even when named, leashed or riding, so they are always cleared.
        if (m instanceof Enemy) return true;
        // Animals with an owner are never cleared.
        if (m instanceof OwnableEntity o && o.getOwnerUUID() != null) return false;
        return !m.hasCustomName()
                && !m.isPersistenceRequired() && !m.isLeashed() && !m.isVehicle() && !m.isPassenger();
    }

    /** Cancela las apariciones en el refugio protegido salvo huevo, comando, cubeta y cría. */
    @SubscribeEvent
    public static void alNacer(FinalizeSpawnEvent e) {
        MobSpawnType t = e.getSpawnType();
        // Player-driven spawn types pass. Every other reason, such as natural or spawner spawns,
        // is cancelled in the protected refuge.
        if (t == MobSpawnType.SPAWN_EGG
                || t == MobSpawnType.COMMAND
                || t == MobSpawnType.BUCKET
                || t == MobSpawnType.BREEDING) return;
        if (e.getLevel().getLevel().dimension() == Level.OVERWORLD
                && esRefugioProtegido(e.getX(), e.getZ())) e.setSpawnCancelled(true);
    }

    /** Refugio: solo el staff rompe bloques. */
    @SubscribeEvent
    public static void alRomper(BlockEvent.BreakEvent e) {
        // The staff check comes first, so operators in creative can edit anywhere.
        if (esStaff(e.getPlayer()))
            return;
        // Uses esSpawn, so breaking is blocked inside the arena circle too.
        if (esSpawn(e.getPos().getX() + 0.5, e.getPos().getZ() + 0.5) && e.getPlayer().level().dimension() == Level.OVERWORLD) e.setCanceled(true);
    }

    /** Refugio: solo el staff pone bloques. */
    @SubscribeEvent
    public static void alPoner(BlockEvent.EntityPlaceEvent e) {
        // Only player placers are checked; other entities placing blocks pass.
        if (e.getEntity() instanceof Player p) {
            if (esStaff(p))
                return;
            if (p.level().dimension() == Level.OVERWORLD && esSpawn(e.getPos().getX() + 0.5, e.getPos().getZ() + 0.5)) e.setCanceled(true);
        }
    }

    /** En el refugio no se pisotean cultivos. */
    @SubscribeEvent
    public static void alPisotear(BlockEvent.FarmlandTrampleEvent e) {
        // No staff exception, so trampling is blocked for everyone.
        if (e.getEntity().level().dimension() == Level.OVERWORLD && esSpawn(e.getPos().getX() + 0.5, e.getPos().getZ() + 0.5)) e.setCanceled(true);
    }

    /** Refugio: sin cubetas, mecheros ni cargas de fuego, salvo el staff. */
    @SubscribeEvent
    public static void alUsarItem(PlayerInteractEvent.RightClickBlock e) {
        if (esStaff(e.getEntity()))
            return;
        // Outside the protected refuge, including inside the arena circle, these items stay
        // usable.
        if (!enSpawn(e.getEntity())) return;
        Item it = e.getItemStack().getItem();
        // Checked by item class, so any item extending these classes is blocked as well.
        if (it instanceof BucketItem || it instanceof FlintAndSteelItem
                || it instanceof FireChargeItem)
            e.setCanceled(true);
    }

    /**
     * The valid types for /zona crear and its suggestions.
     */
    private static final String[] TIPOS = {"ciudad", "spawn", "peligro", "laboratorio", "afk", "comercio"};

    /**
     * Linear search that returns the first id match. crear replaces an existing zone rather than
     * adding a second one with the same id.
     */
    public static Zona buscar(String id) {
        for (Zona z : todas()) {
            if (z.id().equals(id)) return z;
        }
        return null;
    }

    private static void reemplazar(Zona vieja, Zona nueva) {
        // indexOf uses record equality over all fields. Callers pass an instance taken from the
        // list, so it is found; if the list changed in between, the new zone is appended instead.
        int i = ZONAS.indexOf(vieja);
        if (i >= 0) ZONAS.set(i, nueva); else ZONAS.add(nueva);
        // Every edit is written to disk immediately.
        guardar();
    }

    private static String info(Zona z) {
        // Coordinates and radius are cast to int for display, which truncates toward zero, so
        // -691.9 shows as -691.
        return z.id() + " · " + z.tipo() + " · " + z.nombre()
                + " · centro " + (int) z.x() + " " + (int) z.z() + " · radio " + (int) z.r()
                + (z.conAltura() ? " · y " + z.y1() + ".." + z.y2() : "")
                + " · nivel " + z.nivel() + (z.rad() > 0 ? " · radiación " + z.rad() : "")
                + (z.jefe().isEmpty() ? "" : " · jefe " + z.jefe())
                + (z.frase().isEmpty() ? "" : " · \"" + z.frase() + "\"");
    }

    private static double dist(double x, double z, Zona zn) {
        // Planar distance only; height is ignored.
        return Math.sqrt((x - zn.x()) * (x - zn.x()) + (z - zn.z()) * (z - zn.z()));
    }

    /** Marcas de borde: {jugador, zona, ticks restantes}. Solo tú las ves. */
    private static final List<Object[]> MARCAS = new ArrayList<>();
    /**
     * Written only when the file is missing.
     */
    private static final String POR_DEFECTO = "{\n  \"zonas\": [\n    { \"id\": \"spawn\", \"nombre\": \"Refugio\", \"tipo\": \"spawn\", \"x\": -691, \"z\": 254, \"radio\": 70 }\n  ]\n}\n";

    /** Cada medio segundo dibuja el borde marcado con partículas, solo el tramo cercano. */
    @SubscribeEvent
    public static void alTickMarcas(ServerTickEvent.Post e) {
        // Runs every 10 ticks, and only when marks exist.
        int c = e.getServer().getTickCount();
        if (MARCAS.isEmpty() || c % 10 != 0) return;
        // Each entry is drawn and aged in one pass; returning true drops it.
        MARCAS.removeIf(m -> {
            ServerPlayer p = (ServerPlayer) m[0];
            Zona z = (Zona) m[1];
            // Starting from 600, a mark is drawn at 600, 590, ..., 20 and dropped when it would
            // reach 0, which is about 59 draws. A player who has left is dropped at once.
            if ((int) m[2] - 10 <= 0 || p.isRemoved()) return true;
            m[2] = (int) m[2] - 10;
            ServerLevel lvl = p.serverLevel();
            int color = switch (z.tipo()) {
                case "peligro" -> 0xFF4A2D;
                case "laboratorio" -> 0x7DFF5C;
                case "spawn" -> 0x5CC8FF;
                default -> 0xFFE070;
            };
            // Splits the RGB int into channels from 0 to 1. For 0xFF4A2D, red is 255/255 = 1.0,
            // green 74/255 ≈ 0.29 and blue 45/255 ≈ 0.18. 2.5f is the particle scale.
            DustParticleOptions polvo = new DustParticleOptions(
                    new Vector3f(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f), 2.5f);
            // Un punto cada ~3 bloques del anillo, solo a menos de 160 bloques del jugador.
            int pasos = (int) Math.min(720, Math.max(48, 2 * Math.PI * z.r() / 3));
            for (int i = 0; i < pasos; i++) {
                double ang = 2 * Math.PI * i / pasos;
                double x = z.x() + 0.5 + Math.cos(ang) * z.r(), zz = z.z() + 0.5 + Math.sin(ang) * z.r();
                // Uses a squared planar comparison to skip ring points more than 160 blocks from
                // the player.
                if ((x - p.getX()) * (x - p.getX()) + (zz - p.getZ()) * (zz - p.getZ()) > 160.0 * 160.0) continue;
                for (int dy = 0; dy < 3; dy++) {
                    // Draws at three heights relative to the player's own Y (0, 1.5 and 3 blocks),
                    // so the ring follows the viewer rather than the terrain. Passing the player
                    // sends the particles only to that player.
                    lvl.sendParticles(p, polvo, true, x, p.getY() + dy * 1.5, zz, 1, 0, 0, 0, 0);
                }
            }
            // Columna de partículas en el centro.
            lvl.sendParticles(p, polvo, true, z.x() + 0.5, p.getY() + 1, z.z() + 0.5, 20, 0.3, 2.0, 0.3, 0);
            return false;
        });
    }

    /**
     * Replaces any older mark for the same player and zone id, so an edited zone shows only its
     * new ring and the timer restarts.
     */
    private static int ver(CommandSourceStack src, Zona z) throws CommandSyntaxException {
        ServerPlayer p = src.getPlayerOrException();
        MARCAS.removeIf(m -> m[0] == p && ((Zona) m[1]).id().equals(z.id()));
        MARCAS.add(new Object[]{p, z, 600}); // 30 s
        src.sendSuccess(() -> Msg.ok("Borde de " + z.id() + " marcado 30 s (radio " + (int) z.r() + " desde " + (int) z.x() + " " + (int) z.z() + ")."), false);
        return 1;
    }

    /**
     * When the id is missing, the failure message is already sent and null is returned; callers
     * just return 0.
     */
    private static Zona exigir(CommandContext<CommandSourceStack> c) {
        Zona z = buscar(StringArgumentType.getString(c, "id"));
        if (z == null) c.getSource().sendFailure(Msg.error("No existe esa zona. Mira /zona lista."));
        return z;
    }

    public static void registrar(CommandDispatcher<CommandSourceStack> d) {
        // The id list is read when suggestions are requested, so new zones appear without
        // re-registering the command.
        SuggestionProvider<CommandSourceStack> ids = (c, b) -> SharedSuggestionProvider.suggest(todas().stream().map(Zona::id), b);
        SuggestionProvider<CommandSourceStack> tipos = (c, b) -> SharedSuggestionProvider.suggest(TIPOS, b);
        SuggestionProvider<CommandSourceStack> jefes = (c, b) -> SharedSuggestionProvider.suggest(
                Stream.concat(Stream.of("ninguno"), Jefes.DEFS.keySet().stream()), b);
        // The whole /zona tree needs permission level 2.
        d.register(Commands.literal("zona")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("lista").executes(c -> {
                    if (todas().isEmpty()) c.getSource().sendSuccess(() -> Msg.gris("No hay zonas. Crea una con /zona crear."), false);
                    for (Zona z : todas()) c.getSource().sendSuccess(() -> Msg.gris(info(z)), false);
                    return 1;
                }))
                .then(Commands.literal("aqui").executes(c -> {
                    Vec3 pos = c.getSource().getPosition();
                    // Uses the planar lookup, so only flat zones are reported here, never raised
                    // rooms.
                    Zona z = en(pos.x, pos.z);
                    c.getSource().sendSuccess(() -> z == null
                            ? Msg.gris("No estás en ninguna zona (" + (int) pos.x + " " + (int) pos.z + ").")
                            : Msg.ok("Estás en " + info(z) + " · a " + (int) dist(pos.x, pos.z, z) + " del centro"), false);
                    return 1;
                }))
                .then(Commands.literal("ver").executes(c -> {
                    Vec3 pos = c.getSource().getPosition();
                    int n = 0;
                    // Marks every zone whose centre lies within its radius plus 200 blocks of the
                    // caller.
                    for (Zona z : todas()) {
                        if (dist(pos.x, pos.z, z) < z.r() + 200) { ver(c.getSource(), z); n++; }
                    }
                    if (n == 0) c.getSource().sendSuccess(() -> Msg.gris("No hay zonas cerca."), false);
                    return 1;
                })
                        .then(Commands.argument("id", StringArgumentType.word()).suggests(ids).executes(c -> {
                            Zona z = exigir(c);
                            return z == null ? 0 : ver(c.getSource(), z);
                        })))
                .then(Commands.literal("tp").then(Commands.argument("id", StringArgumentType.word()).suggests(ids).executes(c -> {
                    Zona z = exigir(c);
                    if (z == null) return 0;
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    ServerLevel lvl = c.getSource().getServer().overworld();
                    // Arrives at the zone centre at the height Suelo.superficie returns for the
                    // integer coordinates, keeping the view angles.
                    int y = Suelo.superficie(lvl, (int) z.x(), (int) z.z());
                    p.teleportTo(lvl, z.x() + 0.5, y, z.z() + 0.5, p.getYRot(), p.getXRot());
                    return 1;
                })))
                .then(Commands.literal("borrar").then(Commands.argument("id", StringArgumentType.word()).suggests(ids).executes(c -> {
                    String id = StringArgumentType.getString(c, "id");
                    // Removes every zone with that id. The file is rewritten even when nothing
                    // matched.
                    boolean ok = ZONAS.removeIf(z -> z.id().equals(id));
                    guardar();
                    c.getSource().sendSuccess(() -> ok ? Msg.ok("Zona borrada.") : Msg.error("No existe esa zona."), true);
                    return 1;
                })))
                .then(Commands.literal("mover").then(Commands.argument("id", StringArgumentType.word()).suggests(ids).executes(c -> {
                    Zona z = exigir(c);
                    if (z == null) return 0;
                    Vec3 pos = c.getSource().getPosition();
                    // Floors the caller's position so the centre sits on a block corner; the ring
                    // and irSala add 0.5 to reach the block centre.
                    var n = z.con(Math.floor(pos.x), Math.floor(pos.z), z.r(), z.nombre(), z.jefe(), z.frase());
                    reemplazar(z, n);
                    c.getSource().sendSuccess(() -> Msg.ok("Centro de " + z.id() + " movido aquí."), true);
                    return ver(c.getSource(), n);
                })))
                .then(Commands.literal("radio").then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                        .then(Commands.argument("radio", IntegerArgumentType.integer(5, 2000)).executes(c -> {
                            Zona z = exigir(c);
                            if (z == null) return 0;
                            // The 5..2000 range is enforced by the argument type before this runs.
                            var n = z.con(z.x(), z.z(), IntegerArgumentType.getInteger(c, "radio"), z.nombre(), z.jefe(), z.frase());
                            reemplazar(z, n);
                            c.getSource().sendSuccess(() -> Msg.ok("Radio de " + z.id() + ": " + (int) n.r() + "."), true);
                            return ver(c.getSource(), n);
                        }))))
                .then(Commands.literal("nombre").then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                        .then(Commands.argument("nombre", StringArgumentType.greedyString()).executes(c -> {
                            Zona z = exigir(c);
                            if (z == null) return 0;
                            reemplazar(z, z.con(z.x(), z.z(), z.r(), StringArgumentType.getString(c, "nombre"), z.jefe(), z.frase()));
                            c.getSource().sendSuccess(() -> Msg.ok("Nombre cambiado."), true);
                            return 1;
                        }))))
                .then(Commands.literal("frase").then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                        .then(Commands.argument("texto", StringArgumentType.greedyString()).executes(c -> {
                            Zona z = exigir(c);
                            if (z == null) return 0;
                            String f = StringArgumentType.getString(c, "texto");
                            // "-" clears the phrase, so the title falls back to its default bottom
                            // line.
                            reemplazar(z, z.con(z.x(), z.z(), z.r(), z.nombre(), z.jefe(), f.equals("-") ? "" : f));
                            c.getSource().sendSuccess(() -> Msg.ok(f.equals("-") ? "Frase quitada." : "Frase puesta."), true);
                            return 1;
                        }))))
                // Salas elevadas: define el rango Y de su cilindro (x,z = huella).
                .then(Commands.literal("altura").then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                        .then(Commands.argument("ymin", IntegerArgumentType.integer(-64, 320))
                                .then(Commands.argument("ymax", IntegerArgumentType.integer(-64, 320)).executes(c -> {
                                    Zona z = exigir(c);
                                    if (z == null) return 0;
                                    int a = IntegerArgumentType.getInteger(c, "ymin");
                                    int b = IntegerArgumentType.getInteger(c, "ymax");
                                    // min/max order the bounds, so "/zona altura id 70 64" stores
                                    // 64..70.
                                    reemplazar(z, new Zona(z.id(), z.nombre(), z.tipo(), z.x(), z.z(), z.r(),
                                            z.jefe(), z.frase(), Math.min(a, b), Math.max(a, b), z.nivel(), z.rad()));
                                    c.getSource().sendSuccess(() -> Msg.ok("Altura de " + z.id() + ": y " + Math.min(a, b)
                                            + " a " + Math.max(a, b) + "."), true);
                                    return 1;
                                })))))
                // Nivel de peligro de la zona (0 a 3).
                .then(Commands.literal("nivel").then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                        .then(Commands.argument("nivel", IntegerArgumentType.integer(0, 3)).executes(c -> {
                            Zona z = exigir(c);
                            if (z == null) return 0;
                            int n = IntegerArgumentType.getInteger(c, "nivel");
                            // Keeps the radiation value; only the danger level changes.
                            reemplazar(z, z.conNivel(n, z.rad()));
                            c.getSource().sendSuccess(() -> Msg.ok("Nivel de peligro de " + z.id() + ": " + n + "."), true);
                            return 1;
                        }))))
                // Radiación: efectos si la máscara no alcanza el nivel.
                .then(Commands.literal("radiacion").then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                        .then(Commands.argument("nivel", IntegerArgumentType.integer(0, 3)).executes(c -> {
                            Zona z = exigir(c);
                            if (z == null) return 0;
                            int n = IntegerArgumentType.getInteger(c, "nivel");
                            // Keeps the danger level. A value of 0 turns radiation off.
                            reemplazar(z, z.conNivel(z.nivel(), n));
                            c.getSource().sendSuccess(() -> Msg.ok("Radiación de " + z.id() + ": " + n
                                    + (n > 0 ? " (" + mascaraPara(n) + ")" : " (sin radiación)") + "."), true);
                            return 1;
                        }))))
                .then(Commands.literal("recargar").executes(c -> {
                    // Replaces both lists with the file contents, picking up hand edits.
                    String err = recargar();
                    c.getSource().sendSuccess(() -> err == null
                            ? Msg.ok(ZONAS.size() + " zonas y " + FOCOS.size() + " focos cargados.") : Msg.error("zonas.json: " + err), true);
                    return 1;
                }))
                // Focos de zombis.
                .then(Commands.literal("foco")
                        .then(Commands.literal("agregar").executes(c -> agregarFoco(c.getSource(), 1))
                                .then(Commands.argument("nivel", IntegerArgumentType.integer(0, 3))
                                        .executes(c -> agregarFoco(c.getSource(), IntegerArgumentType.getInteger(c, "nivel")))))
                        .then(Commands.literal("quitar").executes(c -> {
                            Vec3 pos = c.getSource().getPosition();
                            Foco cerca = null;
                            // Finds the nearest focus in 3D within 15 blocks (squared distance
                            // 225), recomputing the distance for each candidate.
                            for (Foco f : focos()) if (pos.distanceToSqr(f.x(), f.y(), f.z()) < 15 * 15
                                    && (cerca == null || pos.distanceToSqr(f.x(), f.y(), f.z()) < pos.distanceToSqr(cerca.x(), cerca.y(), cerca.z()))) cerca = f;
                            if (cerca == null) { c.getSource().sendFailure(Msg.error("No hay ningún foco a menos de 15 bloques.")); return 0; }
                            // Removes that exact instance from the list before saving.
                            FOCOS.remove(cerca);
                            guardar();
                            // Copies the result into an effectively final variable, because the
                            // message lambda can't capture cerca, which is reassigned in the loop.
                            Foco f = cerca;
                            c.getSource().sendSuccess(() -> Msg.ok("Foco quitado (" + f.x() + " " + f.y() + " " + f.z() + ")."), true);
                            return 1;
                        }))
                        .then(Commands.literal("lista").executes(c -> {
                            Vec3 pos = c.getSource().getPosition();
                            if (focos().isEmpty()) c.getSource().sendSuccess(() -> Msg.gris("No hay focos. Párate en la vía y usa /zona foco agregar <nivel>."), false);
                            for (Foco f : focos()) c.getSource().sendSuccess(() -> Msg.gris("Foco " + f.x() + " " + f.y() + " " + f.z()
                                    + " · nivel " + f.nivel() + " · a " + (int) Math.sqrt(pos.distanceToSqr(f.x(), f.y(), f.z())) + " bloques"), false);
                            return 1;
                        })))
                // Jefe de la zona («ninguno» lo quita).
                .then(Commands.literal("jefe").then(Commands.argument("id", StringArgumentType.word()).suggests(ids)
                        .then(Commands.argument("jefe", StringArgumentType.word()).suggests(jefes).executes(c -> {
                            Zona z = exigir(c);
                            if (z == null) return 0;
                            String j = StringArgumentType.getString(c, "jefe");
                            // "ninguno" is stored as an empty string, so guardar omits the key.
                            reemplazar(z, z.con(z.x(), z.z(), z.r(), z.nombre(), j.equals("ninguno") ? "" : j, z.frase()));
                            c.getSource().sendSuccess(() -> Msg.ok("Jefe de " + z.id() + ": " + j + "."), true);
                            return 1;
                        }))))
                // Crear: centro donde estás parado y borde marcado 30 s.
                .then(Commands.literal("crear")
                        .then(Commands.argument("id", StringArgumentType.word())
                                .then(Commands.argument("tipo", StringArgumentType.word()).suggests(tipos)
                                        .then(Commands.argument("radio", IntegerArgumentType.integer(5, 2000))
                                                .then(Commands.argument("nombre", StringArgumentType.greedyString()).executes(c -> {
                                                    Vec3 pos = c.getSource().getPosition();
                                                    String id = StringArgumentType.getString(c, "id");
                                                    String tipo = StringArgumentType.getString(c, "tipo");
                                                    // Types outside TIPOS are refused, since the
                                                    // type-driven behaviour only knows these.
                                                    if (!Arrays.asList(TIPOS).contains(tipo)) {
                                                        c.getSource().sendFailure(Msg.error("Tipo inválido. Usa: ciudad, spawn, peligro, laboratorio, afk o comercio."));
                                                        return 0;
                                                    }
                                                    // Reusing an id replaces that zone in place and
                                                    // keeps its boss, phrase, level and radiation. Type,
                                                    // name, centre, radius and height come from this
                                                    // command.
                                                    Zona vieja = buscar(id);
                                                    // AFK and trade zones become raised rooms from the
                                                    // caller's floor Y to 5 blocks above it; every other
                                                    // type is flat.
                                                    boolean sala = tipo.equals("afk") || tipo.equals("comercio");
                                                    int piso = (int) Math.floor(pos.y);
                                                    var n = new Zona(id, StringArgumentType.getString(c, "nombre"), tipo,
                                                            Math.floor(pos.x), Math.floor(pos.z),
                                                            IntegerArgumentType.getInteger(c, "radio"),
                                                            vieja == null ? "" : vieja.jefe(), vieja == null ? "" : vieja.frase(),
                                                            sala ? piso : SIN_Y1, sala ? piso + 5 : SIN_Y2,
                                                            vieja == null ? nivelBase(tipo) : vieja.nivel(), vieja == null ? radBase(tipo) : vieja.rad());
                                                    // Both branches save to disk.
                                                    if (vieja != null) {
                                                        reemplazar(vieja, n);
                                                    } else {
                                                        ZONAS.add(n);
                                                        guardar();
                                                    }
                                                    c.getSource().sendSuccess(() -> Msg.ok("Zona " + id + " creada aquí. Te marqué el borde con partículas."), true);
                                                    return ver(c.getSource(), n);
                                                })))))));
    }

    /**
     * Floors the caller's position to block coordinates. The form without an argument passes level
     * 1.
     */
    private static int agregarFoco(CommandSourceStack src, int nivel) {
        Vec3 pos = src.getPosition();
        var f = new Foco((int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z), nivel);
        // focos() loads the file first if needed, so the new point isn't added to a list that a
        // later load would clear.
        focos().add(f);
        guardar();
        src.sendSuccess(() -> Msg.ok("Foco de zombis nivel " + nivel + " agregado en "
                + f.x() + " " + f.y() + " " + f.z() + " (" + FOCOS.size() + " en total)."), true);
        return 1;
    }
}
