// Stand-in for the game's Options: the client settings the mod reads and changes, kept in memory
// and written to options.txt on save.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Settings live only in memory, starting from fixed defaults, and save writes eleven of them to
 * options.txt.
 */
public class Options {
    public boolean hideGui;
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, 32, "key.categories.movement");
    public final KeyMapping keyChat = new KeyMapping("key.chat", InputConstants.Type.KEYSYM, 84, "key.categories.multiplayer");
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", InputConstants.Type.KEYSYM, 258, "key.categories.multiplayer");

    private final File file;
    private CameraType cameraType = CameraType.FIRST_PERSON;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("renderDistance", 12);
    private final OptionInstance<Integer> simulationDistance = new OptionInstance<>("simulationDistance", 12);
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("particles", ParticleStatus.ALL);
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>("graphicsMode", GraphicsStatus.FANCY);
    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>("entityDistanceScaling", 1.0);
    private final OptionInstance<Integer> biomeBlendRadius = new OptionInstance<>("biomeBlendRadius", 2);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>("renderClouds", CloudStatus.FANCY);
    private final OptionInstance<Boolean> entityShadows = new OptionInstance<>("entityShadows", true);
    private final OptionInstance<Integer> mipmapLevels = new OptionInstance<>("mipmapLevels", 4);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>("maxFps", 120);
    private final OptionInstance<Boolean> ambientOcclusion = new OptionInstance<>("ao", true);

    /**
     * Only sets the file path and reads nothing, whereas the game's Options loads options.txt when
     * it is built.
     */
    public Options(File gameDirectory) {
        this.file = new File(gameDirectory, "options.txt");
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    public OptionInstance<Integer> simulationDistance() {
        return simulationDistance;
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<GraphicsStatus> graphicsMode() {
        return graphicsMode;
    }

    public OptionInstance<Double> entityDistanceScaling() {
        return entityDistanceScaling;
    }

    public OptionInstance<Integer> biomeBlendRadius() {
        return biomeBlendRadius;
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    public OptionInstance<Boolean> entityShadows() {
        return entityShadows;
    }

    public OptionInstance<Integer> mipmapLevels() {
        return mipmapLevels;
    }

    public OptionInstance<Integer> framerateLimit() {
        return framerateLimit;
    }

    public OptionInstance<Boolean> ambientOcclusion() {
        return ambientOcclusion;
    }

    /** Writes every option as "key:value", one a line. */
    public void save() {
        StringBuilder sb = new StringBuilder();
        // The game also saves key bindings and many more options than these.
        for (OptionInstance<?> o : List.of(renderDistance, simulationDistance, particles, graphicsMode,
                entityDistanceScaling, biomeBlendRadius, cloudStatus, entityShadows, mipmapLevels,
                framerateLimit, ambientOcclusion)) {
            sb.append(o.key()).append(':').append(o.get()).append('\n');
        }
        // A failed write is dropped silently here, where the game logs it as an error.
        try {
            File dir = file.getParentFile();
            if (dir != null) dir.mkdirs();
            Files.writeString(file.toPath(), sb.toString());
        } catch (Exception ignored) {
        }
    }
}
