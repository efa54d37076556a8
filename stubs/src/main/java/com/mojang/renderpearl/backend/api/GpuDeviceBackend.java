// Stand-in for the Minecraft client's renderer (renderpearl): not the game's code.
package com.mojang.renderpearl.backend.api;

/**
 * What a GpuDevice runs on: an OpenGL context or a Vulkan device.
 */
public interface GpuDeviceBackend {
    void close();
}
