/*
 * Tests the client optimiser end to end. These tests cover the profile detected on the first tick
 * and saved to createcluboptimized.json, and the /cco subcommands typed through the chat screen.
 * They also cover the entity and particle render caps, called as their mixins would be. Limites
 * holds the caps as static fields that every test shares, so each test puts back the values it
 * changed. Distances are stored squared, and the worked numbers in the comments are compared that
 * way.
 */
package com.welvatec.j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welvatec.Arranque;
import com.welvatec.optimized.cliente.Limites;
import com.welvatec.optimized.mixin.EntidadesMixin;
import com.welvatec.optimized.mixin.ParticulasMixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.particle.Particle;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import standin.Host;

/** J22–J26: createcluboptimized — detection and profile, /cco, and the render caps run from what calls them. */
class OptimizadoTest {

    /** A line typed in the chat screen, as the player types it (client commands run on the client). */
    static List<String> escribir(ServerPlayer p, String linea) {
        // The line count is read before anything is typed, so the mark passed on comes before this
        // command's output.
        int desde = standin.Salida.LINEAS.size();
        // The line is typed into an open chat screen, as a player would type it.
        Minecraft.getInstance().setScreen(new ChatScreen(""));
        Arranque.host().escribir(linea, true);
        return Arranque.de(p, desde);
    }

    static String texto(List<String> l) {
        return String.join("\n", l);
    }

    @Test
    void j22_j23_deteccionPerfilYComandoCco() throws Exception {
        Host h = Arranque.host();
        ServerPlayer p = Arranque.jugador("J_Opt", false);
        h.ticks(1);
        // first client tick: the PC detected (no OpenGL here -> Medio), video options written once
        Path json = Minecraft.getInstance().gameDirectory.toPath().resolve("createcluboptimized.json");
        // The config is read back as JSON: detectado holds the detected tier, and ajustesAplicados
        // records that the video options were written.
        JsonObject a = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
        assertEquals("MEDIO", a.get("detectado").getAsString());
        assertTrue(a.get("ajustesAplicados").getAsBoolean());
        assertTrue(Files.readString(Minecraft.getInstance().gameDirectory.toPath().resolve("options.txt"))
                .contains("renderDistance:"));

        String info = texto(escribir(p, "/cco"));
        assertTrue(info.contains("[CCO] CreateClub Optimized"), info);
        assertTrue(info.contains("Perfil: Medio (automático)"), info);
        assertTrue(info.contains("máquinas"), info);

        // An unknown profile name is not applied; the reply lists the accepted names.
        assertTrue(texto(escribir(p, "/cco perfil turbo")).contains("Perfiles: auto, bajo, medio, alto, ultra"));
        assertTrue(texto(escribir(p, "/cco perfil ultra")).contains("Perfil Ultra aplicado."));
        // The Ultra creature distance is kept squared: 160 × 160 = 25600.
        assertEquals(160.0 * 160.0, Limites.distCriaturasSq);
        assertEquals(12000, Limites.maxParticulas);
        // The chosen profile is also written to the JSON file.
        assertEquals("ULTRA", JsonParser.parseString(Files.readString(json)).getAsJsonObject().get("perfil").getAsString());

        // Here 2 is below the minimum of 5, so the command is refused. No confirmation appears and
        // the background FPS keeps its earlier value of 30.
        assertFalse(texto(escribir(p, "/cco fps 2 1")).contains("FPS en segundo plano"));   // 5..260
        // This relies on the background FPS being 30 when the test starts. The final "/cco fps 30
        // 5" restores it for the next run.
        assertEquals(30, Limites.fpsFondo);
        assertTrue(texto(escribir(p, "/cco fps 45 10")).contains("FPS en segundo plano: 45 · minimizado: 10"));
        assertEquals(45, Limites.fpsFondo);
        assertEquals(10, Limites.fpsMinimizado);

        // Auto goes back to the detected tier, which is Medio here.
        assertTrue(texto(escribir(p, "/cco perfil auto")).contains("Perfil Medio (automático) aplicado."));
        escribir(p, "/cco fps 30 5");
    }

    @Test
    void j24_j26_topesDeEntidadesYParticulas() throws Exception {
        Host h = Arranque.host();
        Arranque.jugador("J_Topes", false);
        var nivel = Minecraft.getInstance().level;
        // The caps are set directly rather than through a profile: items at 32² = 1024 and
        // creatures at 64² = 4096.
        Limites.distObjetosSq = 32 * 32;
        Limites.distCriaturasSq = 64 * 64;
        EntidadesMixin m = new EntidadesMixin() {};
        Method dist = EntidadesMixin.class.getDeclaredMethod("cco$distancia", net.minecraft.world.entity.Entity.class,
                net.minecraft.client.renderer.culling.Frustum.class, double.class, double.class, double.class,
                CallbackInfoReturnable.class);
        dist.setAccessible(true);
        // Every entity is on y 64 with z 0, so its distance to the viewer at 0 64 0 is just its x
        // coordinate: 20, 40, 50 and 70.
        ItemEntity cerca = new ItemEntity(nivel, 20, 64, 0, new ItemStack(Items.DIAMOND));
        ItemEntity lejos = new ItemEntity(nivel, 40, 64, 0, new ItemStack(Items.DIAMOND));
        Zombie z50 = new Zombie(EntityType.ZOMBIE, nivel);
        z50.setPos(50, 64, 0);
        Zombie z70 = new Zombie(EntityType.ZOMBIE, nivel);
        z70.setPos(70, 64, 0);
        int antes = Limites.criaturasOcultas;
        boolean[] oculto = new boolean[4];
        Object[] es = { cerca, lejos, z50, z70 };
        for (int i = 0; i < 4; i++) {
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("shouldRender", true);
            // No frustum is passed, and the three doubles are the viewer's position. A fresh
            // cancellable callback is used each time, so one result cannot leak into the next.
            dist.invoke(m, es[i], null, 0.0, 64.0, 0.0, cir);
            // An entity counts as hidden only if the hook cancelled with false. An uncancelled
            // callback means the game decides as usual.
            oculto[i] = cir.isCancelled() && !cir.getReturnValue();
        }
        assertFalse(oculto[0]);   // an item at 20 < 32
        assertTrue(oculto[1]);    // an item at 40 > 32 (objects' cap)
        assertFalse(oculto[2]);   // a zombie at 50 < 64 (creatures' cap)
        assertTrue(oculto[3]);
        // The counter rises by 2, one for the far item and one for the far zombie, so hidden items
        // are counted too.
        assertEquals(antes + 2, Limites.criaturasOcultas);

        // particles: the count is taken at the end of a tick, then each add is checked against the caps
        Limites.maxParticulas = 2;
        Limites.distParticulasSq = 16 * 16;
        Minecraft.getInstance().gameRenderer.getMainCamera().place(new Vec3(0, 64, 0));
        ParticulasMixin pm = new ParticulasMixin() {};
        Queue<Particle> vivas = new ArrayDeque<>();
        vivas.add(new Particle() {});
        // Both particle fields belong to the mixin class, which is why J.fijar looks one class up
        // from this anonymous subclass. One live particle is present, and none are waiting to be
        // added.
        J.fijar(pm, "particles", Map.of("normal", vivas));
        J.fijar(pm, "particlesToAdd", new ArrayDeque<Particle>());
        Method contar = ParticulasMixin.class.getDeclaredMethod("cco$contar", CallbackInfo.class);
        Method filtrar = ParticulasMixin.class.getDeclaredMethod("cco$filtrar", Particle.class, CallbackInfo.class);
        contar.setAccessible(true);
        filtrar.setAccessible(true);
        // The tick hook counts the one live particle. After that, the add hook checks each new
        // particle against that count.
        contar.invoke(pm, new CallbackInfo("tick", false));
        int descartadas = Limites.particulasDescartadas;
        CallbackInfo primera = new CallbackInfo("add", true), segunda = new CallbackInfo("add", true);
        Particle junto = new Particle() {};   // at 0 0 0: 64 blocks below the camera -> too far
        // The particle is 64 blocks away, so 64² = 4096 is more than 16² = 256 and the add is
        // cancelled. This is the first discard.
        filtrar.invoke(pm, junto, primera);
        assertTrue(primera.isCancelled());
        Minecraft.getInstance().gameRenderer.getMainCamera().place(new Vec3(0, 4, 0));
        // The distance is now 4 and 4² = 16 is within 256, so the add is accepted. The count
        // becomes 1 + 1 = 2.
        filtrar.invoke(pm, junto, segunda);           // near: accepted, the count reaches the cap
        assertFalse(segunda.isCancelled());
        CallbackInfo tercera = new CallbackInfo("add", true);
        filtrar.invoke(pm, junto, tercera);           // 2 alive >= max 2
        assertTrue(tercera.isCancelled());
        // The two discards are the particle that was too far and the one over the cap.
        assertEquals(descartadas + 2, Limites.particulasDescartadas);
        // The shared caps are put back to the Medio profile, and the current FPS values are passed
        // through so they stay unchanged.
        Limites.aplicar(com.welvatec.optimized.cliente.Perfil.MEDIO, Limites.fpsFondo, Limites.fpsMinimizado);
    }
}
