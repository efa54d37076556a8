// Stand-in for the Minecraft client: not the game's code.
package com.mojang.blaze3d.platform;

import static org.lwjgl.sdl.SDLVideo.*;

import java.nio.IntBuffer;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.system.MemoryStack;

/**
 * The game's SDL3 window. Width and height are in framebuffer pixels, the screen sizes in
 * logical units.
 */
public final class Window {
    private final long handle;

    public Window(String title, int width, int height, long flags) {
        handle = SDL_CreateWindow(title, width, height, flags);
        if (handle == 0) throw new IllegalStateException("SDL_CreateWindow: " + SDLError.SDL_GetError());
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return size(true, true);
    }

    public int getHeight() {
        return size(true, false);
    }

    public int getScreenWidth() {
        return size(false, true);
    }

    public int getScreenHeight() {
        return size(false, false);
    }

    private int size(boolean pixels, boolean width) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer w = stack.mallocInt(1);
            IntBuffer h = stack.mallocInt(1);
            if (pixels) SDL_GetWindowSizeInPixels(handle, w, h); else SDL_GetWindowSize(handle, w, h);
            return width ? w.get(0) : h.get(0);
        }
    }

    public void close() {
        SDL_DestroyWindow(handle);
    }
}
