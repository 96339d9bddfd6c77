// Stand-in for the game's EntityDataSerializer: the kind of value a synced entity field holds.
package net.minecraft.network.syncher;

public final class EntityDataSerializer<T> {
    private final String name;

    EntityDataSerializer(String name) {
        this.name = name;
    }

    @Override public String toString() { return name; }
}
