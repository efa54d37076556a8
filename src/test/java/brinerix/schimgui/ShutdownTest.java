package brinerix.schimgui;

import static org.junit.jupiter.api.Assertions.*;

import imgui.ImGui;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/**
 * The game's close, through the mod's close hook, in three game sessions in one JVM.
 */
class ShutdownTest {
    @Test
    void closeDisposesWhatWasInitializedOnce() {
        // Nothing deferred, nothing initialized: destroying a context that does not exist would
        // crash the JVM.
        new Minecraft(false).run(2);
        assertFalse(ImGui.getCurrentContext().isValidPtr());

        Minecraft game = new Minecraft(false);
        ImGuiRenderer.defer(() -> ImGui.text("once"));
        game.runTick();
        assertTrue(ImGui.getCurrentContext().isValidPtr());
        game.close();
        assertFalse(ImGui.getCurrentContext().isValidPtr());

        // Already disposed: a second dispose would destroy the missing context again.
        new Minecraft(false).run(1);
    }
}
