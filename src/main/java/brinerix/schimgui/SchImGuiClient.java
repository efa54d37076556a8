package brinerix.schimgui;

import brinerix.schimgui.theme.ImGuiTheme;

/**
 * Starts ImGui on first use rather than at client start, and disposes it when the game closes.
 */
public final class SchImGuiClient {
    private static boolean initialized = false;

    private SchImGuiClient() {}

    public static void ensureInitialized() {
        if (initialized) return;
        ImGuiLoader.initialize(new ImGuiTheme());
        initialized = true;
    }

    /**
     * Disposes only what ensureInitialized set up; ImGuiLoader.dispose itself runs once.
     */
    public static void shutdown() {
        if (initialized) ImGuiLoader.dispose();
    }
}
