package brinerix.schimgui.font;

import imgui.ImFont;
import imgui.ImGuiIO;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import brinerix.schimgui.ImGuiLoader;

/**
 * Loads the mod's fonts into ImGui's atlas and keeps the one deferred code is drawn with.
 */
public final class FontManager {
    private static final List<String> fontNames = new ArrayList<>();
    private static ImFont activeFont;

    private FontManager() {}

    /**
     * Adds the font file at bundledPath, when there is one, and makes it the active font.
     */
    public static void loadAll(ImGuiIO io, String bundledPath) {
        if (bundledPath == null) return;
        activeFont = io.getFonts().addFontFromFileTTF(bundledPath, ImGuiLoader.FONT_SIZE);
        fontNames.add(Path.of(bundledPath).getFileName().toString());
    }

    public static List<String> getFontNames() {
        return fontNames;
    }

    public static ImFont getActiveFont() {
        return activeFont;
    }
}
