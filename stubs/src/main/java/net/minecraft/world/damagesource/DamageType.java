// Stand-in for the game's DamageType: a named kind of damage (generic, magic, mob attack, ...) and the damage-type tags it is in.
package net.minecraft.world.damagesource;

import java.util.Set;

public record DamageType(String msgId, Set<String> tags) {
    public DamageType(String msgId) { this(msgId, Set.of()); }
}
