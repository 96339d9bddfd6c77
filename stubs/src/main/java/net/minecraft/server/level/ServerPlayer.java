// Stand-in for the game's ServerPlayer: a logged-in player on the stand-in server; what it is sent is printed with its name.
package net.minecraft.server.level;

import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import standin.Salida;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    /** Operator level (0 = none, 4 = full) the host may set; the server's op list counts too. */
    public int nivelOp;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private boolean disconnected;
    private Entity camera = this;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public MinecraftServer getServer() { return server; }

    // ---- messages ----

    @Override
    public void sendSystemMessage(Component c) {
        Salida.jugador(getGameProfile().getName(), "", c.getString());
        if (net.neoforged.neoforge.network.PacketDistributor.clienteDe.apply(this) != null) standin.Host.alChatDelCliente(c, null);
    }

    /** Chat line, or the action bar when actionBar is true. */
    @Override
    public void displayClientMessage(Component c, boolean actionBar) {
        if (!actionBar) sendSystemMessage(c);
        else Salida.jugador(getGameProfile().getName(), "barra", c.getString());
    }

    /** A sound this player hears, printed as Salida.sonido tells. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (sound != null) Salida.sonido(getGameProfile().getName(), sound.getLocation());
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this); }

    // ---- permissions and game mode ----

    /** The higher of nivelOp and the level the server's op list gives this profile. */
    public int getPermissionLevel() {
        return Math.max(nivelOp, server == null ? 0 : server.getProfilePermissions(getGameProfile()));
    }

    @Override
    public boolean hasPermissions(int level) { return getPermissionLevel() >= level; }

    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }

    /** Changes the game mode and the abilities that go with it. */
    public boolean setGameMode(GameType mode) {
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        Abilities a = getAbilities();
        a.mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        a.invulnerable = a.mayfly;
        a.instabuild = mode == GameType.CREATIVE;
        a.mayBuild = mode != GameType.ADVENTURE && mode != GameType.SPECTATOR;
        a.flying = mode == GameType.SPECTATOR || (a.flying && a.mayfly);
        return true;
    }

    // ---- connection ----

    public boolean hasDisconnected() { return disconnected; }

    /** Marks the player as gone (the host calls it at logout). */
    public void disconnect() { disconnected = true; }

    /** The address the player connects from (the host or a test may set another). */
    public String ip = "127.0.0.1";

    public String getIpAddress() { return ip; }

    public ServerStatsCounter getStats() { return stats; }

    // ---- place ----

    /** Moves the player, into another level if needed. */
    public void teleportTo(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        cambiarNivel(to);
        moveTo(x, y, z, yRot, xRot);
        setYHeadRot(yRot);
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        stopRiding();
        super.teleportTo(x, y, z);
    }

    /** No bed or anchor is ever set in the stand-in. */
    public BlockPos getRespawnPosition() { return null; }

    public Entity getCamera() { return camera == null ? this : camera; }

    public void setCamera(Entity e) { this.camera = e == null ? this : e; }

    /** Also the level the player is in (PlayerList.load puts it back there). */
    @Override
    protected void addAdditionalSaveData(CompoundTag t) {
        super.addAdditionalSaveData(t);
        t.putString("Dimension", level().dimension().location().toString());
    }

    // ---- experience ----

    public void setExperienceLevels(int level) { experienceLevel = Math.max(0, level); }

    public void setExperiencePoints(int points) {
        experienceProgress = Math.max(0f, Math.min(1f, (float) points / getXpNeededForNextLevel()));
    }

    // ---- menus ----

    /** Opens the menu made by the provider; the host is told which one. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        Salida.host(getGameProfile().getName() + " abre el menú «" + provider.getDisplayName().getString() + "»");
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        return OptionalInt.of(containerCounter);
    }

    /** Opens the menu; the player's client (if any) builds its copy from the extra data and shows its screen. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        OptionalInt r = openMenu(provider);
        Player cli = net.neoforged.neoforge.network.PacketDistributor.clienteDe.apply(this);
        if (r.isEmpty() || cli == null) return r;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        extraData.accept(buf);
        var tipo = containerMenu.getType();
        AbstractContainerMenu copia = tipo.create(r.getAsInt(), cli.getInventory(), buf);
        var pantalla = net.minecraft.client.gui.screens.MenuScreens.create(tipo, copia, cli.getInventory(),
                provider.getDisplayName());
        if (pantalla != null) {
            cli.containerMenu = copia;
            net.minecraft.client.Minecraft.getInstance().setScreen(pantalla);
        }
        return r;
    }

    @Override
    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        super.closeContainer();
    }

    @Override
    public void die(DamageSource source) {
        boolean antes = dead;
        super.die(source);
        if (antes || !dead) return;
        stats.increment(this, Stats.CUSTOM.get(Stats.DEATHS), 1);
        // the game's death screen: what killed the player, and the respawn button (reaparecer)
        Salida.host(getGameProfile().getName() + " murió (" + source.type().msgId()
                + (source.getEntity() != null ? ", " + source.getEntity().getName().getString() : "") + ")");
    }

    /** Back from death (PlayerList.respawn): alive, at full health, with no death time. */
    public void reaparecer() {
        dead = false;
        deathTime = 0;
        setHealth(getMaxHealth());
    }

    /** Counts a kill made by this player. */
    public void contarBaja(LivingEntity muerto) {
        stats.increment(this, Stats.CUSTOM.get(muerto instanceof Player ? Stats.PLAYER_KILLS : Stats.MOB_KILLS), 1);
    }

    // ---- ticking ----

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        if (isShiftKeyDown() && isPassenger()) stopRiding();   // sneaking gets off what the player rides
        super.tick();
        stats.increment(this, Stats.CUSTOM.get(Stats.PLAY_TIME), 1);
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
}
