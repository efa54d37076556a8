/*
 * Creates and configures the ImGui context once. It records whether the render device is OpenGL,
 * creates a context with no ini file, loads fonts, builds the key table, starts the GL3 or Vulkan
 * backend, applies the theme and sets the font scale. The renderer later reads the backend choice
 * through isOpenGL and getImplGl3, so initialize must run first. dispose shuts down the backend
 * and the context at most once.
 */
package brinerix.schimgui;

import com.mojang.blaze3d.systems.RenderSystem;

import imgui.ImFontConfig;
import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.gl3.ImGuiImplGl3;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

import brinerix.schimgui.font.FontManager;
import brinerix.schimgui.theme.ImGuiTheme;

public class ImGuiLoader {
    private static ImGuiImplGl3 implGl3;
    private static boolean disposed = false;
    private static boolean isOpenGL = false;

    // Default bundled font
    private static final String BUNDLED_FONT =
        "/assets/schimgui/fonts/JetBrainsMonoNerdFontPropo-Regular.ttf";
    public static final float FONT_SIZE = 30f;

    public static ImGuiImplGl3 getImplGl3() {
        return implGl3;
    }

    public static boolean isOpenGL() {
        return isOpenGL;
    }

    public static void initialize(ImGuiTheme theme) {
        // The backend is chosen by exact name, and any other name takes the Vulkan path here and
        // in dispose.
        isOpenGL = RenderSystem.getDevice().getDeviceInfo().backendName().equals("OpenGL");

        ImGui.createContext();

        ImGuiIO io = ImGui.getIO();
        // A null ini filename stops ImGui from reading or writing window layout files.
        io.setIniFilename(null);

        // Load the bundled font
        loadFont(io);

        // Configure input handling
        ImGuiInputHandler.init();

        if (isOpenGL) {
            // Reset GL bindings before initialising the ImGui backend.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            // Bindings are cleared and unpack parameters reset before the backend creates its
            // objects; an alignment of 1 reads pixel rows with no padding.
            GL33.glBindSampler(0, 0);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
            GL30.glBindVertexArray(0);
            GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
            GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
            GL20.glUseProgram(0);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);

            implGl3 = new ImGuiImplGl3();
            implGl3.init("#version 150");
        } else {
            // Initialize the self-contained Vulkan renderer
            ImGuiVulkanRenderer.init();
        }

        theme.apply();
        updateScale();
    }

    /**
     * Load fonts through FontManager using the bundled default font,
     * falling back to ImGui's built-in font if none were loaded.
     */
    private static void loadFont(ImGuiIO io) {
        String bundledPath = extractBundledFont();
        FontManager.loadAll(io, bundledPath);

        // If FontManager registered no fonts, for example because extraction returned null,
        // ImGui's built-in font is added at 26 pixels and the native config is then freed.
        if (FontManager.getFontNames().isEmpty()) {
            ImFontConfig fontConfig = new ImFontConfig();
            fontConfig.setSizePixels(26f);
            io.getFonts().addFontDefault(fontConfig);
            fontConfig.destroy();
        }
    }

    /**
     * Copies the jar resource to a temporary file so FontManager gets a filesystem path. Returns
     * null if the resource is absent or any step throws.
     */
    private static String extractBundledFont() {
        try (InputStream is = ImGuiLoader.class.getResourceAsStream(BUNDLED_FONT)) {
            if (is == null) {
                System.err.println("[SchImGui] Bundled font not found in jar: " + BUNDLED_FONT);
                return null;
            }
            Path tempFile = Files.createTempFile("schimgui-font-", ".ttf");
            tempFile.toFile().deleteOnExit();
            Files.copy(is, tempFile, StandardCopyOption.REPLACE_EXISTING);
            return tempFile.toAbsolutePath().toString();
        } catch (Exception e) {
            System.err.println("[SchImGui] Failed to extract bundled font: " + e.getMessage());
            return null;
        }
    }
    
    public static void updateScale() {
        int height = Minecraft.getInstance().getWindow().getHeight();

        // Scale is the framebuffer height over 1080, clamped to 0.5–3.0: 1440 gives 1.333, 480
        // rises to 0.5, and 4320 is capped at 3.0.
        float scale = height / 1080.0f;
        scale = Math.max(0.5f, Math.min(scale, 3.0f));

        ImGui.getIO().setFontGlobalScale(scale);
    }
    
    public static void dispose() {
        // The flag turns later calls into no-ops, and the backend shuts down before the context is
        // destroyed.
        if (!disposed) {
            if (isOpenGL && implGl3 != null) {
                implGl3.shutdown();
            } else {
                ImGuiVulkanRenderer.dispose();
            }
            ImGui.destroyContext();
            disposed = true;
        }
    }
}
