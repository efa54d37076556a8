// Stand-in for the Minecraft client: not the game's code. It opens an SDL3 window on OpenGL or
// Vulkan, clears each frame to a plain colour and presents it through GpuSurface.
package net.minecraft.client;

import static org.lwjgl.sdl.SDLEvents.*;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;
import com.mojang.renderpearl.backend.api.GpuSurfaceBackend;
import com.mojang.renderpearl.backend.opengl.OpenGlDevice;
import com.mojang.renderpearl.backend.opengl.OpenGlSurface;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSurface;

import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLKeyboard;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.sdl.SDL_Event;
import org.lwjgl.system.MemoryStack;

public class Minecraft {
    private static final float[] CLEAR_COLOUR = {0.1f, 0.3f, 0.5f};

    private static Minecraft instance;

    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Window window;
    private final GpuDeviceBackend deviceBackend;
    private final GpuSurfaceBackend surfaceBackend;
    private final GpuSurface surface;
    private boolean running = true;

    /**
     * The game's constructor takes a run configuration and builds the whole client; this stub
     * takes only the backend choice and builds just a window, a device and a surface.
     */
    public Minecraft(boolean vulkan) {
        if (!SDLInit.SDL_Init(SDLInit.SDL_INIT_VIDEO)) throw new IllegalStateException("SDL_Init: " + SDLError.SDL_GetError());
        if (vulkan) {
            window = new Window("Minecraft (stand-in, Vulkan)", 854, 480, SDLVideo.SDL_WINDOW_VULKAN);
            VulkanDevice device = new VulkanDevice();
            deviceBackend = device;
            surfaceBackend = new VulkanGpuSurface(device, window);
        } else {
            OpenGlDevice.setAttributes();
            window = new Window("Minecraft (stand-in, OpenGL)", 854, 480, SDLVideo.SDL_WINDOW_OPENGL);
            deviceBackend = new OpenGlDevice(window);
            surfaceBackend = new OpenGlSurface(window);
        }
        RenderSystem.initRenderer(new GpuDevice(vulkan ? "Vulkan" : "OpenGL", deviceBackend));
        surface = new GpuSurface(surfaceBackend);
        SDLKeyboard.SDL_StartTextInput(window.handle());
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * One frame: handle the window's events, clear, present.
     */
    public void runTick() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            SDL_Event event = SDL_Event.malloc(stack);
            // The game gets input through GLFW callbacks carrying GLFW key, button and action
            // codes; this stub polls SDL events and passes SDL scancodes and button numbers
            // instead.
            while (SDL_PollEvent(event)) {
                switch (event.type()) {
                    case SDL_EVENT_QUIT, SDL_EVENT_WINDOW_CLOSE_REQUESTED -> running = false;
                    case SDL_EVENT_MOUSE_MOTION -> mouseHandler.onMove(event.motion().x(), event.motion().y());
                    case SDL_EVENT_MOUSE_BUTTON_DOWN, SDL_EVENT_MOUSE_BUTTON_UP ->
                            mouseHandler.onPress(event.button().button(), event.button().down());
                    case SDL_EVENT_MOUSE_WHEEL -> mouseHandler.onScroll(event.wheel().x(), event.wheel().y());
                    case SDL_EVENT_KEY_DOWN, SDL_EVENT_KEY_UP ->
                            keyboardHandler.keyPress(event.key().scancode(), event.key().down() ? 1 : 0);
                    case SDL_EVENT_TEXT_INPUT -> keyboardHandler.charTyped(event.text().textString());
                    default -> { }
                }
            }
        }
        surfaceBackend.clear(CLEAR_COLOUR[0], CLEAR_COLOUR[1], CLEAR_COLOUR[2]);
        surface.present();
    }

    /**
     * Runs frames until the window closes or, when frames is above 0, that many have run; then
     * closes.
     */
    public void run(int frames) {
        // The game's run method takes no frame count; the frame limit exists only in this stub.
        for (int frame = 0; running && (frames <= 0 || frame < frames); frame++) runTick();
        close();
    }

    public void close() {
        running = false;
        surfaceBackend.close();
        deviceBackend.close();
        window.close();
        SDLInit.SDL_Quit();
    }
}
