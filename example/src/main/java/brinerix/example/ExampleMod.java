package brinerix.example;

import imgui.ImGui;
import imgui.type.ImString;

import brinerix.schimgui.ImGuiRenderer;

/**
 * An example client mod: each frame it defers a small window through SchImGui. Its mixins hook
 * the game's frame and forward the game's input through ImGuiInput.
 */
public final class ExampleMod {
    private static final ImString text = new ImString(64);
    private static int clicks = 0;

    private ExampleMod() {}

    public static void deferWindow() {
        ImGuiRenderer.defer(() -> {
            ImGui.setNextWindowPos(20, 20);
            ImGui.begin("Example mod");
            ImGui.text("Drawn by the example mod through SchImGui");
            ImGui.inputText("Text", text);
            if (ImGui.button("Click me")) clicks++;
            ImGui.sameLine();
            ImGui.text("Clicks: " + clicks);
            ImGui.end();
        });
    }
}
