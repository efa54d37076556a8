package brinerix.schimgui;

import com.mojang.blaze3d.platform.Window;

import java.awt.AWTException;
import java.awt.Robot;
import java.nio.IntBuffer;

import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.system.MemoryStack;

/**
 * Reads what the X server (Xvfb) shows of the game's window.
 */
final class Screen {
    private Screen() {}

    /** The RGB value at (x, y) from the window's top left. */
    static int pixel(Window window, int x, int y) throws AWTException {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer left = stack.mallocInt(1);
            IntBuffer top = stack.mallocInt(1);
            SDLVideo.SDL_GetWindowPosition(window.handle(), left, top);
            return new Robot().getPixelColor(left.get(0) + x, top.get(0) + y).getRGB();
        }
    }
}
