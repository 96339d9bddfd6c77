// Stand-in for the game's RenderTarget: the frame buffer, which holds nothing here.
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
}
