package brinerix.schimgui.theme;

import imgui.ImGui;

/**
 * The mod's ImGui style: ImGui's dark colours.
 */
public class ImGuiTheme {
    public void apply() {
        ImGui.styleColorsDark();
    }
}
