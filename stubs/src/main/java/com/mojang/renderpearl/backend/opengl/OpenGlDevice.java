// Stand-in for the Minecraft client's renderer (renderpearl): not the game's code.
package com.mojang.renderpearl.backend.opengl;

import static org.lwjgl.sdl.SDLVideo.*;

import com.mojang.blaze3d.platform.Window;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

import org.lwjgl.opengl.GL;
import org.lwjgl.sdl.SDLError;

/**
 * An OpenGL 3.2 core context on the game's window. The window must have been made with
 * SDL_WINDOW_OPENGL after {@link #setAttributes()}.
 */
public class OpenGlDevice implements GpuDeviceBackend {
    private final long context;

    public static void setAttributes() {
        SDL_GL_SetAttribute(SDL_GL_CONTEXT_MAJOR_VERSION, 3);
        SDL_GL_SetAttribute(SDL_GL_CONTEXT_MINOR_VERSION, 2);
        SDL_GL_SetAttribute(SDL_GL_CONTEXT_PROFILE_MASK, SDL_GL_CONTEXT_PROFILE_CORE);
    }

    public OpenGlDevice(Window window) {
        context = SDL_GL_CreateContext(window.handle());
        if (context == 0) throw new IllegalStateException("SDL_GL_CreateContext: " + SDLError.SDL_GetError());
        GL.createCapabilities();
    }

    @Override
    public void close() {
        GL.setCapabilities(null);
        SDL_GL_DestroyContext(context);
    }
}
