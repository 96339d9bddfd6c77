// Stand-in for the game's EntitySelector: a parsed player target (a name or UUID, or @s/@p/@r/@a) resolved against the online players (@e: every entity, for /kill).
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private final String nombre;
    private final char tipo;

    /** {@code tipo} is 0 for a name/UUID, or the letter after '@'. */
    public EntitySelector(String nombre, char tipo) {
        this.nombre = nombre;
        this.tipo = tipo;
    }

    /** The name or UUID typed, or null for an @ selector. */
    public String nombre() {
        return nombre;
    }

    /** True for @a (more than one player may match). */
    public boolean variosPosibles() {
        return tipo == 'a' || tipo == 'e';
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> todos = source.getServer().getPlayerList().getPlayers();
        if (tipo == 0) {
            ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(nombre);
            if (p == null) {
                try {
                    p = source.getServer().getPlayerList().getPlayer(UUID.fromString(nombre));
                } catch (IllegalArgumentException ignored) {
                    // not a UUID either
                }
            }
            return p == null ? List.of() : List.of(p);
        }
        if (!source.hasPermission(2)) throw new CommandSyntaxException("Selector not allowed");
        switch (tipo) {
            case 's':
                return source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            case 'p': {
                Vec3 aqui = source.getPosition();
                ServerPlayer mejor = null;
                double d = Double.MAX_VALUE;
                for (ServerPlayer p : todos) {
                    double dp = p.position().distanceToSqr(aqui);
                    if (dp < d) {
                        d = dp;
                        mejor = p;
                    }
                }
                return mejor == null ? List.of() : List.of(mejor);
            }
            case 'r':
                return todos.isEmpty() ? List.of() : List.of(todos.get(ThreadLocalRandom.current().nextInt(todos.size())));
            default:
                return Collections.unmodifiableList(new ArrayList<>(todos));
        }
    }

    /** As findPlayers, but @e is every entity of the source's level (as /kill takes it). */
    public List<Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        if (tipo != 'e') return new ArrayList<>(findPlayers(source));
        if (!source.hasPermission(2)) throw new CommandSyntaxException("Selector not allowed");
        List<Entity> l = new ArrayList<>();
        for (Entity e : source.getLevel().getAllEntities()) if (e.isAlive()) l.add(e);
        return l;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> l = findPlayers(source);
        if (l.isEmpty()) throw new CommandSyntaxException("No player was found");
        if (l.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
        return l.get(0);
    }
}
