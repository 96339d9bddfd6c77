// Stand-in for the game's VertexConsumer: takes vertices and draws nothing.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

/**
 * Every method here is a default that returns this and stores nothing. In the game the core
 * setters are abstract, and each implementation records the vertex data.
 */
public interface VertexConsumer {
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        return this;
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }

    default VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return this;
    }

    default VertexConsumer setColor(int argb) {
        return this;
    }

    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    default VertexConsumer setOverlay(int overlay) {
        return this;
    }

    default VertexConsumer setLight(int light) {
        return this;
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }
}
