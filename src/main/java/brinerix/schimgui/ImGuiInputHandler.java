/*
 * Each frame, newFrame writes the window's scaled size, the framebuffer-to-scaled ratio, the time
 * since its previous call and the cursor position into ImGui's IO. toImGuiKey translates incoming
 * key codes through a static table that init fills. The table and the last timestamp are static
 * state shared by every caller. init must run before lookups return anything but ImGuiKey.None,
 * and newFrame must run once per frame, before ImGui.newFrame, so the delta time and input stay
 * current.
 */
package brinerix.schimgui;

import com.mojang.blaze3d.platform.Window;

import imgui.ImGui;
import imgui.ImGuiIO;
import imgui.flag.ImGuiKey;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

/**
 * Feeds display size, delta time and mouse position into ImGui's IO layer each frame,
 * and translates key codes (USB HID usage ids) to ImGuiKey values.
 */
public final class ImGuiInputHandler {

    /**
     * Key code to ImGuiKey table. It stays empty until init runs and is only written by
     * buildKeyMap.
     */
    private static final Map<Integer, Integer> KEY_MAP = new HashMap<>();
    /**
     * Seconds from System.nanoTime at the previous newFrame call. The value -1 means no frame has
     * run yet.
     */
    private static double lastTime = -1;

    private ImGuiInputHandler() {}

    /**
     * Until this runs, every code maps to ImGuiKey.None, so key events passed through
     * ImGuiInput.onKey are dropped.
     */
    public static void init() {
        buildKeyMap();
    }

    /**
     * Call at the start of each ImGui frame (before ImGui.newFrame).
     */
    public static void newFrame() {
        ImGuiIO io = ImGui.getIO();
        Window window = Minecraft.getInstance().getWindow();

        // Framebuffer pixels and the scaled window size are read separately. ImGui lays out in the
        // scaled size and multiplies by their ratio to reach pixels.
        int fbW = window.getWidth();
        int fbH = window.getHeight();
        int logicalW = window.getScreenWidth();
        int logicalH = window.getScreenHeight();
        // A non-positive scaled size falls back to the framebuffer size, which gives a scale of 1
        // on that axis.
        if (logicalW <= 0) logicalW = fbW;
        if (logicalH <= 0) logicalH = fbH;

        io.setDisplaySize(logicalW, logicalH);
        // For example, a 2560x1440 framebuffer with a 1280x720 scaled size gives a display size of
        // 1280x720 and a scale of 2.0 on each axis.
        io.setDisplayFramebufferScale(
            (float) fbW / logicalW,
            (float) fbH / logicalH
        );

        // Delta time (for animations — must be > 0)
        double now = System.nanoTime() / 1_000_000_000.0;
        // The first call, with lastTime still -1, reports 1/60 s. Later calls report the real
        // elapsed seconds, floored at 0.0001 so two calls with the same timestamp still give a
        // positive delta; calls 16 ms apart give 0.016.
        io.setDeltaTime(lastTime > 0 ? (float) Math.max(0.0001, now - lastTime) : 1f / 60f);
        lastTime = now;

        // Mouse position (in window coordinates, not framebuffer)
        MouseHandler mouse = Minecraft.getInstance().mouseHandler;
        // This queues a position event that ImGui applies during ImGui.newFrame.
        io.addMousePosEvent((float) mouse.xpos(), (float) mouse.ypos());
    }

    /**
     * Returns ImGuiKey.None (0) for unmapped codes, and callers treat it as no key.
     */
    public static int toImGuiKey(int mcKey) {
        // Any code with no entry, negative ones included, yields ImGuiKey.None; for example 4
        // gives ImGuiKey.A, while 0 gives None.
        return KEY_MAP.getOrDefault(mcKey, ImGuiKey.None);
    }

    private static void buildKeyMap() {
        // The emptiness check means a second init keeps the existing entries and adds nothing.
        if (!KEY_MAP.isEmpty()) return;

        // Navigation and control keys
        KEY_MAP.put(43, ImGuiKey.Tab);
        KEY_MAP.put(80, ImGuiKey.LeftArrow);
        KEY_MAP.put(79, ImGuiKey.RightArrow);
        KEY_MAP.put(82, ImGuiKey.UpArrow);
        KEY_MAP.put(81, ImGuiKey.DownArrow);
        KEY_MAP.put(75, ImGuiKey.PageUp);
        KEY_MAP.put(78, ImGuiKey.PageDown);
        KEY_MAP.put(74, ImGuiKey.Home);
        KEY_MAP.put(77, ImGuiKey.End);
        KEY_MAP.put(73, ImGuiKey.Insert);
        KEY_MAP.put(76, ImGuiKey.Delete);
        KEY_MAP.put(42, ImGuiKey.Backspace);
        KEY_MAP.put(44, ImGuiKey.Space);
        KEY_MAP.put(40, ImGuiKey.Enter);
        KEY_MAP.put(41, ImGuiKey.Escape);

        // Punctuation and lock keys
        KEY_MAP.put(52, ImGuiKey.Apostrophe);
        KEY_MAP.put(54, ImGuiKey.Comma);
        KEY_MAP.put(45, ImGuiKey.Minus);
        KEY_MAP.put(55, ImGuiKey.Period);
        KEY_MAP.put(56, ImGuiKey.Slash);
        KEY_MAP.put(51, ImGuiKey.Semicolon);
        KEY_MAP.put(46, ImGuiKey.Equal);
        KEY_MAP.put(47, ImGuiKey.LeftBracket);
        KEY_MAP.put(49, ImGuiKey.Backslash);
        KEY_MAP.put(48, ImGuiKey.RightBracket);
        KEY_MAP.put(53, ImGuiKey.GraveAccent);
        KEY_MAP.put(57, ImGuiKey.CapsLock);
        KEY_MAP.put(71, ImGuiKey.ScrollLock);
        KEY_MAP.put(83, ImGuiKey.NumLock);
        KEY_MAP.put(70, ImGuiKey.PrintScreen);
        KEY_MAP.put(72, ImGuiKey.Pause);

        // Digits
        KEY_MAP.put(39, ImGuiKey._0);
        // Digits 1 to 9 take consecutive codes 30 to 38, and 0 comes after 9 at 39.
        KEY_MAP.put(30, ImGuiKey._1);
        KEY_MAP.put(31, ImGuiKey._2);
        KEY_MAP.put(32, ImGuiKey._3);
        KEY_MAP.put(33, ImGuiKey._4);
        KEY_MAP.put(34, ImGuiKey._5);
        KEY_MAP.put(35, ImGuiKey._6);
        KEY_MAP.put(36, ImGuiKey._7);
        KEY_MAP.put(37, ImGuiKey._8);
        KEY_MAP.put(38, ImGuiKey._9);

        // Letters A-Z
        KEY_MAP.put(4, ImGuiKey.A);
        // Letters take consecutive codes 4 to 29 in alphabetical order, so code 4 + n maps to the
        // n-th letter counting from A at 0.
        KEY_MAP.put(5, ImGuiKey.B);
        KEY_MAP.put(6, ImGuiKey.C);
        KEY_MAP.put(7, ImGuiKey.D);
        KEY_MAP.put(8, ImGuiKey.E);
        KEY_MAP.put(9, ImGuiKey.F);
        KEY_MAP.put(10, ImGuiKey.G);
        KEY_MAP.put(11, ImGuiKey.H);
        KEY_MAP.put(12, ImGuiKey.I);
        KEY_MAP.put(13, ImGuiKey.J);
        KEY_MAP.put(14, ImGuiKey.K);
        KEY_MAP.put(15, ImGuiKey.L);
        KEY_MAP.put(16, ImGuiKey.M);
        KEY_MAP.put(17, ImGuiKey.N);
        KEY_MAP.put(18, ImGuiKey.O);
        KEY_MAP.put(19, ImGuiKey.P);
        KEY_MAP.put(20, ImGuiKey.Q);
        KEY_MAP.put(21, ImGuiKey.R);
        KEY_MAP.put(22, ImGuiKey.S);
        KEY_MAP.put(23, ImGuiKey.T);
        KEY_MAP.put(24, ImGuiKey.U);
        KEY_MAP.put(25, ImGuiKey.V);
        KEY_MAP.put(26, ImGuiKey.W);
        KEY_MAP.put(27, ImGuiKey.X);
        KEY_MAP.put(28, ImGuiKey.Y);
        KEY_MAP.put(29, ImGuiKey.Z);

        // Function keys F1-F12
        KEY_MAP.put(58, ImGuiKey.F1);
        KEY_MAP.put(59, ImGuiKey.F2);
        KEY_MAP.put(60, ImGuiKey.F3);
        KEY_MAP.put(61, ImGuiKey.F4);
        KEY_MAP.put(62, ImGuiKey.F5);
        KEY_MAP.put(63, ImGuiKey.F6);
        KEY_MAP.put(64, ImGuiKey.F7);
        KEY_MAP.put(65, ImGuiKey.F8);
        KEY_MAP.put(66, ImGuiKey.F9);
        KEY_MAP.put(67, ImGuiKey.F10);
        KEY_MAP.put(68, ImGuiKey.F11);
        KEY_MAP.put(69, ImGuiKey.F12);

        // Numpad
        KEY_MAP.put(98, ImGuiKey.Keypad0);
        KEY_MAP.put(89, ImGuiKey.Keypad1);
        KEY_MAP.put(90, ImGuiKey.Keypad2);
        KEY_MAP.put(91, ImGuiKey.Keypad3);
        KEY_MAP.put(92, ImGuiKey.Keypad4);
        KEY_MAP.put(93, ImGuiKey.Keypad5);
        KEY_MAP.put(94, ImGuiKey.Keypad6);
        KEY_MAP.put(95, ImGuiKey.Keypad7);
        KEY_MAP.put(96, ImGuiKey.Keypad8);
        KEY_MAP.put(97, ImGuiKey.Keypad9);
        KEY_MAP.put(88, ImGuiKey.KeypadEnter);
        KEY_MAP.put(103, ImGuiKey.KeypadEqual);
        KEY_MAP.put(220, ImGuiKey.KeypadDecimal);
        KEY_MAP.put(87, ImGuiKey.KeypadAdd);
        KEY_MAP.put(85, ImGuiKey.KeypadMultiply);

        // Modifiers
        KEY_MAP.put(225, ImGuiKey.LeftShift);
        // Left modifiers use codes 224 to 227 in the order Ctrl, Shift, Alt, Super, and each right
        // key is its left counterpart plus 4.
        KEY_MAP.put(229, ImGuiKey.RightShift);
        KEY_MAP.put(224, ImGuiKey.LeftCtrl);
        KEY_MAP.put(228, ImGuiKey.RightCtrl);
        KEY_MAP.put(226, ImGuiKey.LeftAlt);
        KEY_MAP.put(230, ImGuiKey.RightAlt);
        KEY_MAP.put(227, ImGuiKey.LeftSuper);
        KEY_MAP.put(231, ImGuiKey.RightSuper);
    }
}
