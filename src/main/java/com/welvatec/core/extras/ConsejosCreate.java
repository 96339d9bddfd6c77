/*
 * Sends a one-time chat tip the first time a player crafts or places certain items from the create
 * namespace, remembering what was shown in the player's progreso map from Adjuntos. Both event
 * handlers turn their event into an ItemStack and pass it to consejo, which checks the namespace
 * and the tip table, marks the tip as seen under "ct:<path>", increments the "ct:n" counter and
 * stops once MAX tips have been sent. The first three tips also get an extra grey hint line and
 * every tip plays a chime.
 */
package com.welvatec.core.extras;

import com.welvatec.core.datos.Adjuntos;
import com.welvatec.core.util.Msg;

import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Enseñanza gradual de Create: la primera vez que coloques o craftees cada pieza se muestra un
 * consejo en el chat. Máximo 14 consejos por jugador (contador "ct:n" en Adjuntos).
 */
public final class ConsejosCreate {
    private ConsejosCreate() {}

    /**
     * Caps tips per player: once "ct:n" reaches 14, unseen items give no tip, so with 28 entries
     * at most half are ever shown.
     */
    private static final int MAX = 14;

    /**
     * Keys are item paths inside the create namespace; consejo checks the namespace first, so the
     * same path from another namespace never matches.
     */
    private static final Map<String, String> TIPS = Map.ofEntries(
            Map.entry("shaft", "El eje lleva la fuerza de rotación en línea recta. Une máquinas con él."),
            Map.entry("cogwheel", "El engranaje pasa la rotación al costado, a otro engranaje pegado."),
            Map.entry("large_cogwheel", "Engranaje grande + chico en diagonal = cambias la velocidad (el chico gira el doble)."),
            Map.entry("hand_crank", "La manivela da fuerza mientras la giras con clic derecho. Para probar máquinas."),
            Map.entry("water_wheel", "La rueda hidráulica da fuerza gratis para siempre: ponla donde el agua corra por sus palas."),
            Map.entry("windmill_bearing", "Rodamiento de molino: pegale velas o lana con pegamento y da mucha fuerza."),
            Map.entry("gearbox", "La caja de cambios reparte la rotación a los 4 costados."),
            Map.entry("millstone", "El molino muele: pon cosas arriba (o con un embudo) y saca harina, pólvora o tintes."),
            Map.entry("crushing_wheel", "Dos ruedas trituradoras girando hacia adentro duplican tus minerales. Mejor con fuerza alta."),
            Map.entry("mechanical_press", "La prensa aplasta lo que pasa debajo en una cinta o un depósito: hace placas de metal."),
            Map.entry("mechanical_mixer", "La mezcladora va sobre una cuenca. Con un quemador debajo hace latón y filtros."),
            Map.entry("basin", "La cuenca recibe lo que mezcla o prensa la máquina de arriba. Sácale con un embudo."),
            Map.entry("encased_fan", "El ventilador empuja ítems. Con fuego delante ahúma, con lava funde y con agua lava."),
            Map.entry("belt_connector", "La cinta: clic en un eje y luego en otro eje en línea. Mueve ítems de un lado a otro."),
            Map.entry("depot", "El depósito sostiene un ítem para que una prensa o un brazo trabajen sobre él."),
            Map.entry("andesite_funnel", "El embudo mete y saca ítems de cintas, depósitos y cofres. Agáchate y clic para invertirlo."),
            Map.entry("mechanical_drill", "El taladro rompe el bloque de enfrente mientras gira. Ideal en máquinas que se mueven."),
            Map.entry("mechanical_saw", "La sierra corta árboles enteros o procesa madera en una cinta."),
            Map.entry("deployer", "El desplegador usa el ítem que tiene en la mano como si fuera un jugador."),
            Map.entry("mechanical_pump", "La bomba mueve líquidos por los tubos. La flecha indica hacia dónde."),
            Map.entry("fluid_pipe", "Los tubos llevan agua, lava y otros líquidos. Necesitan una bomba."),
            Map.entry("blaze_burner", "El quemador calienta la mezcladora. Aliméntalo con carbón o madera."),
            Map.entry("steam_engine", "El motor de vapor va sobre un tanque de fluido calentado: muchísima fuerza."),
            Map.entry("mechanical_arm", "El brazo mecánico agarra y deja ítems donde le marques (clic en los bloques antes de ponerlo)."),
            Map.entry("speedometer", "El velocímetro te dice a cuántas RPM gira tu línea."),
            Map.entry("stressometer", "El medidor de estrés: si la aguja llega al rojo, tus máquinas se paran. Agrega más fuerza."),
            Map.entry("mechanical_bearing", "El rodamiento hace girar estructuras enteras pegadas con pegamento."),
            Map.entry("super_glue", "El pegamento une bloques para que se muevan juntos con pistones o rodamientos."));

    private static void consejo(ServerPlayer p, ItemStack st) {
        // Placed blocks without an item form convert to an empty stack and stop here.
        if (st == null || st.isEmpty()) return;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(st.getItem());
        if (!id.getNamespace().equals("create")) return;
        String path = id.getPath();
        String tip = TIPS.get(path);
        if (tip == null) return;
        Map<String, Integer> m = Adjuntos.de(p).progreso;
        // Skips a tip already shown under its own key, and any tip once the counter hits the cap.
        if (m.containsKey("ct:" + path) || m.getOrDefault("ct:n", 0) >= MAX) return;
        m.put("ct:" + path, 1);
        // merge returns the updated count, e.g. 1 for a player's first tip, which drives the hint
        // check below.
        int n = m.merge("ct:n", 1, Integer::sum);
        p.sendSystemMessage(Component.literal("⚙ Create · ").withStyle(s -> s.withColor(0xE8C547).withBold(true))
                .append(Component.literal(tip).withStyle(s -> s.withColor(0xFFFFFF).withBold(false))));
        // The extra hint only accompanies a player's first three tips.
        if (n <= 3)
            p.sendSystemMessage(Msg.gris("   Tip: mantén W sobre cualquier pieza de Create (inventario o JEI) para ver una animación que te enseña a usarla."));
        p.playNotifySound(SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.PLAYERS, 0.6f, 1.4f);
    }

    @SubscribeEvent
    public static void alCraftear(PlayerEvent.ItemCraftedEvent e) {
        // Only server players are handled, so client-side firings of the event are ignored and
        // progress is recorded once.
        if (e.getEntity() instanceof ServerPlayer sp) consejo(sp, e.getCrafting());
    }

    @SubscribeEvent
    public static void alPoner(BlockEvent.EntityPlaceEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp)
            consejo(sp, new ItemStack(e.getPlacedBlock().getBlock().asItem()));
    }
}
