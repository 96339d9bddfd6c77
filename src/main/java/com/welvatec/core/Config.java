/*
 * Declares the mod's SERVER config: travel, teleport-request, AFK and clan settings, each with a
 * default and, for integers, an allowed range. All values are defined on one shared builder in
 * declaration order, and SPEC is built from it at the end. WelvaTecCore registers SPEC, and the
 * values can only be read once a world's server config has loaded.
 */
package com.welvatec.core;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    /**
     * The dotted key places the setting in a viaje section of the file. Default 3, allowed 1 to
     * 100; a value outside the range is treated as invalid and corrected on load.
     */
    public static final ModConfigSpec.IntValue MAX_CASAS = B
            .comment("Casas por jugador (los OP no tienen límite). Más adelante lo define el rango.")
            .defineInRange("viaje.maxCasas", 3, 1, 100);
    /**
     * 0 is inside the range and allowed; the upper limit is 30 seconds.
     */
    public static final ModConfigSpec.IntValue ESPERA_SEGUNDOS = B
            .comment("Segundos quieto antes de teletransportarse (0 = instantáneo). Se cancela si te mueves o recibes daño.")
            .defineInRange("viaje.esperaSegundos", 3, 0, 30);
    public static final ModConfigSpec.IntValue TPA_EXPIRA_SEGUNDOS = B
            .comment("Tiempo para aceptar una solicitud de /tpa.")
            .defineInRange("viaje.tpaExpiraSegundos", 60, 10, 600);
    public static final ModConfigSpec.IntValue TPA_COOLDOWN_SEGUNDOS = B
            .comment("Espera entre solicitudes de /tpa del mismo jugador.")
            .defineInRange("viaje.tpaCooldownSegundos", 5, 0, 600);

    /**
     * Default 5 minutes; 0 is inside the range.
     */
    public static final ModConfigSpec.IntValue AFK_MINUTOS = B
            .comment("Minutos sin moverse para quedar AFK solo (0 = desactivado).")
            .defineInRange("afk.minutos", 5, 0, 120);

    public static final ModConfigSpec.IntValue CLAN_MAX_MIEMBROS = B
            .comment("Miembros máximos por clan.")
            .defineInRange("clanes.maxMiembros", 5, 2, 50);

    public static final ModConfigSpec.BooleanValue CLAN_FUEGO_AMIGO = B
            .comment("true = los del mismo clan se pueden hacer daño.")
            .define("clanes.fuegoAmigo", false);

    public static final ModConfigSpec.BooleanValue CLAN_NOMBRES_OCULTOS = B
            .comment("Ocultar el nombre sobre la cabeza también a los del clan (igual que al resto del server).")
            .define("clanes.nombresOcultos", true);

    /**
     * Built after every value above, which freezes the spec's contents.
     */
    public static final ModConfigSpec SPEC = B.build();

    /**
     * Holder of static settings only, never instantiated.
     */
    private Config() {}
}
