package brinerix.schimgui;

import imgui.ImGui;
import imgui.flag.ImGuiKey;
import imgui.flag.ImGuiMouseButton;

/**
 * Public input API for mods that manage their own input handling.
 *
 * <p>Addons that take over input (e.g., game controller support, touch input)
 * can inject events through these methods. Events are passed straight to
 * ImGui's IO layer.
 */
public class ImGuiInput {

    /**
     * Feed a typed character directly into ImGui's input buffer.
     * Use for touch keyboards, virtual keyboards, or non-keyboard text input.
     */
    public static void onChar(char c) {
        // Only a character is queued; no key down or key up event is generated for it.
        ImGui.getIO().addInputCharacter(c);
    }

    /**
     * Feed a key event, translating the key code through {@link ImGuiInputHandler#toImGuiKey(int)}.
     * Keys without a mapping are ignored.
     *
     * @param mcKey  the key code to translate
     * @param action 0 for release, anything else for press/repeat
     */
    public static void onKey(int mcKey, int action) {
        int key = ImGuiInputHandler.toImGuiKey(mcKey);
        // ImGuiKey.None is what toImGuiKey returns for unmapped codes, so both the press and the
        // release of an unmapped key are dropped here.
        if (key != ImGuiKey.None) {
            ImGui.getIO().addKeyEvent(key, action != 0);
        }
    }

    /**
     * Inject a scroll event from non-mouse input (e.g., gamepad triggers).
     *
     * @param dx horizontal scroll delta
     * @param dy vertical scroll delta
     */
    public static void onScroll(float dx, float dy) {
        ImGui.getIO().addMouseWheelEvent(dx, dy);
    }

    /**
     * Inject a mouse button event from non-mouse input (e.g., gamepad buttons).
     *
     * @param mouseButton 1=left, 3=right, 2=middle; other values are ignored
     * @param down        true for press, false for release
     */
    public static void onMouseButton(int mouseButton, boolean down) {
        // ImGui expects 0 for left, 1 for right and 2 for middle. Zero, negative values and values
        // above 3 are dropped without an event.
        int imguiButton;
        if (mouseButton == 1) imguiButton = ImGuiMouseButton.Left;
        else if (mouseButton == 3) imguiButton = ImGuiMouseButton.Right;
        else if (mouseButton == 2) imguiButton = ImGuiMouseButton.Middle;
        else return;

        ImGui.getIO().addMouseButtonEvent(imguiButton, down);
    }
}
