package brinerix.schimgui;

import com.mojang.renderpearl.api.device.GpuSurface;

import imgui.ImDrawData;
import imgui.ImFont;
import imgui.ImGui;
import imgui.assertion.ImAssertCallback;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import brinerix.schimgui.font.FontManager;

/**
 * Collects ImGui draw code and renders it on the OpenGL or Vulkan backend.
 *
 * <p>Code passed to {@link #defer(Runnable)} is queued and run in the next
 * {@link #executeDeferred(GpuSurface)} call.
 */
public class ImGuiRenderer {

    private static final Logger LOGGER = LoggerFactory.getLogger("SchImGui");

    /**
     * Filled by defer and emptied by executeDeferred after every entry has run.
     */
    private static final List<Runnable> pendingRenders = new ArrayList<>();
    /**
     * Run only inside a deferred OpenGL frame. While nothing is pending they keep waiting, and the
     * Vulkan path neither runs nor clears them.
     */
    private static final List<Runnable> postRenderCallbacks = new ArrayList<>();

    /**
     * Defer a block of ImGui code to run in the next deferred render.
     */
    public static void defer(Runnable imguiCode) {
        pendingRenders.add(imguiCode);
    }

    /**
     * Register a callback that runs inside the deferred OpenGL render pass,
     * after ImGui draws but before the saved GL state is restored.
     */
    public static void deferPostRender(Runnable callback) {
        postRenderCallbacks.add(callback);
    }

    /**
     * Execute all deferred ImGui renders. Does nothing if none are pending.
     *
     * @param surface GPU surface for Vulkan rendering
     */
    public static void executeDeferred(GpuSurface surface) {
        // Post-render callbacks also wait on this check, since they run only in a frame that has
        // deferred code.
        if (pendingRenders.isEmpty()) return;

        SchImGuiClient.ensureInitialized();

        if (ImGuiLoader.isOpenGL()) {
            executeDeferredGL();
        } else {
            executeDeferredVulkan(surface);
        }
    }

    // ==================== OpenGL ====================

    private static void executeDeferredGL() {
        // Reset GL bindings and draw to the default framebuffer.
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
        GL13.glActiveTexture(GL13.GL_TEXTURE0);
        GL33.glBindSampler(0, 0);
        GL30.glBindVertexArray(0);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);
        GL15.glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, 0);
        GL20.glUseProgram(0);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);

        // Scale and mouse/display input are set before the backend and ImGui start the frame,
        // because ImGui.newFrame consumes them.
        ImGuiLoader.updateScale();
        ImGuiInputHandler.newFrame();
        ImGuiLoader.getImplGl3().newFrame();
        ImGui.newFrame();
        ImFont activeFont = FontManager.getActiveFont();
        // The active font wraps all deferred code and is popped before render, which keeps the
        // font stack balanced.
        if (activeFont != null) ImGui.pushFont(activeFont);
        // Deferred code must not call defer. Adding to the list while it is being iterated throws
        // ConcurrentModificationException. If deferred code throws, the queue is still cleared and
        // the frame ended before the exception goes on, so the next frame starts clean.
        try {
            for (Runnable r : pendingRenders) r.run();
        } finally {
            pendingRenders.clear();
            if (activeFont != null) ImGui.popFont();
            ImGui.render();
        }
        ImDrawData drawData = ImGui.getDrawData();

        // Save the GL state that drawing changes, so it can be restored afterwards.
        int prevBlendSrc = GL11.glGetInteger(GL11.GL_BLEND_SRC);
        int prevBlendDst = GL11.glGetInteger(GL11.GL_BLEND_DST);
        boolean blendWasEnabled = GL11.glIsEnabled(GL11.GL_BLEND);
        boolean depthWasEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cullWasEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean scissorWasEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);

        ImGuiLoader.getImplGl3().renderDrawData(drawData);

        if (!postRenderCallbacks.isEmpty()) {
            // Callbacks get standard alpha blending, no depth test, no culling and the default
            // framebuffer, whatever the backend left set.
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glDisable(GL11.GL_CULL_FACE);
            GL30.glBindVertexArray(0);
            GL20.glUseProgram(0);
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            for (Runnable r : postRenderCallbacks) {
                // A failing callback is logged and the rest still run. All of them are cleared
                // afterwards, so each runs at most once.
                try { r.run(); } catch (Exception e) {
                    LOGGER.error("[SchImGui] Post-render callback failed", e);
                }
            }
            postRenderCallbacks.clear();
        }

        // Restore the saved GL state.
        if (blendWasEnabled) GL11.glEnable(GL11.GL_BLEND); else GL11.glDisable(GL11.GL_BLEND);
        if (depthWasEnabled) GL11.glEnable(GL11.GL_DEPTH_TEST); else GL11.glDisable(GL11.GL_DEPTH_TEST);
        if (cullWasEnabled) GL11.glEnable(GL11.GL_CULL_FACE); else GL11.glDisable(GL11.GL_CULL_FACE);
        if (scissorWasEnabled) GL11.glEnable(GL11.GL_SCISSOR_TEST); else GL11.glDisable(GL11.GL_SCISSOR_TEST);
        GL11.glBlendFunc(prevBlendSrc, prevBlendDst);
        // The vertex array and program are reset to 0 rather than restored to their earlier
        // values.
        GL30.glBindVertexArray(0);
        GL20.glUseProgram(0);
    }

    // ==================== Vulkan ====================

    private static boolean vulkanAssertCallbackSet = false;

    private static void executeDeferredVulkan(GpuSurface surface) {
        ImGuiLoader.updateScale();

        if (!vulkanAssertCallbackSet) {
            // Installed once per run. Assertions whose condition contains IsBuilt are dropped, and
            // all others are logged along with a printed stack trace.
            ImGui.setAssertCallback(new ImAssertCallback() {
                @Override
                public void imAssertCallback(String condition, int line, String file) {
                    if (condition.contains("IsBuilt")) return;
                    LOGGER.warn("[SchImGui] ImGui assertion: {} ({}:{})", condition, file, line);
                    new Exception("Stack trace").printStackTrace();
                }
            });
            vulkanAssertCallbackSet = true;
        }

        ImGuiInputHandler.newFrame();
        ImGui.newFrame();

        ImFont activeFont = FontManager.getActiveFont();
        if (activeFont != null) ImGui.pushFont(activeFont);
        try {
            for (Runnable r : pendingRenders) {
                r.run();
            }
        } finally {
            pendingRenders.clear();
            if (activeFont != null) ImGui.popFont();

            ImGui.render();
        }
        ImDrawData drawData = ImGui.getDrawData();
        ImGuiVulkanRenderer.renderDrawData(drawData, surface);
    }

    // ==================== Direct render (escape hatch) ====================

    /**
     * Execute ImGui code immediately in its own frame, without deferral.
     *
     * <p>Prefer {@link #defer} for normal use. This method is an escape hatch
     * for advanced rendering dependencies. On Vulkan the frame is built but
     * not drawn.
     */
    public static void render(Runnable imguiCode) {
        SchImGuiClient.ensureInitialized();

        // Only the framebuffer and the texture unit are reset here, unlike the fuller reset in the
        // deferred GL path.
        if (ImGuiLoader.isOpenGL()) {
            GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
        }

        ImGuiInputHandler.newFrame();
        if (ImGuiLoader.isOpenGL()) {
            ImGuiLoader.getImplGl3().newFrame();
        }
        ImGui.newFrame();

        ImFont activeFont = FontManager.getActiveFont();
        if (activeFont != null) ImGui.pushFont(activeFont);
        try {
            imguiCode.run();
        } finally {
            if (activeFont != null) ImGui.popFont();

            ImGui.render();
        }

        if (ImGuiLoader.isOpenGL()) {
            ImGuiLoader.getImplGl3().renderDrawData(ImGui.getDrawData());
        }
    }

    /**
     * Check if any deferred renders are pending.
     * Note: this does not check if an ImGui.newFrame() call is in progress.
     */
    public static boolean isFrameActive() {
        return !pendingRenders.isEmpty();
    }
}
