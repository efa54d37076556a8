// Stand-in for the Minecraft client's renderer (renderpearl): not the game's code.
package com.mojang.renderpearl.backend.opengl;

import com.mojang.blaze3d.platform.Window;
import com.mojang.renderpearl.backend.api.GpuSurfaceBackend;

import org.lwjgl.opengl.GL11;
import org.lwjgl.sdl.SDLVideo;

/**
 * The window's default framebuffer, swapped on present.
 */
public class OpenGlSurface implements GpuSurfaceBackend {
    private final Window window;

    public OpenGlSurface(Window window) {
        this.window = window;
    }

    @Override
    public void clear(float red, float green, float blue) {
        GL11.glClearColor(red, green, blue, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
    }

    @Override
    public void present() {
        SDLVideo.SDL_GL_SwapWindow(window.handle());
    }

    @Override
    public void close() {
    }
}
