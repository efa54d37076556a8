// Stand-in for the Minecraft client's renderer (renderpearl): not the game's code.
package com.mojang.renderpearl.backend.api;

/**
 * The window's images on one backend: each frame is cleared to a colour, then presented.
 */
public interface GpuSurfaceBackend {
    void clear(float red, float green, float blue);

    void present();

    void close();
}
