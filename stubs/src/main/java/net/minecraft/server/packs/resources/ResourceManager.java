// Stand-in for the game's ResourceManager: opens a resource file (assets/<namespace>/<path>) by its id.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    InputStream open(ResourceLocation id) throws IOException;
}
