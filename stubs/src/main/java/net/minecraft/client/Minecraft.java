// Stand-in for the game's Minecraft: the client singleton with the local player, level, open
// screen, font, options, HUD and managers. The host drives it (tick, screens, player).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Screen screen;
    public final File gameDirectory;
    public final Font font = new Font();
    public final Options options;
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();

    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager();
    private final SkinManager skinManager = new SkinManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(gameRenderer.getMainCamera());
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private final ResourceManager resourceManager = id -> {
        String path = "/assets/" + id.getNamespace() + "/" + id.getPath();
        InputStream in = Minecraft.class.getResourceAsStream(path);
        if (in == null) throw new FileNotFoundException(path);
        return in;
    };

    private Minecraft() {
        gameDirectory = FMLPaths.GAMEDIR.get().toFile();
        options = new Options(gameDirectory);
    }

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /**
     * Shows a screen (null closes it; with no player the title screen comes back). ScreenEvent.Opening
     * may replace or cancel it; the old screen is told it was removed; the new one is initialised
     * with the GUI size.
     */
    public void setScreen(Screen next) {
        if (next == null && player == null) next = new TitleScreen();
        Screen old = screen;
        if (next != null) {
            ScreenEvent.Opening ev = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, next));
            if (ev.isCanceled()) return;
            next = ev.getNewScreen();
        }
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Host side: one client tick (ClientTickEvent.Pre, the open screen's tick, the game's own keys, the sounds' tick,
     *  ClientTickEvent.Post). The chat key opens the game's chat screen only in play, with no screen open. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        while (options.keyChat.consumeClick()) if (screen == null && player != null) setScreen(new ChatScreen(""));
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public Entity getCameraEntity() {
        return player;
    }

    public Window getWindow() {
        return window;
    }

    public boolean isWindowActive() {
        return true;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isLocalServer() {
        return false;
    }

    public int getFps() {
        return 60;
    }

    /** Runs the task now: the stand-in has one thread. */
    public void execute(Runnable task) {
        task.run();
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
