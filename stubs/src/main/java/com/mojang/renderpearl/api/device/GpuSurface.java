// Stand-in for the Minecraft client's renderer (renderpearl): not the game's code.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.backend.api.GpuSurfaceBackend;

public class GpuSurface {
    private final GpuSurfaceBackend backend;

    public GpuSurface(GpuSurfaceBackend backend) {
        this.backend = backend;
    }

    /**
     * Shows the finished frame.
     */
    public void present() {
        backend.present();
    }
}
