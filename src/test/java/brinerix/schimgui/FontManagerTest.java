/*
 * Checks FontManager.loadAll on a bare ImGui context. A null path adds nothing, and a bundled TTF
 * is recorded under its file name and becomes the active font at FONT_SIZE.
 */
package brinerix.schimgui;

import static org.junit.jupiter.api.Assertions.*;

import brinerix.schimgui.font.FontManager;

import imgui.ImGui;
import imgui.ImGuiIO;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class FontManagerTest {
    @Test
    void loadsTheBundledFontWhenThereIsOneAndNothingOtherwise() throws Exception {
        ImGui.createContext();
        ImGuiIO io = ImGui.getIO();

        // A null path returns before touching the atlas, so neither the name list nor the active
        // font changes.
        FontManager.loadAll(io, null);
        assertTrue(FontManager.getFontNames().isEmpty());
        assertNull(FontManager.getActiveFont());

        Path font = Path.of(FontManagerTest.class.getResource("/assets/schimgui/fonts/JetBrainsMonoNerdFontPropo-Regular.ttf").toURI());
        FontManager.loadAll(io, font.toString());
        assertEquals(List.of("JetBrainsMonoNerdFontPropo-Regular.ttf"), FontManager.getFontNames());
        // A true result shows the atlas accepted the font that was just added.
        assertTrue(io.getFonts().build());
        assertEquals(ImGuiLoader.FONT_SIZE, FontManager.getActiveFont().getFontSize());
        ImGui.destroyContext();
    }
}
