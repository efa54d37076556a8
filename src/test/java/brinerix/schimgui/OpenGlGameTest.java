/*
 * Runs the mod inside the game on OpenGL and checks by reading pixels what ImGui drew. Deferred
 * code is drawn over the game's frame from the present hook, and a throwing deferred block ends
 * its frame. Post-render callbacks run once after ImGui draws, render draws at once, and display
 * size, mouse position and font scale follow the window. The bundled font is the one in use. One
 * game is created for the class and closed after all tests, so every test shares its window and GL
 * context.
 */
package brinerix.schimgui;

import static org.junit.jupiter.api.Assertions.*;

import brinerix.schimgui.font.FontManager;

import imgui.ImFont;
import imgui.ImGui;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.sdl.SDLVideo;

/**
 * The mod in the stand-in game on OpenGL, under Xvfb: the game's frames call the mod through its
 * present hook.
 */
class OpenGlGameTest {
    /**
     * Shared by all tests; its window owns the GL context that the pixel reads use.
     */
    private static Minecraft game;

    @BeforeAll
    static void start() {
        game = new Minecraft(false);
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /**
     * A 200 by 150 window at the top left, so (60, 60) falls inside it and (400, 300) falls
     * outside it in the 854 by 480 game window.
     */
    private static void window() {
        ImGui.setNextWindowPos(0, 0);
        ImGui.setNextWindowSize(200, 150);
        ImGui.begin("test");
        ImGui.text("deferred");
        ImGui.end();
    }

    /** The pixel at (x, y) from the top left of the frame being drawn (the back buffer). */
    private static int pixel(int x, int y) {
        int[] rgba = new int[1];
        GL11.glReadBuffer(GL11.GL_BACK);
        // OpenGL counts rows from the bottom, so y from the top becomes height - 1 - y; y = 60 in
        // a 480-pixel-high frame reads row 419.
        GL11.glReadPixels(x, game.getWindow().getHeight() - 1 - y, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, rgba);
        return rgba[0];
    }

    @Test
    void deferredWindowIsDrawnOverTheFrame() throws Exception {
        // A tick with nothing deferred gives the game's own colour at (60, 60), read from the
        // screen after the frame was presented.
        game.runTick();
        int plain = Screen.pixel(game.getWindow(), 60, 60);
        // Deferred code that throws is dropped with its frame; the next frame draws as usual.
        ImGuiRenderer.defer(() -> { throw new IllegalStateException("deferred fault"); });
        // The exception escapes runTick from the present hook.
        assertThrows(IllegalStateException.class, game::runTick);
        assertFalse(ImGuiRenderer.isFrameActive());
        ImGuiRenderer.defer(OpenGlGameTest::window);
        // Deferring opens an ImGui frame straight away, so the frame is active before the tick,
        // and presenting ends it.
        assertTrue(ImGuiRenderer.isFrameActive());
        game.runTick();
        assertFalse(ImGuiRenderer.isFrameActive());
        // The window changed the pixel inside it and left (400, 300), outside it, at the game's
        // colour.
        assertNotEquals(plain, Screen.pixel(game.getWindow(), 60, 60));
        assertEquals(plain, Screen.pixel(game.getWindow(), 400, 300));
    }

    @Test
    void postRenderCallbacksRunOnceAfterImGuiDrawsAndAFailingOneIsLogged() {
        List<String> calls = new ArrayList<>();
        // This callback throws; the test expects the failure to be logged and the second callback
        // to run anyway.
        ImGuiRenderer.deferPostRender(() -> { throw new IllegalStateException("callback fault"); });
        // ImGui's window covers (60, 60) once drawn; (400, 300) keeps the game's colour.
        ImGuiRenderer.deferPostRender(() -> calls.add(
                pixel(60, 60) != pixel(400, 300) ? "after ImGui" : "before ImGui"));
        game.runTick();
        assertEquals(List.of(), calls, "callbacks wait for a frame with deferred code");

        // System.err is swapped for a buffer so the logged failure can be checked; the finally
        // restores it even if a tick throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            ImGuiRenderer.defer(OpenGlGameTest::window);
            game.runTick();
            // A second deferred frame shows the callbacks do not run again, since calls still
            // holds a single entry.
            ImGuiRenderer.defer(OpenGlGameTest::window);
            game.runTick();
        } finally {
            System.setErr(err);
        }
        assertEquals(List.of("after ImGui"), calls);
        assertTrue(log.toString().contains("Post-render callback failed"), log.toString());
        assertTrue(log.toString().contains("callback fault"));
    }

    @Test
    void renderDrawsAtOnce() {
        // The back buffer is cleared to black first, so the window's pixels differ from the
        // background.
        GL11.glClearColor(0f, 0f, 0f, 1f);
        GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
        // Code that throws ends its frame all the same, so the next one can start.
        assertThrows(IllegalStateException.class, () -> ImGuiRenderer.render(() -> { throw new IllegalStateException(); }));
        // render draws straight into the back buffer, which pixel reads with no swap in between.
        ImGuiRenderer.render(OpenGlGameTest::window);
        assertNotEquals(pixel(400, 300), pixel(60, 60));
    }

    @Test
    void displaySizeMouseAndFontScaleFollowTheWindow() {
        long handle = game.getWindow().handle();
        // The mouse position is set once; each deferred block checks that ImGui reports it.
        game.mouseHandler.onMove(123, 45);
        // Each pair is a window height at width 640 and the font scale expected for it: 2160 gives
        // 2, 300 gives 0.5 and 4000 gives 3.
        for (float[] heightAndScale : new float[][] {{2160, 2f}, {300, 0.5f}, {4000, 3f}}) {
            int height = (int) heightAndScale[0];
            SDLVideo.SDL_SetWindowSize(handle, 640, height);
            // SDL_SyncWindow waits for the resize to take effect before the tick reads the size.
            SDLVideo.SDL_SyncWindow(handle);
            ImGuiRenderer.defer(() -> {
                assertEquals(640, ImGui.getIO().getDisplaySizeX());
                assertEquals(height, ImGui.getIO().getDisplaySizeY());
                assertEquals(1f, ImGui.getIO().getDisplayFramebufferScaleY());
                assertEquals(123, ImGui.getIO().getMousePosX());
                assertEquals(45, ImGui.getIO().getMousePosY());
                assertTrue(ImGui.getIO().getDeltaTime() > 0);
            });
            game.runTick();
            // The font scale is read after the tick, outside the deferred block.
            assertEquals(heightAndScale[1], ImGui.getIO().getFontGlobalScale(), 1e-6, "height " + height);
        }
        // Restores the 854 by 480 size that the other tests' pixel coordinates rely on.
        SDLVideo.SDL_SetWindowSize(handle, 854, 480);
        SDLVideo.SDL_SyncWindow(handle);
    }

    @Test
    void bundledFontIsActiveAfterStartUp() {
        // A one-element array lets the lambda hand back the font it drew with.
        ImFont[] used = new ImFont[1];
        ImGuiRenderer.defer(() -> used[0] = ImGui.getFont());
        game.runTick();
        assertEquals(1, FontManager.getFontNames().size());
        // The font was loaded from a file whose name begins with schimgui-font-.
        assertTrue(FontManager.getFontNames().get(0).startsWith("schimgui-font-"));
        assertEquals(ImGuiLoader.FONT_SIZE, used[0].getFontSize());
        // Equal native pointers show that the font ImGui drew with is the one FontManager made
        // active.
        assertEquals(FontManager.getActiveFont().ptr, used[0].ptr);
    }
}
