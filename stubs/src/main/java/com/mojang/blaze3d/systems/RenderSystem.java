// Stand-in for the Minecraft client: not the game's code.
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.device.GpuDevice;

public final class RenderSystem {
    private static GpuDevice device;

    private RenderSystem() {}

    public static void initRenderer(GpuDevice device) {
        RenderSystem.device = device;
    }

    public static GpuDevice getDevice() {
        return device;
    }
}
