/*
 * Drives the addon-facing ImGuiInput calls against a windowless ImGui context and checks what
 * ImGui reports afterwards. Keys are mapped from HID usage ids to ImGuiKey values, mouse buttons
 * are renumbered, and characters and wheel steps arrive. Input sent before a frame shows up in the
 * frame that follows, so each test sends its events first and then runs frame.
 */
package brinerix.schimgui;

import static org.junit.jupiter.api.Assertions.*;

import imgui.ImGui;
import imgui.flag.ImGuiKey;
import imgui.type.ImString;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The input API for addons, on an ImGui context without a window.
 */
class ImGuiInputTest {
    @BeforeAll
    static void context() {
        // One context serves all tests. ImGui's newFrame expects a non-negative display size and a
        // built font atlas, so both are set here once.
        ImGui.createContext();
        ImGui.getIO().setDisplaySize(800, 600);
        ImGui.getIO().getFonts().build();
        ImGuiInputHandler.init();
    }

    /**
     * Runs the code inside one ImGui frame. newFrame expects a positive delta time, so one
     * sixtieth of a second is set before every frame.
     */
    private static void frame(Runnable code) {
        ImGui.getIO().setDeltaTime(1f / 60f);
        ImGui.newFrame();
        code.run();
        ImGui.endFrame();
    }

    @Test
    void keysGoThroughTheKeyMapAndUnmappedOnesAreDropped() {
        ImGuiInput.onKey(4, 1);     // HID usage id of A
        ImGuiInput.onKey(600, 1);   // no mapping; 600 would be ImGuiKey.Keypad0 if passed on as is
        frame(() -> {
            assertTrue(ImGui.isKeyDown(ImGuiKey.A));
            assertFalse(ImGui.isKeyDown(ImGuiKey.Keypad0));
        });
        // Action 0 releases the key, so the next frame no longer reports A down.
        ImGuiInput.onKey(4, 0);
        frame(() -> assertFalse(ImGui.isKeyDown(ImGuiKey.A)));
    }

    @Test
    void mouseButtonsAreRenumberedAndOthersDropped() {
        // Each pair is the game's button number and the ImGui button it should arrive as: 1
        // becomes 0, 3 becomes 1 and 2 stays 2.
        for (int[] buttons : new int[][] {{1, 0}, {3, 1}, {2, 2}}) {
            ImGuiInput.onMouseButton(buttons[0], true);
            frame(() -> assertTrue(ImGui.isMouseDown(buttons[1]), "button " + buttons[0]));
            ImGuiInput.onMouseButton(buttons[0], false);
            // The empty frame lets the release take effect before the next button is pressed.
            frame(() -> {});
        }
        // Button 4 has no mapping, so none of ImGui's buttons 0 to 4 goes down.
        ImGuiInput.onMouseButton(4, true);
        frame(() -> {
            for (int button = 0; button < 5; button++) assertFalse(ImGui.isMouseDown(button));
        });
    }

    @Test
    void charactersAndWheelStepsReachImGui() {
        ImString text = new ImString(16);
        boolean[] active = {false};
        // The focus request only makes the field active on a later frame, so up to five frames are
        // run and the loop stops as soon as the field is active.
        for (int i = 0; i < 5 && !active[0]; i++) {
            frame(() -> {
                ImGui.begin("input");
                ImGui.setKeyboardFocusHere();
                ImGui.inputText("text", text);
                active[0] = ImGui.isItemActive();
                ImGui.end();
            });
        }
        // Both the char and the wheel step are queued before the frame, so the active field takes
        // the char and the frame reads one wheel step.
        ImGuiInput.onChar('x');
        ImGuiInput.onScroll(0f, 1f);
        frame(() -> {
            ImGui.begin("input");
            ImGui.inputText("text", text);
            ImGui.end();
            assertEquals(1f, ImGui.getIO().getMouseWheel());
        });
        // The buffer holds x only after the frame in which the field handled the input.
        assertEquals("x", text.get());
    }
}
