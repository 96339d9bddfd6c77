/*
 * Draws a client-side clan panel in the top-left corner and, while Lso.activo() reports true,
 * replaces the vanilla and LSO heart layers and the LSO body layer with a single health bar and a
 * small limb diagram. registrar loads the saved visibility flag, then hooks a tick listener for
 * the toggle key and two GUI layer listeners. recibir stores the latest clan JSON, and dibujarClan
 * reads it on every hotbar pass. Panel data older than four seconds is not drawn, so the panel
 * disappears when updates stop arriving. The public fondo field gives other HUD code the panel's
 * bottom edge.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.compat.Lso;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/** Panel del clan a la izquierda + barra de vida y sección del cuerpo propias cuando LSO está activo. */
public final class HudClan {

    /** Borde inferior del panel del clan (0 si no se dibuja). */
    public static int fondo;

    private HudClan() {}

    /**
     * Key code 75 is the GLFW code for K, which matches the "K" hint drawn in the panel header;
     * each press flips visible.
     */
    public static final KeyMapping TECLA_CLAN = new KeyMapping("key.clubzcore.clan", InputConstants.Type.KEYSYM, 75, "key.categories.clubzcore");

    /**
     * Layer names of the LSO health and body overlays, compared by equality in the
     * RenderGuiLayerEvent.Pre listener so those layers can be cancelled.
     */
    private static final ResourceLocation LSO_VIDA = ResourceLocation.fromNamespaceAndPath("legendarysurvivaloverhaul", "health_overhaul");
    private static final ResourceLocation LSO_CUERPO = ResourceLocation.fromNamespaceAndPath("legendarysurvivaloverhaul", "body_damage");

    /**
     * Latest clan payload from recibir, read on every hotbar render; it stays null until the first
     * message, which keeps the panel hidden.
     */
    private static JsonObject datos;
    /**
     * Arrival time of datos in milliseconds, checked against the 4000 ms limit in dibujarClan.
     */
    private static long recibido;
    private static boolean visible = true;

    private static Path archivo() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("config").resolve("clubzcore-hud.txt");
    }

    public static void registrar() {
        try {
            // Only the literal text "clan=false" hides the panel; a missing, unreadable or
            // differently written file leaves it visible.
            if (Files.exists(archivo())) visible = !Files.readString(archivo()).contains("clan=false");
        } catch (Exception ignored) {}

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            // consumeClick is drained in a loop, so every press queued in one tick toggles once
            // and two presses cancel out. The new state is written to the file at once so it
            // carries over to the next launch.
            while (TECLA_CLAN.consumeClick()) {
                visible = !visible;
                try { Files.writeString(archivo(), "clan=" + visible + "\n"); } catch (Exception ignored) {}
                LocalPlayer p = Minecraft.getInstance().player;
                if (p != null) p.displayClientMessage(Component.literal(visible ? "Panel del clan: visible" : "Panel del clan: oculto")
                        .withStyle(s -> s.withColor(0x5CFF8A)), true);
            }
        });
        // Con LSO activo: cancelo los corazones (vanilla y LSO) y el cuerpo de LSO, y en lugar de los corazones vanilla dibujo mi barra.
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre e) -> {
            ResourceLocation n = e.getName();
            // A layer is handled only if it is vanilla health, LSO health or LSO body, and only
            // while LSO is active; any other layer renders normally.
            boolean corazones = VanillaGuiLayers.PLAYER_HEALTH.equals(n) || LSO_VIDA.equals(n);
            if (!(corazones || LSO_CUERPO.equals(n))) return;
            if (!Lso.activo()) return;
            e.setCanceled(true);
            // All three layers are cancelled, but the replacement is drawn only in the vanilla
            // health slot, so it appears once per frame; errors are swallowed so drawing failures
            // never stop the rest of the HUD.
            if (VanillaGuiLayers.PLAYER_HEALTH.equals(n)) try { dibujarCuerpo(e.getGuiGraphics()); } catch (Throwable ignored) {}
        });
        NeoForge.EVENT_BUS.addListener((RenderGuiLayerEvent.Pre e) -> {
            // El panel se dibuja junto con la capa del hotbar.
            if (!VanillaGuiLayers.HOTBAR.equals(e.getName())) return;
            try { dibujarClan(e.getGuiGraphics()); } catch (Throwable ignored) {}
        });
    }

    /**
     * The object reference is stored as is, and the timestamp restarts the four-second display
     * window.
     */
    public static void recibir(JsonObject o) {
        datos = o;
        recibido = System.currentTimeMillis();
    }

    private static void dibujarClan(GuiGraphics g) {
        // Reset first so that fondo reads 0 whenever one of the early returns below skips drawing.
        fondo = 0;
        Minecraft mc = Minecraft.getInstance();
        if (!visible || datos == null || mc.options.hideGui) return;
        if (System.currentTimeMillis() - recibido > 4000) return; // datos de más de 4 s: no se dibuja
        JsonArray m = datos.getAsJsonArray("m");
        if (m == null || m.isEmpty() || mc.player == null) return;
        Font f = mc.font;
        int color = datos.has("color") ? datos.get("color").getAsInt() : 0x5CFF8A;

        // Height is a 12 px header plus 22 px per member; with three members alto is 78 and fondo
        // becomes 82.
        int x = 4, y = 4, ancho = 128, alto = 12 + m.size() * 22;
        fondo = y + alto;
        g.fill(x, y, x + ancho, y + alto, 0x66050B07);
        // A 1 px stripe in the clan colour on the left edge; the colour is expected without alpha,
        // which is OR-ed in here.
        g.fill(x, y, x + 1, y + alto, 0xCC000000 | color);
        g.drawString(f, "[" + datos.get("tag").getAsString() + "] clan", x + 5, y + 2, 0xFF000000 | color, false);
        // Recordatorio de la tecla K.
        String k = "K";
        g.drawString(f, k, x + ancho - 4 - f.width(k), y + 2, 0xFF3D5C47, false);

        int fy = y + 12;
        String miDim = mc.player.level().dimension().location().getPath();
        for (JsonElement el : m) {
            JsonObject j = el.getAsJsonObject();
            // Each member entry needs u, hp, max, abajo, n, x, y, z and d; a missing key or bad
            // UUID throws, the listener catches it, and the remaining members are not drawn for
            // that frame.
            UUID u = UUID.fromString(j.get("u").getAsString());
            PlayerInfo info = mc.getConnection() == null ? null : mc.getConnection().getPlayerInfo(u);
            if (info != null) {
                PlayerFaceRenderer.draw(g, info.getSkin(), x + 4, fy + 2, 16);
            } else {
                // Sin info del jugador: cuadradito gris en lugar de la cara.
                g.fill(x + 4, fy + 2, x + 20, fy + 18, 0xFF2F3A33);
            }
            double hp = j.get("hp").getAsDouble();
            // max is at least 1 so the division cannot be by zero.
            double max = Math.max(1, j.get("max").getAsDouble());
            // r is capped at 1 so extra health never draws past the end of the bar.
            float r = (float) Math.min(1.0, hp / max);
            // Semáforo de vida + parpadeo por debajo del 30 %.
            int col = r > 0.6f ? 0xFF5CFF8A : r > 0.3f ? 0xFFFFC267 : (System.currentTimeMillis() / 400 % 2 == 0 ? 0xFFFF6B5E : 0xFFAA3A30);
            // By the thresholds above, the colour is green above 60 %, amber above 30 %, and
            // otherwise alternates between two reds every 400 ms; a downed member overrides all of
            // this with grey.
            if (j.get("abajo").getAsBoolean()) col = 0xFF777777;

            g.drawString(f, f.plainSubstrByWidth(j.get("n").getAsString(), 64), x + 24, fy + 1, 0xFFE6F5EA, false);
            // Whole values print with no decimals (17.0 gives "17"), others with one decimal (16.5
            // stays "16.5").
            String vida = (hp == Math.floor(hp) ? String.valueOf((int) hp) : String.format("%.1f", hp)) + "\u2764";
            g.drawString(f, vida, x + ancho - 4 - f.width(vida), fy + 1, col, false);
            // Barra de vida.
            g.fill(x + 24, fy + 10, x + ancho - 4, fy + 12, 0x55000000);
            // The fill is r times the 100 px track, so r = 0.5 gives 50 px.
            g.fill(x + 24, fy + 10, x + 24 + (int)((ancho - 28) * r), fy + 12, col);
            // Coordenadas y distancia (o dimensión) en texto reducido al 75 %.
            int px = j.get("x").getAsInt(), py = j.get("y").getAsInt(), pz = j.get("z").getAsInt();
            String d = j.get("d").getAsString();
            String pos;
            // Distance only makes sense in the viewer's own dimension. Otherwise paths containing
            // "nether" or "end" are shortened to those names and any other path is shown raw.
            if (d.equals(miDim)) {
                // Measured to the block centre on x and z and truncated to whole metres.
                int dist = (int) Math.sqrt(mc.player.distanceToSqr(px + 0.5, py, pz + 0.5));
                pos = px + " " + py + " " + pz + "  \u00b7  " + dist + "m";
            } else pos = px + " " + py + " " + pz + "  \u00b7  " + (d.contains("nether") ? "Nether" : d.contains("end") ? "End" : d);
            // The push/pop pair keeps the translation and 75 % scale from leaking into later
            // drawing.
            g.pose().pushPose();
            g.pose().translate(x + 24, fy + 14, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawString(f, pos, 0, 0, 0xFF8FA597, false);
            g.pose().popPose();
            fy += 22;
        }
    }

    /** Barra de vida propia y sección de extremidades de LSO. */
    private static void dibujarCuerpo(GuiGraphics g) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Nothing is drawn in game modes where the player cannot be hurt, such as creative and
        // spectator, or when the GUI is hidden.
        if (p == null || mc.gameMode == null || !mc.gameMode.canHurtPlayer() || mc.options.hideGui) return;
        Font f = mc.font;
        int cx = g.guiWidth() / 2;
        int by = g.guiHeight() - 39; // donde van los corazones
        // The bar spans 81 px, starting 91 px left of centre, which is the area the vanilla heart
        // row uses.
        int x = cx - 91, w = 81;

        float hp = p.getHealth(), max = Math.max(1, p.getMaxHealth()), abs = p.getAbsorptionAmount();
        float r = Math.min(1f, hp / max);
        int col = r > 0.6f ? 0xFFD8443A : r > 0.3f ? 0xFFE0702E : (System.currentTimeMillis() / 300 % 2 == 0 ? 0xFFFF3B30 : 0xFF8A1F18);
        g.fill(x, by, x + w, by + 9, 0xAA1A0A08);
        // The inner width is 79 px; with 10 of 20 health r is 0.5 and the fill is 39 px. The next
        // line lays a translucent highlight over the top two rows of that fill.
        g.fill(x + 1, by + 1, x + 1 + (int) ((w - 2) * r), by + 8, col);
        g.fill(x + 1, by + 1, x + 1 + (int) ((w - 2) * r), by + 3, 0x40FFFFFF);
        // Absorption is a yellow strip along the bottom edge, scaled against max health and capped
        // at the full width.
        if (abs > 0) g.fill(x + 1, by + 6, x + 1 + (int) ((w - 2) * Math.min(1f, abs / max)), by + 8, 0xFFFFD84A);
        // Values are rounded up, so 9.2 health with 3.5 absorption over 20 reads "10+4 / 20".
        String t = (int) Math.ceil(hp) + (abs > 0 ? "+" + (int) Math.ceil(abs) : "") + " / " + (int) max;
        g.drawString(f, t, x + (w - f.width(t)) / 2, by + 1, 0xFFFFFFFF, true);
        // Raising leftHeight moves the vanilla layers stacked on the left, such as armour, one row
        // above this bar so they do not overlap it.
        mc.gui.leftHeight += 10; // lo que va encima de la barra sube una fila

        List<Lso.Parte> partes = Lso.cuerpo(p);
        if (partes.isEmpty()) return;
        Map<String, Float> v = new HashMap<>();
        // Each part maps to its health fraction; a part with max 0 or less counts as full.
        for (Lso.Parte pt : partes) v.put(pt.nombre(), pt.max() <= 0 ? 1f : pt.vida() / pt.max());

        // A la izquierda del hotbar (más lejos si hay algo en la segunda mano).
        boolean mano2 = !p.getOffhandItem().isEmpty();
        // The diagram sits left of the hotbar and moves further out when the off-hand holds an
        // item, so it clears that slot.
        int sx = cx - 91 - (mano2 ? 50 : 22), sy = g.guiHeight() - 28;
        // Each row holds a part name, an x offset, a y offset, a width and a height in pixels from
        // sx, sy; names that Lso.cuerpo does not return default to full health.
        Object[][] mapa = { {"HEAD", 4, 0, 6, 6}, {"CHEST", 4, 7, 6, 8}, {"RIGHT_ARM", 0, 7, 3, 8}, {"LEFT_ARM", 11, 7, 3, 8},
                {"RIGHT_LEG", 4, 16, 3, 6}, {"LEFT_LEG", 7, 16, 3, 6}, {"RIGHT_FOOT", 3, 22, 4, 2}, {"LEFT_FOOT", 7, 22, 4, 2} };
        g.fill(sx - 2, sy - 2, sx + 16, sy + 26, 0x55050B07); // fondo
        for (Object[] o : mapa) {
            float rr = v.getOrDefault((String) o[0], 1f);
            // Green above 75 %, amber above 45 %, red above 15 %; below that, dark red alternates
            // with bright red every 350 ms.
            int c = rr > 0.75f ? 0xFF5CFF8A : rr > 0.45f ? 0xFFFFC267 : rr > 0.15f ? 0xFFFF6B5E : 0xFF8A1F18;
            if (rr <= 0.15f && System.currentTimeMillis() / 350 % 2 == 0) c = 0xFFFF3B30; // crítica, parpadea
            int px = sx + (int) o[1], py = sy + (int) o[2];
            g.fill(px, py, px + (int) o[3], py + (int) o[4], c);
        }
    }
}
