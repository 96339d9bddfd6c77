// Stand-in for the game's ParticleEngine: holds no particles (the stand-in draws none).
package net.minecraft.client.particle;

public class ParticleEngine {
}
