// Stand-in for Xaero's World Map ChunkHighlighter: a map layer that colours chunks and gives tooltips.
package xaero.map.highlight;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public abstract class ChunkHighlighter {
    protected final boolean coveredByTheDisplayedLayer;
    protected final int[] resultStore = new int[5];

    protected ChunkHighlighter(boolean coveredByTheDisplayedLayer) {
        this.coveredByTheDisplayedLayer = coveredByTheDisplayedLayer;
    }

    public abstract int calculateRegionHash(ResourceKey<Level> dimension, int regionX, int regionZ);

    public abstract boolean regionHasHighlights(ResourceKey<Level> dimension, int regionX, int regionZ);

    public abstract boolean chunkIsHighlit(ResourceKey<Level> dimension, int chunkX, int chunkZ);

    /** Centre, north, east, south and west colours (RGBA) of a chunk, or null. */
    protected abstract int[] getColors(ResourceKey<Level> dimension, int chunkX, int chunkZ);

    public abstract Component getChunkHighlightSubtleTooltip(ResourceKey<Level> dimension, int chunkX, int chunkZ);

    public abstract Component getChunkHighlightBluntTooltip(ResourceKey<Level> dimension, int chunkX, int chunkZ);

    public abstract void addMinimapBlockHighlightTooltips(List<Component> list, ResourceKey<Level> dimension,
                                                          int blockX, int blockZ, int width);
}
