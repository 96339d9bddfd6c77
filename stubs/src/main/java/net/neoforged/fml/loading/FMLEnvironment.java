// Stand-in for NeoForge's FMLEnvironment: the side this process runs as (the host runs client and server together).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** Set by the host; the stand-in runs the client in the same process, as in single player. */
    public static Dist dist = Dist.CLIENT;
}
