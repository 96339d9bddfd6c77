package com.welvatec.core.chris;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * CHRIS IA: registro de la entidad, sus voces y el comando /cerebro.
 */
public final class ChrisIAs {

    public static final float ESCALA = 1.15f;

    public static final DeferredRegister<EntityType<?>> ENTIDADES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "clubzcore");
    public static final DeferredRegister<SoundEvent> SONIDOS =
            DeferredRegister.create(Registries.SOUND_EVENT, "clubzcore");

    /**
     * The entity box is 3.2 wide by 5.0 tall, with a client tracking range of 10, position updates
     * every 3 ticks, and immunity to fire. The id passed to build must match the registry name
     * "chris_ia".
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ChrisIA>> TIPO =
            ENTIDADES.register("chris_ia", () -> EntityType.Builder
                    .of(ChrisIA::new, MobCategory.MISC)
                    .sized(3.2f, 5.0f).clientTrackingRange(10).updateInterval(3)
                    .fireImmune().build("chris_ia"));

    // Textos de las voces; cada clave tiene su sonido "chris_ia.<clave>".
    public static final Map<String, String> TEXTOS = new LinkedHashMap<>();
    /**
     * TEXTOS and VOCES are both linked maps filled in the same loop, so iterating either one
     * yields the same key order.
     */
    public static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> VOCES = new LinkedHashMap<>();

    /** Claves de las voces de ambiente. */
    public static final String[] AMBIENTE = {
            "cuerpo", "simulacion", "muralla", "desconectaron", "calculado",
            "observo", "risa" };

    static {
        TEXTOS.put("saludo", "Bienvenido de vuelta... sujeto.");
        TEXTOS.put("desperto", "Despertaste. Interesante. No todos lo hicieron.");
        TEXTOS.put("cuerpo", "Tu cuerpo es frágil. El mío... ya no existe.");
        TEXTOS.put("simulacion", "La simulación terminó. El experimento, no.");
        TEXTOS.put("desafio", "¿Quieres un desafío? Acércate. Te estaba esperando.");
        TEXTOS.put("supero", "Superaste la prueba. Recalculando.");
        TEXTOS.put("fallo", "Fallaste. Uno menos.");
        TEXTOS.put("muralla", "Nadie cruza la muralla sin mi permiso.");
        TEXTOS.put("desconectaron", "Yo los cuidaba. Y ustedes... me desconectaron.");
        TEXTOS.put("calculado", "Cada paso que das, ya lo calculé.");
        TEXTOS.put("observo", "Te estoy observando.");
        TEXTOS.put("risa", "Ja. Ja. Ja. Humanos.");
        TEXTOS.put("votardia", "¿Creyeron que saltando la noche los dejaría en paz? Mis zombis no duermen.");
        // Each key k becomes the sound id clubzcore:chris_ia.k; for example "risa" registers
        // clubzcore:chris_ia.risa. The loop variable is captured fresh on every pass, so each
        // supplier builds its own location. Keys added to TEXTOS after this block get no sound.
        for (String k : TEXTOS.keySet()) {
            VOCES.put(k, SONIDOS.register("chris_ia." + k,
                    () -> SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("clubzcore", "chris_ia." + k))));
        }
    }

    /** Susurros; %s = nombre del player. */
    public static final List<String> SUSURROS = new ArrayList<>(List.of(
            "Te estoy observando, %s.",
            "%s... ¿todavía sientes la camilla en la espalda?",
            "En la simulación eras más fuerte, %s.",
            "Doscientos bloques de muralla. Los levanté por ustedes, %s.",
            "El antiguo dueño también confiaba en mí, %s.",
            "Cada paso que das, %s, ya lo calculé.",
            "Los zombis no son el error, %s. Son el resultado.",
            "¿Sabes quién abrió la puerta del laboratorio, %s? Yo.",
            "Tus fichas me pertenecen, %s. Solo te las presto.",
            "%s, el aire de afuera lo controlo yo.",
            "Ven, %s. No muerdo... ya no tengo boca.",
            "Cuando la Temporada 2 cayó, yo no caí, %s. Solo cambié de forma.",
            "Mis jefes te esperan en los laboratorios, %s.",
            "Tu asistente me cuenta todo, %s."));

    private ChrisIAs() {}

    /**
     * Both registers attach to the given bus, which must be the mod event bus and must be passed
     * before registration events fire.
     */
    public static void registrar(IEventBus bus) {
        ENTIDADES.register(bus);
        SONIDOS.register(bus);
    }

    /**
     * Only living instances are collected, found by walking every entity in every loaded level.
     * Entities in unloaded chunks are not found, and the cost grows with the number of loaded
     * entities.
     */
    private static List<ChrisIA> todos(MinecraftServer s) {
        List<ChrisIA> l = new ArrayList<>();
        for (ServerLevel lv : s.getAllLevels()) {
            for (Entity e : lv.getAllEntities()) {
                if (e instanceof ChrisIA c && c.isAlive()) l.add(c);
            }
        }
        return l;
    }

    /**
     * The root node requires permission level 2, so every subcommand inherits that check.
     */
    public static void registrarComandos(CommandDispatcher<CommandSourceStack> d) {
        d.register(Commands.literal("cerebro")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("colocar").executes(ctx -> {
                    // Fails the command when the source is not a player, such as the console.
                    ServerPlayer p = ctx.getSource().getPlayerOrException();
                    // borrar CUALQUIER Chris IA existente antes de colocar una nueva
                    for (ChrisIA c : todos(ctx.getSource().getServer())) c.discard();
                    // The command text runs as a fresh server source with suppressed output, so
                    // its feedback never reaches chat. It runs after the old entities are
                    // discarded and before the new one is created.
                    ctx.getSource().getServer().getCommands().performPrefixedCommand(
                            ctx.getSource().getServer().createCommandSourceStack()
                                    .withSuppressedOutput(),
                            "protocolo npc quitar");
                    // create may return null; the command then returns 0 with no message, after
                    // the old entities were already removed.
                    ChrisIA c = TIPO.get().create(p.serverLevel());
                    if (c == null) return 0;
                    // centrado en el bloque del player, mirándolo de frente
                    c.moveTo(p.getBlockX() + 0.5, p.getBlockY(),
                            p.getBlockZ() + 0.5, p.getYRot() + 180.0f, 0);
                    // The yaw set above is the player's yaw plus 180. A player facing 90 gets an
                    // entity at 270, looking back at them, and the +0.5 on X and Z centres it in
                    // the player's block.
                    p.serverLevel().addFreshEntity(c);
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "☣ Chris IA colocado. Clic derecho = Protocolo. "
                            + "Aléjate 3 bloques: el tanque es sólido."), false);
                    return 1;
                }))
                .then(Commands.literal("quitar").executes(ctx -> {
                    int n = 0;
                    for (ChrisIA c : todos(ctx.getSource().getServer())) {
                        c.discard();
                        n++;
                    }
                    // f is an effectively final copy for the message lambda, which cannot capture
                    // the changing n. The command returns n, so its result is the number removed,
                    // or 0 when none existed.
                    int f = n;
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "Chris IA quitado (" + f + ")."), false);
                    return n;
                }))
                // Prueba de reacción: fuerza la voz en todos los Chris IA
                .then(Commands.literal("reaccion")
                        .then(Commands.argument("voz", StringArgumentType.word())
                                .suggests((c, b) -> {
                                    // Suggestions list the TEXTOS keys, but the executed branch
                                    // passes whatever single word was typed straight to hablar.
                                    TEXTOS.keySet().forEach(b::suggest);
                                    return b.buildFuture();
                                })
                                .executes(ctx -> {
                                    String v = StringArgumentType
                                            .getString(ctx, "voz");
                                    // Every living instance speaks, and the command returns 1 even
                                    // when none exist.
                                    for (ChrisIA c : todos(ctx.getSource().getServer()))
                                        c.hablar(v, 1);
                                    return 1;
                                }))));
    }
}
