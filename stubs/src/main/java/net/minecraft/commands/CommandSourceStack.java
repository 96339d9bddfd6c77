// Stand-in for the game's CommandSourceStack: who runs a command (player, entity or console), where, with which permission level, and where its replies go.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final Entity entity;
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Vec3 position;
    private final Vec2 rotation;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final boolean silent;

    /** {@code entity} null is the console; {@code silent} drops every reply (withSuppressedOutput). */
    public CommandSourceStack(Entity entity, MinecraftServer server, ServerLevel level, Vec3 position, Vec2 rotation,
            int permission, String textName, Component displayName, boolean silent) {
        this.entity = entity;
        this.server = server;
        this.level = level;
        this.position = position;
        this.rotation = rotation;
        this.permission = permission;
        this.textName = textName;
        this.displayName = displayName;
        this.silent = silent;
    }

    /** The source of an entity's commands (Entity/ServerPlayer.createCommandSourceStack): a player gets its operator level. */
    public CommandSourceStack(Entity e) {
        // The display name comes from getName here, whereas the game's
        // Entity.createCommandSourceStack uses getDisplayName.
        this(e, e.getServer(), e.level() instanceof ServerLevel sl ? sl : null, e.position(),
                new Vec2(e.getXRot(), e.getYRot()), nivelDe(e), e.getName().getString(), e.getName(), false);
    }

    private static int nivelDe(Entity e) {
        return e instanceof ServerPlayer p ? p.getPermissionLevel() : 0;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(entity, server, level, position, rotation, permission, textName, displayName, true);
    }

    public CommandSourceStack withPermission(int p) {
        return new CommandSourceStack(entity, server, level, position, rotation, p, textName, displayName, silent);
    }

    public CommandSourceStack withLevel(ServerLevel l) {
        return new CommandSourceStack(entity, server, l, position, rotation, permission, textName, displayName, silent);
    }

    public CommandSourceStack withPosition(Vec3 p) {
        return new CommandSourceStack(entity, server, level, p, rotation, permission, textName, displayName, silent);
    }

    public CommandSourceStack withRotation(Vec2 r) {
        return new CommandSourceStack(entity, server, level, position, r, permission, textName, displayName, silent);
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer p ? p : null;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public Vec3 getPosition() {
        return position;
    }

    public Vec2 getRotation() {
        return rotation;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public boolean hasPermission(int level) {
        return permission >= level;
    }

    /** A reply the source asked for; with {@code broadcast}, the other online operators see it too. */
    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        if (silent) return;
        Component c = message.get();
        entregar(c);
        if (broadcast && server != null) {
            // The game instead sends a grey italic translatable admin line built from the display
            // name, only to operators and only while the sendCommandFeedback rule is on, and logs
            // it to the console when logAdminCommands is on; this stub sends a plain literal with
            // the text name to every other player at level 2 or above.
            Component aviso = Component.literal("[" + textName + ": " + c.getString() + "]");
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p != entity && p.hasPermissions(2)) p.sendSystemMessage(aviso);
            }
        }
    }

    public void sendFailure(Component message) {
        // Sent without colour here; the game styles failure messages red.
        if (!silent) entregar(message);
    }

    public void sendSystemMessage(Component message) {
        if (!silent) entregar(message);
    }

    /** A player gets the message in chat; the console prints it on the host; other entities hear nothing. */
    private void entregar(Component c) {
        if (entity instanceof ServerPlayer p) p.sendSystemMessage(c);
        else if (entity == null) standin.Salida.host(c.getString());
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        List<String> n = new ArrayList<>();
        if (server != null) for (ServerPlayer p : server.getPlayerList().getPlayers()) n.add(p.getGameProfile().getName());
        return n;
    }
}
