/*
 * Runs cutscene shots sent by the server as JSON on the client. recibir writes one shot into
 * static fields, and the event handlers attached by registrar read them every frame or tick. Those
 * handlers move the camera along a Catmull-Rom path (posicion, yaw and pitch are public for
 * outside callers), zero the movement input, cancel vanilla HUD layers, add shake to the camera
 * angles and draw bars, countdown, titles and fade. Timing uses wall-clock milliseconds from
 * inicio. A shot ends on a "fin" message, once its duration passes, when the player skips it, or
 * through a 1.5 s fallback in tick.
 */
package com.welvatec.core.cliente;

import com.welvatec.core.red.Red;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.Input;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Cliente del CINE: recibe la toma del servidor, da la cámara por la ruta,
 * bloquea el movimiento del jugador, dibuja las barras cinemáticas, cuenta atrás,
 * titulares y fundido, y avisa al servidor si el jugador salta el cine.
 */
public final class CineCliente {
  private CineCliente() {}

  /**
   * An empty string means no shot; hud and the fallback in tick test isEmpty.
   */
  static String modo = ""; // ruta | pantalla | f1 | "" (sin cine)
  /**
   * Control points in order; camara() needs at least two.
   */
  static final List<Vec3> PUNTOS = new ArrayList<>();
  static Vec3 mirar = Vec3.ZERO;
  /**
   * Both values are in milliseconds of System.currentTimeMillis, not game ticks, so a shot keeps
   * running while the game is paused.
   */
  static long inicio, dur;
  static String titulo = "", sub = "";
  static int color = 0xFFFFFF;
  static int cuenta;
  static boolean fundido;
  static float temblor;
  static boolean saltada; // el jugador ya saltó este cine

  public static void registrar() {
    NeoForge.EVENT_BUS.addListener(CineCliente::hud);
    NeoForge.EVENT_BUS.addListener(CineCliente::ocultarHud);
    NeoForge.EVENT_BUS.addListener(CineCliente::sinMover);  // el jugador no puede caminar durante el cine
    NeoForge.EVENT_BUS.addListener(CineCliente::angulos);   // temblor de impacto
    NeoForge.EVENT_BUS.addListener(CineCliente::tick);
  }

  /** Recibe una toma del servidor; el modo "fin" la termina. */
  public static void recibir(JsonObject o) {
    // "fin" only clears modo; the other fields stay until the next shot overwrites them.
    if (o.get("modo").getAsString().equals("fin")) { modo = ""; return; }
    modo = o.get("modo").getAsString();
    // "modo" and "ms" are read unconditionally; every other key has a default.
    dur = o.get("ms").getAsLong();
    inicio = System.currentTimeMillis();
    titulo = o.has("titulo") ? o.get("titulo").getAsString() : "";
    sub = o.has("sub") ? o.get("sub").getAsString() : "";
    color = o.has("color") ? o.get("color").getAsInt() : 0xFFFFFF;
    fundido = o.has("fundido") && o.get("fundido").getAsBoolean();
    temblor = o.has("temblor") ? o.get("temblor").getAsFloat() : 0f;
    cuenta = o.has("cuenta") ? o.get("cuenta").getAsInt() : 0;
    saltada = false;
    PUNTOS.clear();
    // Each element of "p" is an [x, y, z] array, converted by v.
    if (o.has("p")) for (JsonElement e : o.getAsJsonArray("p")) PUNTOS.add(v(e.getAsJsonArray()));
    // Without "mirar", the focus from the previous shot is kept.
    if (o.has("mirar")) mirar = v(o.getAsJsonArray("mirar"));
    Minecraft mc = Minecraft.getInstance();
    if (mc.player != null) // sonido de entrada
      mc.player.playSound(modo.equals("pantalla") ? SoundEvents.UI_TOAST_IN : SoundEvents.ELYTRA_FLYING,
          modo.equals("pantalla") ? 1f : 0.2f, 1.0f);
  }

  static Vec3 v(JsonArray a) {
    return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
  }

  /** Progreso 0..1 del cine (para interpolar ruta y eventos). */
  static float progreso() {
    // A zero or negative duration reports 1 at once, which also avoids dividing by zero.
    return dur <= 0 ? 1 : Mth.clamp((System.currentTimeMillis() - inicio) / (float) dur, 0f, 1f);
  }

  static boolean activa() {
    // Active needs a mode, time still inside dur, and no skip.
    return !modo.isEmpty() && System.currentTimeMillis() - inicio < dur && !saltada;
  }

  /** ¿Hay que mover la cámara? */
  public static boolean camara() {
    return activa() && modo.equals("ruta") && PUNTOS.size() >= 2;
  }

  /** Catmull-Rom de 4 puntos, t en [0,1] (entre el 2º y el 3º). */
  static Vec3 cr(Vec3 a, Vec3 b, Vec3 c, Vec3 d, double t) {
    // Uniform Catmull-Rom: the curve passes through b at t = 0 and through c at t = 1, and a and d
    // only shape the tangents.
    double t2 = t * t, t3 = t2 * t;
    return new Vec3(0.5 * ((2 * b.x) + (-a.x + c.x) * t + (2 * a.x - 5 * b.x + 4 * c.x - d.x) * t2 + (-a.x + 3 * b.x - 3 * c.x + d.x) * t3),
        0.5 * ((2 * b.y) + (-a.y + c.y) * t + (2 * a.y - 5 * b.y + 4 * c.y - d.y) * t2 + (-a.y + 3 * b.y - 3 * c.y + d.y) * t3),
        0.5 * ((2 * b.z) + (-a.z + c.z) * t + (2 * a.z - 5 * b.z + 4 * c.z - d.z) * t2 + (-a.z + 3 * b.z - 3 * c.z + d.z) * t3));
  }

  /** Posición de cámara interpolada suave a lo largo de la ruta, según el tiempo. */
  public static Vec3 posicion() {
    float f = progreso();
    // Smoothstep slows both ends; e.g. 0.25 becomes 0.15625.
    f = f * f * (3 - 2 * f); // ease-in-out
    int n = PUNTOS.size() - 1;
    double s = f * n;
    int i = Math.min(n - 1, (int) s);
    double t = s - i;
    // Clamping i - 1 and i + 2 repeats the end points as outer neighbours; e.g. 4 points with f =
    // 0.5 give n = 3, s = 1.5, i = 1, t = 0.5 (P0..P3), and f = 1 gives i = 2, t = 1, ending
    // exactly on P3.
    Vec3 a = PUNTOS.get(Math.max(0, i - 1)), b = PUNTOS.get(i), c = PUNTOS.get(i + 1), d = PUNTOS.get(Math.min(n, i + 2));
    return cr(a, b, c, d, t);
  }

  /** Yaw de la cámara mirando al foco. */
  public static float yaw() {
    Vec3 d = mirar.subtract(posicion());
    // Yaw is -atan2(dx, dz) in degrees; e.g. a focus straight along +x gives -90.
    return (float) -Math.toDegrees(Math.atan2(d.x, d.z));
  }

  public static float pitch() {
    Vec3 d = mirar.subtract(posicion());
    // The pitch is negative when the focus is above; e.g. straight up gives -90.
    return (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
  }

  /** Saltar la ruta con la tecla de salto, pasados 0,8 s y sin pantalla abierta. */
  private static void tick(ClientTickEvent.Post e) {
    Minecraft mc = Minecraft.getInstance();
    // keyJump is read from the key mapping, not from Input, so it still works while sinMover
    // zeroes the movement; the 800 ms wait and the screen check stop stray presses.
    if (camara() && System.currentTimeMillis() - inicio > 800 && mc.options.keyJump.isDown()
        && mc.screen == null) {
      // saltada makes activa() false at once, releasing the camera and movement before the server
      // answers.
      saltada = true;
      PacketDistributor.sendToServer(new Red.Accion("cine:fin")); // avisa al servidor
    }
    // Red de seguridad: si por lo que sea no llega el "fin", liberar igual.
    if (!modo.isEmpty() && System.currentTimeMillis() - inicio >= dur + 1500) modo = "";
  }

  /** Congela WASD/saltar mientras el cine toma el control. */
  private static void sinMover(MovementInputUpdateEvent e) {
    // Movement is frozen only while the camera follows a path.
    if (!camara()) return;
    Input in = e.getInput();
    in.forwardImpulse = 0;
    in.leftImpulse = 0;
    in.jumping = false;
    in.shiftKeyDown = false;
    in.right = false;
    in.left = false;
    in.down = false;
    in.up = false;
  }

  /** En modo f1 o con la cámara en ruta se oculta la HUD nativa. */
  static boolean toma() {
    return activa() && (modo.equals("f1") || camara());
  }

  private static void ocultarHud(RenderGuiLayerEvent.Pre e) {
    // Every vanilla GUI layer is cancelled; hud still draws, because it runs on
    // RenderGuiEvent.Post.
    if (toma()) e.setCanceled(true);
  }

  /** Temblor de cámara que decrece (amortiguado cuadrático) mientras dura el cine. */
  private static void angulos(ViewportEvent.ComputeCameraAngles e) {
    if (!activa() || temblor <= 0) return;
    float f = 1f - progreso();     // decae solo
    float t = (System.currentTimeMillis() - inicio) / 1000f;
    // The shake fades with (1 - progress)²; e.g. halfway through it is temblor/4.
    float k = temblor * f * f;
    // Different frequencies per axis keep roll, pitch and yaw from moving in step; the amplitudes
    // are added in degrees.
    e.setRoll(e.getRoll()   + Mth.sin(t * 47f) * 2.2f * k);
    e.setPitch(e.getPitch() + Mth.sin(t * 61f) * 1.4f * k);
    e.setYaw(e.getYaw()     + Mth.sin(t * 53f) * 1.4f * k);
  }

  private static void hud(RenderGuiEvent.Post e) {
    if (modo.isEmpty()) return;
    Minecraft mc = Minecraft.getInstance();
    GuiGraphics g = e.getGuiGraphics();
    int w = g.guiWidth(), h = g.guiHeight();
    long ms = System.currentTimeMillis() - inicio;
    boolean cam = modo.equals("ruta") || modo.equals("f1");

    // Barras cinemáticas (entran/salen suave, el tamaño según el lienzo)
    if (cam && !saltada) {
      // Bars grow over the first 500 ms and shrink over the last 500, up to 11% of the height;
      // e.g. a GUI height of 240 gives 26 px bars.
      float entra = Mth.clamp(ms / 500f, 0, 1), sale = Mth.clamp((dur - ms) / 500f, 0, 1);
      int bh = (int) (h * 0.11f * Math.min(entra, sale));
      g.fill(0, 0, w, bh, 0xFF000000);
      g.fill(0, h - bh, w, h, 0xFF000000);
      String salt = modo.equals("f1") ? "SHIFT para saltar" : "ESPACIO para saltar";
      // The hint shows only from 0.8 s until 0.3 s before the end, at partial alpha.
      if (ms > 800 && ms < dur - 300) // tenue, sin alarde
        g.drawString(mc.font, salt, w - mc.font.width(salt) - 6, h - 12, 0x88FFFFFF, false);
    }

    // Cuenta atrás
    boolean timed = false;
    if (cuenta > 0) {
      // e.g. cuenta 3 at ms 1250: seg 1 shows "2", frac 0.25, scale 5.5, alpha 210; the number
      // shrinks and fades within each second.
      int seg = (int) (ms / 1000);
      if (seg < cuenta) {
        timed = true;
        String n = String.valueOf(cuenta - seg);
        float frac = (ms % 1000) / 1000f;
        float esc = 6f - frac * 2f;
        int a = (int) (255 * (1 - frac * 0.7f));
        g.pose().pushPose();
        g.pose().translate(w / 2f, h / 2f - 20, 0);
        g.pose().scale(esc, esc, 1);
        g.drawString(mc.font, n, -mc.font.width(n) / 2, -4, (a << 24) | 0xFFC267, true);
        g.pose().popPose();
      }
    }

    // Titular centrado (entra, se queda, sale): espera a que termine la cuenta; con cámara va más abajo
    long t0 = cuenta > 0 ? cuenta * 1000L : (cam ? 600 : 0);
    // e.g. dur 5000 with the camera and no countdown: t0 = 600, largo = 5000 - 600 - 400 = 4000;
    // never shorter than 1200 ms.
    long tt = ms - t0, largo = Math.max(1200, dur - t0 - (cam ? 400 : 0));
    if (!timed && tt >= 0 && tt < largo && !titulo.isEmpty() && !saltada) {
      // Fades in over 350 ms and out over the last 450 ms of largo.
      float a = Math.min(Mth.clamp(tt / 350f, 0, 1), Mth.clamp((largo - tt) / 450f, 0, 1));
      int al = (int) (255 * a);
      if (al > 8) {
        float esc = cam ? 2.6f : 3f;
        float y = cam ? h * 0.7f : h * 0.32f;
        g.pose().pushPose();
        // The title rises 8 px into place as it fades in.
        g.pose().translate(w / 2f, y - (1 - a) * 8, 0);
        g.pose().scale(esc, esc, 1);
        g.drawString(mc.font, titulo, -mc.font.width(titulo) / 2, 0, (al << 24) | (color & 0xFFFFFF), true);
        g.pose().popPose();
        if (!sub.isEmpty()) {
          g.pose().pushPose();
          // The subtitle sits below the scaled title line (11 px per unit of scale, plus 4); e.g.
          // scale 3 places it 37 px lower.
          g.pose().translate(w / 2f, y + esc * 11 + 4, 0);
          g.pose().scale(1.3f, 1.3f, 1);
          g.drawString(mc.font, sub, -mc.font.width(sub) / 2, 0, (al << 24) | 0xDDDDDD, true);
          g.pose().popPose();
        }
      }
    }

    // Fundido a negro al final
    if (fundido && cam && !saltada) {
      // Fade to black begins 900 ms before the end and reaches full black after 700 ms, 200 ms
      // before the end.
      float f = Mth.clamp((ms - (dur - 900)) / 700f, 0, 1);
      if (f > 0) g.fill(0, 0, w, h, ((int) (255 * f)) << 24);
    }
  }
}
