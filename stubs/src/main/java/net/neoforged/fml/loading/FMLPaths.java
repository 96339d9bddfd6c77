// Stand-in for NeoForge's FMLPaths: the game folder ("run", or the system property standin.gamedir) and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String sub;

    FMLPaths(String sub) {
        this.sub = sub;
    }

    public Path get() {
        Path base = Path.of(System.getProperty("standin.gamedir", "run")).toAbsolutePath().normalize();
        return sub.isEmpty() ? base : base.resolve(sub);
    }
}
