// Stand-in for the game's RandomSource: a source of random numbers (backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        return new Azar(new Random());
    }

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    /** A number around {@code center}, at most {@code spread} away, more often near the centre. */
    default double triangle(double center, double spread) {
        return center + spread * (nextDouble() - nextDouble());
    }

    /** The plain implementation over java.util.Random. */
    final class Azar implements RandomSource {
        private final Random r;

        Azar(Random r) {
            this.r = r;
        }

        @Override public int nextInt() { return r.nextInt(); }
        @Override public int nextInt(int bound) { return r.nextInt(bound); }
        @Override public long nextLong() { return r.nextLong(); }
        @Override public boolean nextBoolean() { return r.nextBoolean(); }
        @Override public float nextFloat() { return r.nextFloat(); }
        @Override public double nextDouble() { return r.nextDouble(); }
        @Override public double nextGaussian() { return r.nextGaussian(); }
    }
}
