// Stand-in for NeoForge's ModConfigSpec: the settings a mod declares; each value reads its default until set.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    private ModConfigSpec() {}

    public static class Builder {
        public Builder comment(String text) { return this; }

        public BooleanValue define(String path, boolean def) { return new BooleanValue(def); }

        public IntValue defineInRange(String path, int def, int min, int max) { return new IntValue(def, min, max); }

        public ModConfigSpec build() { return new ModConfigSpec(); }
    }

    public static class ConfigValue<T> {
        private final T def;
        private T value;

        ConfigValue(T def) {
            this.def = def;
        }

        public T get() { return value != null ? value : def; }

        public void set(T v) { value = v; }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) {
            super(def);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(int def, int min, int max) {
            super(def);
            this.min = min;
            this.max = max;
        }

        /** A value outside the range is ignored (the default stays), as a loaded file would be corrected. */
        @Override public void set(Integer v) {
            if (v != null && v >= min && v <= max) super.set(v);
        }
    }
}
