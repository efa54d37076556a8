/*
 * Runs the mod in the game on Vulkan and checks by screen reads that a throwing deferred block
 * ends its frame and that a deferred window shows over the presented image. It also checks that
 * closing the game makes the mod's Vulkan renderer no longer ready.
 */
package brinerix.schimgui;

import static org.junit.jupiter.api.Assertions.*;

import imgui.ImGui;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/**
 * The mod in the stand-in game on Vulkan (Mesa's lavapipe under Xvfb).
 */
class VulkanGameTest {
    @Test
    void deferredWindowIsPresentedOverTheFrame() throws Exception {
        Minecraft game = new Minecraft(true);
        try {
            game.runTick();
            int plain = Screen.pixel(game.getWindow(), 60, 60);
            ImGuiRenderer.defer(() -> { throw new IllegalStateException("deferred fault"); });
            assertThrows(IllegalStateException.class, game::runTick);
            assertFalse(ImGuiRenderer.isFrameActive());
            // Three deferred frames run before the checks, and after them the Vulkan renderer must
            // report ready.
            for (int frame = 0; frame < 3; frame++) {
                ImGuiRenderer.defer(() -> {
                    ImGui.setNextWindowPos(0, 0);
                    ImGui.setNextWindowSize(200, 150);
                    ImGui.begin("test");
                    ImGui.text("deferred");
                    ImGui.end();
                });
                game.runTick();
            }
            assertTrue(ImGuiVulkanRenderer.isReady());
            assertNotEquals(plain, Screen.pixel(game.getWindow(), 60, 60));
            assertEquals(plain, Screen.pixel(game.getWindow(), 400, 300));
        } finally {
            // close runs even when an assertion fails, so the window and device are always
            // released.
            game.close();
        }
        // Checked after close: closing the game leaves the Vulkan renderer no longer ready.
        assertFalse(ImGuiVulkanRenderer.isReady());
    }
}
