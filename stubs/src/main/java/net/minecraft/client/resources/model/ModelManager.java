// Stand-in for the game's ModelManager: baked models (none are loaded here).
package net.minecraft.client.resources.model;

public class ModelManager {
}
