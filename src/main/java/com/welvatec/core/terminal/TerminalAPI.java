/*
 * Lets server scripts show a player a panel with a title, text lines, up to 54 item slots and
 * clickable slots, and receive the clicks back. panel packs all of this into one JSON message sent
 * to the player and records the player in ABIERTOS. Clicks arrive through accion, which passes the
 * slot to the single shared manejador. cerrar, a panel:cerrar message or alSalir remove the player
 * from the set. The handler and the open set are static and shared by all players.
 */
package com.welvatec.core.terminal;

/**
 * La API para abrir un "panel" del terminal desde KubeJS (scripts del servidor).
 *
 *   TerminalAPI.panel(jugador, titulo, lineasJson, items, "2,4,6"); // items + boton en esos huecos
 *   -- al pulsar se llama al manejador con el hueco (0..53):
 *   TerminalAPI.setManejador((jugador, hueco) -> { ... });
 */
public final class TerminalAPI {
    private TerminalAPI() {}

    // Si no hay manejador instalado, el clic se ignora en silencio.
    private static java.util.function.BiConsumer<net.minecraft.server.level.ServerPlayer, Integer>
            manejador = (p, s) -> {};
    /** Quien tiene un panel abierto ahora mismo. */
    private static final java.util.Set<java.util.UUID> ABIERTOS = new java.util.HashSet<>();

    public static void setManejador(java.util.function.BiConsumer<net.minecraft.server.level.ServerPlayer, Integer> m) {
        // Passing null restores the no-op handler instead of storing null.
        manejador = m == null ? ((p, s) -> {}) : m;
    }

    public static boolean abierto(net.minecraft.server.level.ServerPlayer p) {
        // A null player counts as having no panel open.
        return p != null && ABIERTOS.contains(p.getUUID());
    }

    /** Sin boton. */
    public static void panel(net.minecraft.server.level.ServerPlayer p,
                             String titulo, String lineasJson,
                             java.util.List<?> items) {
        // An empty CSV produces an empty clic array.
        panel(p, titulo, lineasJson, items, "");
    }

    /**
     * Abre el panel. {@code items} son ItemStack (mapeados a los huecos 0..53); las
     * {@code lineasJson} es un array JSON de textos enriquecidos. {@code clicsCsv}
     * = huecos donde se dibuja el boton ("" para no poner ninguno).
     */
    public static void panel(net.minecraft.server.level.ServerPlayer p,
                             String titulo, String lineasJson,
                             java.util.List<?> items, String clicsCsv) {
        com.google.gson.JsonObject panel = new com.google.gson.JsonObject();

        // Huecos con boton, separados por comas; lo que no es numero se ignora.
        com.google.gson.JsonArray cs = new com.google.gson.JsonArray();
        if (clicsCsv != null) {
            // "2, x,,6" gives [2,6]: the empty piece is skipped, " x" fails to parse and is
            // dropped, and spaces around numbers are trimmed. Range is not checked here.
            for (String x : clicsCsv.split(",")) {
                try { if (!x.isBlank()) cs.add(Integer.parseInt(x.trim())); }
                catch (NumberFormatException ignored) {}
            }
        }
        panel.add("clic", cs);

        panel.addProperty("titulo", titulo == null ? "" : titulo);

        // Las lineas llegan ya como JSON; si no se pueden leer, quedan vacias.
        try {
            // Any valid JSON value is accepted here, not only an array; null or empty text becomes
            // [].
            panel.add("lineas", com.google.gson.JsonParser.parseString(
                    lineasJson == null || lineasJson.isEmpty() ? "[]" : lineasJson));
        } catch (Exception e) {
            panel.add("lineas", new com.google.gson.JsonArray());
        }

        // Cada item viaja como NBT junto a su hueco.
        com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
        // The ops are bound to the player's registries so the item codec can encode data that
        // refers to registry entries.
        var ops = p.registryAccess().createSerializationContext(net.minecraft.nbt.NbtOps.INSTANCE);
        // Only the first 54 list entries are read, and each list index is the slot number. Entries
        // that are not ItemStacks, or are empty, are left out, so the slots may have gaps.
        for (int i = 0; i < items.size() && i < 54; i++) {
            if (!(items.get(i) instanceof net.minecraft.world.item.ItemStack s) || s.isEmpty()) continue;
            try {
                net.minecraft.nbt.Tag t = net.minecraft.world.item.ItemStack.CODEC.encodeStart(ops, s)
                        .getOrThrow();
                com.google.gson.JsonObject j = new com.google.gson.JsonObject();
                j.addProperty("s", i);
                j.addProperty("nbt", t.toString());
                arr.add(j);
            } catch (Exception ex) {
                // An item that fails to encode is skipped and only logged at debug level; the rest
                // of the panel is still sent.
                com.welvatec.core.WelvaTecCore.LOG.debug("panel: no se pudo serializar {}", s);
            }
        }
        panel.add("items", arr);

        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("parcial", "panel");
        o.add("panel", panel);
        // The player is marked as open before the message goes out.
        ABIERTOS.add(p.getUUID());
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new com.welvatec.core.red.Red.Terminal(o.toString()));
    }

    /** Cierra el panel de un jugador de forma limpia. */
    public static void cerrar(net.minecraft.server.level.ServerPlayer p) {
        // Clears the tracking, then tells the client to close with a cerrarPanel message.
        ABIERTOS.remove(p.getUUID());
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        o.addProperty("parcial", "cerrarPanel");
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(p,
                new com.welvatec.core.red.Red.Terminal(o.toString()));
    }

    /** Un clic del jugador llega aqui y se lo pasamos al script. Un fallo del
     *  script solo queda en el log. */
    static void accion(net.minecraft.server.level.ServerPlayer p, String texto) {
        // Expects text that starts with panel:; the close message only updates the tracking and
        // never reaches the handler.
        if (texto.equals("panel:cerrar")) { ABIERTOS.remove(p.getUUID()); return; }
        try {
            // substring drops the six-character prefix; anything that is not a number after it is
            // ignored without logging.
            int slot = Integer.parseInt(texto.substring("panel:".length()));
            // Slots outside 0..53 are dropped before the handler runs.
            if (slot < 0 || slot >= 54) return;
            try {
                manejador.accept(p, slot);
            } catch (Exception ex) {
                com.welvatec.core.WelvaTecCore.LOG.warn("panel: error en el manejador de KubeJS: {}", ex.toString());
            }
        } catch (NumberFormatException ignored) {}
        catch (Exception ex) {
            com.welvatec.core.WelvaTecCore.LOG.warn("panel: error en el manejador de KubeJS: {}", ex.toString());
        }
    }

    /** Al salir el jugador, se olvida del panel. */
    public static void alSalir(java.util.UUID u) { ABIERTOS.remove(u); }
}
