// Stand-in for the game's OptionInstance: one option value, kept.
package net.minecraft.client;

public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    String key() {
        return key;
    }
}
