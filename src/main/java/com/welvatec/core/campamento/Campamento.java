/*
 * Runs the hired-worker system: it registers the worker entity, its command-post block and block
 * entity, the order notebook and the equipment menu, and keeps every contract in a shared JSON
 * object under the key "c". Contracts are created by nuevo, updated by posicion and menu actions,
 * and removed by quitar or a real kill. Once a minute the server tick charges each owner's daily
 * wage from the bank and records debt or resignation. Event handlers apply loyalty rules between
 * owners and clan mates, turn deaths into a wounded state, and make zombies and bandits hunt
 * workers.
 */
package com.welvatec.core.campamento;

import com.welvatec.core.clanes.Clanes;
import com.welvatec.core.contenido.Archivo;
import com.welvatec.core.contenido.Avisos;
import com.welvatec.core.economia.Economia;
import com.welvatec.core.economia.Registro;
import com.welvatec.core.rangos.Rangos;
import com.welvatec.core.util.Msg;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * CAMPAMENTO — gente contratada: registro de la entidad, el puesto de mando, el cuaderno
 * y el menú de equipo; contratos guardados en {@code contratados}, cobro de sueldo diario
 * (la primera falta queda como deuda, a la segunda el contratado renuncia), lealtad entre
 * aliados y las acciones del menú del contratado.
 */
public final class Campamento {
    private Campamento() {}

    /**
     * Deferred registers do nothing until registrar attaches them to the mod event bus.
     */
    public static final DeferredRegister<EntityType<?>> ENTIDADES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "clubzcore");
    public static final DeferredRegister<BlockEntityType<?>> TIPOS =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "clubzcore");

    /** Tamaño de un hombre (hitbox humana). */
    public static final DeferredHolder<EntityType<?>, EntityType<Contratado>> CONTRATADO =
            ENTIDADES.register("contratado", () -> EntityType.Builder
                    .<Contratado>of(Contratado::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F).eyeHeight(1.62F)
                    .clientTrackingRange(10).build("contratado"));

    /** El puesto de mando. */
    public static final DeferredBlock<PuestoBloque> PUESTO = Registro.BLOQUES.register("puesto_mando",
            () -> new PuestoBloque(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.WOOD).strength(3f, 6f).sound(SoundType.WOOD).noOcclusion()));
    /**
     * The item form of the command post does not stack.
     */
    public static final DeferredItem<BlockItem> PUESTO_ITEM = Registro.ITEMS.register("puesto_mando",
            () -> new BlockItem(PUESTO.get(), new net.minecraft.world.item.Item.Properties().stacksTo(1)));
    /** El cuaderno con el que le das órdenes a tu gente. */
    public static final DeferredItem<Cuaderno> CUADERNO = Registro.ITEMS.register("cuaderno_ordenes",
            () -> new Cuaderno(new net.minecraft.world.item.Item.Properties().stacksTo(1)));

    /**
     * The supplier resolves PUESTO only when the block entity type is built, so the block must
     * already be registered by then; build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PuestoBE>> PUESTO_BE =
            TIPOS.register("puesto_mando",
                    () -> BlockEntityType.Builder.of(PuestoBE::new, PUESTO.get()).build(null));

    /** Cantidad de pieles disponibles para un contratado. */
    public static final int PIELES = 24;
    /** Lo que cuesta capacitar un soldado como armero — una sola vez. */
    public static final int PRECIO_ARMERO = 3000;
    /** Lo que un armero cobra al día. */
    public static final int SUELDO_ARMERO = 350;

    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "clubzcore");
    /** El menú de equipo de un contratado. */
    public static final DeferredHolder<MenuType<?>, MenuType<EquipoMenu>> EQUIPO =
            MENUS.register("equipo_contratado", () -> IMenuTypeExtension.create(EquipoMenu::new));

    /**
     * Must run during mod construction. It attaches the three local registers and supplies the
     * worker's attribute set; without that listener the entity type would have no attributes.
     */
    public static void registrar(IEventBus modBus) {
        ENTIDADES.register(modBus);
        TIPOS.register(modBus);
        MENUS.register(modBus);
        modBus.addListener((net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent e) ->
                e.put(CONTRATADO.get(), Contratado.atributos().build()));
    }

    // =============================================================== configuración
    /** Configuración {@code campamento}: precio y sueldo. */
    static JsonObject config() { return Archivo.leer("campamento"); }
    /**
     * Reads the file again on every call, so an edited price takes effect without a restart; 2500
     * is used when the key is missing or unreadable.
     */
    public static int precio() { return entero(config(), "precio", 2500); }
    public static int sueldo() { return entero(config(), "sueldo", 200); }
    /**
     * Returns the default both when the key is absent and when its value cannot be read as an int,
     * for example a string such as "abc".
     */
    private static int entero(JsonObject o, String k, int d) {
        try { return o.has(k) ? o.get(k).getAsInt() : d; } catch (Exception e) { return d; }
    }
    /** Cuántos contratados le cabe a un jugador (por rangos). */
    public static int cupo(ServerPlayer p) { return Math.max(0, Rangos.maximo(p, "contratados.max", 2)); }

    // =============================================================== contratos
    static JsonObject contratos() {
        // Creates the empty "c" object on first use, so callers never see null; the returned
        // object is mutated in place by nuevo, quitar, posicion and the tick.
        JsonObject o = Archivo.leer("contratados");
        if (!o.has("c")) o.add("c", new JsonObject());
        return o.getAsJsonObject("c");
    }
    static void guardar() { Archivo.guardar("contratados"); }

    /** Datos del contrato de un contratado (nombre, dueño, si está despedido...). */
    static JsonObject contrato(UUID id) {
        // Returns null when the UUID has no contract, for example after quitar; every caller
        // checks for that.
        JsonObject c = contratos();
        return c.has(id.toString()) ? c.getAsJsonObject(id.toString()) : null;
    }
    /** UUIDs de los contratados de un jugador. */
    static java.util.List<String> de(UUID dueno) {
        java.util.List<String> l = new java.util.ArrayList<>();
        String d = dueno.toString();
        for (java.util.Map.Entry<String, JsonElement> e : contratos().entrySet())
            if (d.equals(e.getValue().getAsJsonObject().get("dueno").getAsString())) l.add(e.getKey());
        return l;
    }
    /**
     * The contract is keyed by the entity's UUID, not the owner's, so one owner can hold many
     * entries. It starts as a soldier with zero debt and the spawn position, and it is saved at
     * once.
     */
    static void nuevo(Contratado c, ServerPlayer dueno) {
        JsonObject o = new JsonObject();
        o.addProperty("dueno", dueno.getUUID().toString());
        o.addProperty("nombre", c.nombre());
        o.addProperty("oficio", "soldado");
        // El primer sueldo se cobra 24 h después de contratarlo.
        o.addProperty("proximo", System.currentTimeMillis() + DIA_MS);
        o.addProperty("deuda", 0);
        o.addProperty("dim", c.level().dimension().location().toString());
        o.addProperty("x", c.getBlockX()); o.addProperty("y", c.getBlockY()); o.addProperty("z", c.getBlockZ());
        contratos().add(c.getUUID().toString(), o);
        guardar();
    }
    /**
     * Saves only when an entry was actually removed, so removing an unknown UUID costs no disk
     * write.
     */
    static void quitar(UUID id) { if (contratos().remove(id.toString()) != null) guardar(); }
    /** Anota en el contrato dónde está parado ahora y su nombre actual. */
    static void posicion(Contratado c) {
        JsonObject o = contrato(c.getUUID());
        if (o == null) return;
        o.addProperty("dim", c.level().dimension().location().toString());
        o.addProperty("x", c.getBlockX()); o.addProperty("y", c.getBlockY()); o.addProperty("z", c.getBlockZ());
        o.addProperty("nombre", c.nombre());   // por si lo renombraron
    }
    /** Busca al contratado en vivo por su UUID, en cualquier dimensión cargada. */
    static Contratado buscar(MinecraftServer s, UUID id) {
        for (net.minecraft.server.level.ServerLevel l : s.getAllLevels())
            if (l.getEntity(id) instanceof Contratado c) return c;
        return null;
    }

    /**
     * Wages run on wall-clock milliseconds, not game time, so they keep falling due while the
     * server is stopped.
     */
    static final long DIA_MS = 86_400_000L;

    /** Cada minuto de juego pasa por los contratos: gente que cobra o gente que se va. */
    @SubscribeEvent
    public static void alTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        if (s.getTickCount() % 1200 != 0) return;
        long ahora = System.currentTimeMillis();
        boolean cambio = false;
        for (java.util.Map.Entry<String, JsonElement> en : contratos().entrySet()) {
            JsonObject o = en.getValue().getAsJsonObject();
            if (o.has("despedido") || o.get("proximo").getAsLong() > ahora) continue;
            UUID dueno = UUID.fromString(o.get("dueno").getAsString());
            ServerPlayer p = s.getPlayerList().getPlayer(dueno);
            String nombre = o.get("nombre").getAsString();
            // Any contract reaching this point is changed, so one guardar at the end covers all of
            // them.
            cambio = true;
            // Paga del día: el sueldo propio del contrato o, si no tiene, el general.
            int paga = o.has("sueldo") ? o.get("sueldo").getAsInt() : sueldo();
            if (Economia.get().quitar(dueno, paga)) {
                // On payment the next due time advances from the old due time, not from now, so
                // the schedule keeps its hour. A contract several days overdue catches up one day
                // per minute.
                o.addProperty("proximo", o.get("proximo").getAsLong() + DIA_MS);
                o.addProperty("deuda", 0);
                if (p != null) p.sendSystemMessage(Msg.gris("⚑ Pagaste $" + paga + " de sueldo a " + nombre + "."));
                continue;
            }
            // Sin plata: la primera falta queda como deuda, a la segunda renuncia.
            int deuda = o.get("deuda").getAsInt() + 1;
            o.addProperty("deuda", deuda);
            o.addProperty("proximo", ahora + DIA_MS);
            if (deuda >= 2) {
                o.addProperty("despedido", true);
                if (p != null) p.sendSystemMessage(Msg.error(
                        "⚑ " + nombre + " renunció: no le pagaste el sueldo. Dejó sus cosas donde estaba."));
            } else if (p != null) p.sendSystemMessage(Msg.error(
                    "⚑ No tienes $" + paga + " en el banco para pagarle a " + nombre
                            + ". Si mañana tampoco le pagas, renuncia."));
        }
        // A minute in which nothing was due writes nothing.
        if (cambio) guardar();
    }

    // =============================================================== lealtad
    /** Bando = dueño; los del mismo clan también son aliados. */
    static boolean aliados(UUID a, UUID b) {
        if (a == null || b == null) return false;
        return a.equals(b) || Clanes.mismoClan(a, b);
    }
    /**
     * Players stand for themselves and workers for their owner; every other entity gets null and
     * so has no side.
     */
    static UUID bando(net.minecraft.world.entity.Entity e) {
        if (e instanceof net.minecraft.world.entity.player.Player p) return p.getUUID();
        if (e instanceof Contratado c) return c.dueno;
        return null;
    }

    /**
     * Entre aliados no hay daño cuando hay un contratado de por medio. Un contratado
     * le hace el 60% a un jugador, y entre contratados rivales el golpe queda en el 70%.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void alDano(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
        // Only damage with an attacking entity counts; environmental damage and self-damage pass
        // unchanged.
        LivingEntity v = e.getEntity();
        net.minecraft.world.entity.Entity src = e.getSource().getEntity();
        if (src == null || src == v) return;
        boolean entra = v instanceof Contratado, sale = src instanceof Contratado;
        if (!entra && !sale) return;
        // Allies never hurt each other here, but only when a worker is attacker or victim;
        // player-versus-player damage is left alone.
        if (aliados(bando(src), bando(v))) { e.setCanceled(true); return; }
        // Example: a rival worker hitting a player for 10 lands 6; worker against rival worker
        // lands 7. A player hitting a worker keeps the full amount.
        if (sale && v instanceof Player) e.setAmount(e.getAmount() * 0.6f);
        if (entra && sale) e.setAmount(e.getAmount() * 0.7f);
    }

    /**
     * Un contratado no muere: cae herido. Solo un {@code GENERIC_KILL} lo borra de verdad,
     * soltando lo que llevaba y quitando el contrato. Si un contratado mata a otro, se anota la baja.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void alMorir(net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) {
        // Runs at high priority, so the death is cancelled before normal-priority listeners see
        // it.
        LivingEntity v = e.getEntity();
        if (v.level().isClientSide) return;
        if (v instanceof Contratado c) {
            // Only generic-kill damage ends a worker: it drops everything at its block and deletes
            // the contract.
            if (e.getSource().is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL)) {
                // /kill o quitado: despedida real.
                c.soltarTodo(c.blockPosition());
                quitar(c.getUUID());
                return;
            }
            // Any other lethal hit cancels the death and leaves the worker fallen; the flag tells
            // caer whether the source bypasses invulnerability.
            e.setCanceled(true);
            c.caer(e.getSource().is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY));
            return;
        }
        // A worker victim has already returned above, so a kill is recorded only when the victim
        // is not a worker.
        if (e.getSource().getEntity() instanceof Contratado c) c.baja(v);
    }

    /**
     * A un contratado lo atacan: los combatientes aliados cercanos (48 bloques) que no
     * estén heridos van a defenderlo. Si el atacado no es combatiente, se avisa al dueño.
     */
    static void pedirAyuda(Contratado c, LivingEntity atacante) {
        long t = c.level().getGameTime();
        // Throttles calls to one per 40 ticks: a call at tick 1000 blocks any repeat until tick
        // 1040.
        if (t < c.ayudaLibre) return;                // un toque = un llamado
        c.ayudaLibre = t + 40;
        for (Contratado o : c.level().getEntitiesOfClass(Contratado.class,
                c.getBoundingBox().inflate(48), x -> x != c && x.combatiente() && !x.herido()
                        && aliados(x.dueno, c.dueno))) {
            // A helper switches when it has no live target, or when its target's squared distance
            // exceeds the attacker's by more than 64. Example: attacker 4 blocks away (16) and
            // target 9 blocks away (81): 81 > 80, so it switches.
            LivingEntity actual = o.getTarget();
            // Quien ya pelea cerca sigue con lo suyo; si su blanco está bastante más lejos
            // que el atacante, viene a socorrer.
            if (actual == null || !actual.isAlive()
                    || actual.distanceToSqr(o) > atacante.distanceToSqr(o) + 64) {
                // 400 ticks is about 20 s at 20 ticks per second.
                o.defenderHasta = t + 400;   // ~20 s defendiendo
                o.setTarget(atacante);
            }
        }
        // Only non-combat workers warn their owner, only while the owner is online, and at most
        // once per 600 ticks.
        if (!c.combatiente() && t > c.avisoAtaque && c.duenoOnline() instanceof ServerPlayer d) {
            c.avisoAtaque = t + 600;     // un aviso cada ~30 s como máximo
            Avisos.enviar(d, Avisos.aviso("minecraft:bell", "⚠ ATACAN A TU GENTE",
                    c.nombre() + " está bajo ataque en " + c.getBlockX() + " " + c.getBlockY() + " "
                            + c.getBlockZ() + ". Tus soldados cercanos van en camino.", 0xFF5A5A, null, null, 8));
        }
    }

    /** Un contratado herido no puede ser tomado como objetivo. */
    @SubscribeEvent
    public static void alApuntar(net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent e) {
        // Cancelling here stops any mob, not only hostile ones, from picking a wounded worker as
        // its new target.
        if (e.getNewAboutToBeSetTarget() instanceof Contratado c && c.herido())
            e.setCanceled(true);
    }

    /** Que los zombis del mundo persigan a tus contratados igual que persiguen jugadores. */
    @SubscribeEvent
    public static void alAparecer(net.neoforged.neoforge.event.entity.EntityJoinLevelEvent e) {
        // Goals are added on the server side only, where mob AI runs.
        if (e.getLevel().isClientSide) return;
        // Priority 3 with a line-of-sight requirement, so zombies chase workers they can see.
        if (e.getEntity() instanceof net.minecraft.world.entity.monster.Zombie z)
            z.targetSelector.addGoal(3, new net.minecraft.world.entity.ai.goal.target
                    .NearestAttackableTargetGoal<>(z, Contratado.class, true));
        // …y los bandidos también, pero no dentro de los refugios protegidos.
        else if (e.getEntity() instanceof com.welvatec.core.bandidos.Bandido b)
            b.targetSelector.addGoal(3, new net.minecraft.world.entity.ai.goal.target
                    .NearestAttackableTargetGoal<>(b, Contratado.class, 10, true, false,
                    c -> !com.welvatec.core.zonas.Zonas.esRefugioProtegido(c.getX(), c.getZ())));
    }

    // =============================================================== menú e interacciones
    /**
     * Una acción pedida desde el menú del contratado, con la forma {@code x:id:accion[:valor]}.
     * Solo el dueño y a 16 bloques como máximo.
     */
    public static void accionNpc(ServerPlayer p, String a) {
        // The limit of 4 keeps any colons inside the value in the last field.
        String[] x = a.split(":", 4);
        if (x.length < 3) return;
        int id; try { id = Integer.parseInt(x[1]); } catch (Exception e) { return; }
        if (!(p.serverLevel().getEntity(id) instanceof Contratado c)
                || !p.getUUID().equals(c.dueno) || c.distanceToSqr(p) > 256D) return;
        String v = x.length > 3 ? x[3] : "";
        switch (x[2]) {
            // "-" steps the skin back one; any other value steps forward.
            case "piel" -> c.cambiarPiel(v.equals("-") ? -1 : 1);
            case "pieljugador" -> {
                // Keeps only letters, digits and underscore; the result must be 3 to 16 characters
                // or the request is ignored.
                String n = v.replaceAll("[^A-Za-z0-9_]", "");
                if (n.length() >= 3 && n.length() <= 16) c.pielDeJugador(n);
            }
            case "nombre" -> c.renombrar(limpiarNombre(v));
            case "oficio" -> {
                try {
                    int o = Integer.parseInt(v);
                    // Armero (7): se paga una vez la capacitación y después cobra su propio sueldo.
                    if (o == 7 && !c.armeroPagado) {
                        if (!Economia.get().quitar(p.getUUID(), (long) PRECIO_ARMERO)) {
                            p.displayClientMessage(Msg.error("⚒ Capacitar a un armero cuesta $"
                                    + PRECIO_ARMERO + " (una vez) y cobra $" + SUELDO_ARMERO + " al día. No te alcanza el banco."), false);
                            return;
                        }
                        c.armeroPagado = true;
                        p.displayClientMessage(Msg.ok("⚒ Pagaste $" + PRECIO_ARMERO + " por la capacitación de "
                                + c.apellido() + ". Desde ahora cobra $" + SUELDO_ARMERO + " al día."), false);
                    }
                    c.ponerOficio(o);
                    // El sueldo del contrato sigue al oficio: el armero cobra más.
                    JsonObject k = contrato(c.getUUID());
                    if (k != null) {
                        if (o == 7) k.addProperty("sueldo", SUELDO_ARMERO);
                        else k.remove("sueldo");
                        guardar();
                    }
                    if (o == 6) {
                        // Minero (6): cava hacia donde mira el dueño.
                        c.mina.reiniciar(p.getDirection().get2DDataValue());
                        p.displayClientMessage(Msg.ok("⛏ " + c.nombre() + " va a cavar hacia donde miras ("
                                + p.getDirection().getName() + "). Dale un pico y antorchas, y deja un cofre cerca."), false);
                    }
                } catch (Exception ignored) { }
            }
            case "orden" -> {
                // Only "guardia" sets guard mode and pins the guard post to the current block; any
                // other value returns to mode 0. Both clear the current target.
                c.orden = v.equals("guardia") ? 1 : 0;
                if (c.orden == 1) c.guardia = c.blockPosition();
                c.setTarget(null);
            }
            default -> { }
        }
    }

    /** Deja letras, dígitos, espacio, punto, guion y guion bajo; como máximo 16 caracteres. */
    static String limpiarNombre(String s) {
        // Example: "  Juan!! Pérez " becomes "Juan Pérez". An input left empty after cleaning
        // becomes "Sin nombre", and longer names are cut to 16 characters.
        s = s.replaceAll("[^\\p{L}0-9 ._-]", "").trim();
        return s.isEmpty() ? "Sin nombre" : (s.length() > 16 ? s.substring(0, 16) : s);
    }

    /** {@code /campamento lista}: quiénes están contratados, de quién y dónde. */
    public static void registrarComandos(
            com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> d) {
        // Requires permission level 2. Fired contracts are still listed, with a marker, and the
        // entry count is returned as the command result.
        d.register(Commands.literal("campamento").requires(s -> s.hasPermission(2))
                .then(Commands.literal("lista").executes(c -> {
                    JsonObject cs = contratos();
                    c.getSource().sendSuccess(() -> Component.literal(
                            "Contratados: " + cs.size()), false);
                    for (java.util.Map.Entry<String, JsonElement> en : cs.entrySet()) {
                        JsonObject o = en.getValue().getAsJsonObject();
                        c.getSource().sendSuccess(() -> Msg.gris(o.get("nombre").getAsString() + " · "
                                + o.get("oficio").getAsString() + " · dueño "
                                + nick(c.getSource().getServer(), o.get("dueno").getAsString())
                                + " · " + o.get("x").getAsInt() + " " + o.get("y").getAsInt()
                                + " " + o.get("z").getAsInt()
                                + (o.has("despedido") ? " · DESPEDIDO" : "")), false);
                    }
                    return cs.size();
                })));
    }

    /**
     * Looks the owner up in the server's profile cache; an unknown profile or a bad UUID falls
     * back to the first 8 characters of the stored string.
     */
    static String nick(MinecraftServer s, String uuid) {
        try { return s.getProfileCache().get(UUID.fromString(uuid))
                .map(com.mojang.authlib.GameProfile::getName).orElse(uuid.substring(0, 8)); }
        catch (Exception e) { return uuid.substring(0, 8); }
    }
}
