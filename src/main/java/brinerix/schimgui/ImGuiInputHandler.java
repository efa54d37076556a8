package brinerix.schimgui;

import com.mojang.blaze3d.platform.Window;

import imgui.ImGui;
import imgui.ImGuiIO;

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
     * Maps key codes to ImGuiKey values. It is filled once by init, and looking up any absent code
     * yields 0.
     */
    private static final Map<Integer, Integer> KEY_MAP = new HashMap<>();
    /**
     * Seconds at the previous newFrame. It stays -1 until the first frame, which gets a fixed step
     * of 1/60 s instead.
     */
    private static double lastTime = -1;

    private ImGuiInputHandler() {}

    public static void init() {
        buildKeyMap();
    }

    /**
     * Call at the start of each ImGui frame (before ImGui.newFrame).
     */
    public static void newFrame() {
        ImGuiIO io = ImGui.getIO();
        Window window = Minecraft.getInstance().getWindow();

        // Framebuffer size in pixels versus logical screen size. A framebuffer width of 2560 with
        // a logical width of 1280 gives a framebuffer scale of 2.0.
        int fbW = window.getWidth();
        int fbH = window.getHeight();
        int logicalW = window.getScreenWidth();
        int logicalH = window.getScreenHeight();
        // A zero or negative logical size falls back to the framebuffer size. This keeps the scale
        // division below from dividing by zero, and the scale comes out as 1.
        if (logicalW <= 0) logicalW = fbW;
        if (logicalH <= 0) logicalH = fbH;

        io.setDisplaySize(logicalW, logicalH);
        io.setDisplayFramebufferScale(
            (float) fbW / logicalW,
            (float) fbH / logicalH
        );

        // Delta time (for animations — must be > 0)
        double now = System.nanoTime() / 1_000_000_000.0;
        // Clamped to at least 0.1 ms, so two calls within the same timer tick never hand ImGui a
        // zero step.
        io.setDeltaTime(lastTime > 0 ? (float) Math.max(0.0001, now - lastTime) : 1f / 60f);
        lastTime = now;

        // Mouse position (in window coordinates, not framebuffer)
        MouseHandler mouse = Minecraft.getInstance().mouseHandler;
        // This is queued as an event, so it must come before ImGui.newFrame to count for this
        // frame.
        io.addMousePosEvent((float) mouse.xpos(), (float) mouse.ypos());
    }

    /**
     * Returns 0 for unmapped codes, and callers treat 0 as no key.
     */
    public static int toImGuiKey(int mcKey) {
        return KEY_MAP.getOrDefault(mcKey, 0);
    }

    private static void buildKeyMap() {
        // Makes repeated init calls a no-op, so the entries are put only once.
        if (!KEY_MAP.isEmpty()) return;

        // Navigation and control keys
        KEY_MAP.put(43, 512);  // Tab
        KEY_MAP.put(80, 513);  // Left arrow
        KEY_MAP.put(79, 514);  // Right arrow
        KEY_MAP.put(82, 515);  // Up arrow
        KEY_MAP.put(81, 516);  // Down arrow
        KEY_MAP.put(75, 517);  // Page up
        KEY_MAP.put(78, 518);  // Page down
        KEY_MAP.put(74, 519);  // Home
        KEY_MAP.put(77, 520);  // End
        KEY_MAP.put(73, 521);  // Insert
        KEY_MAP.put(76, 522);  // Delete
        KEY_MAP.put(42, 523);  // Backspace
        KEY_MAP.put(44, 524);  // Space
        KEY_MAP.put(40, 525);  // Enter
        KEY_MAP.put(41, 526);  // Escape

        // Punctuation and lock keys
        KEY_MAP.put(52, 584);
        KEY_MAP.put(54, 585);
        KEY_MAP.put(45, 586);
        KEY_MAP.put(55, 587);
        KEY_MAP.put(56, 588);
        KEY_MAP.put(51, 589);
        KEY_MAP.put(46, 590);
        KEY_MAP.put(47, 591);
        KEY_MAP.put(49, 592);
        KEY_MAP.put(48, 593);
        KEY_MAP.put(53, 594);
        KEY_MAP.put(57, 595);
        KEY_MAP.put(71, 596);
        KEY_MAP.put(83, 597);
        KEY_MAP.put(70, 598);
        KEY_MAP.put(72, 599);

        // Digits
        KEY_MAP.put(39, 536);
        KEY_MAP.put(30, 537);
        KEY_MAP.put(31, 538);
        KEY_MAP.put(32, 539);
        KEY_MAP.put(33, 540);
        KEY_MAP.put(34, 541);
        KEY_MAP.put(35, 542);
        KEY_MAP.put(36, 543);
        KEY_MAP.put(37, 544);
        KEY_MAP.put(38, 545);

        // Letters A-Z
        KEY_MAP.put(4, 546);
        KEY_MAP.put(5, 547);
        KEY_MAP.put(6, 548);
        KEY_MAP.put(7, 549);
        KEY_MAP.put(8, 550);
        KEY_MAP.put(9, 551);
        KEY_MAP.put(10, 552);
        KEY_MAP.put(11, 553);
        KEY_MAP.put(12, 554);
        KEY_MAP.put(13, 555);
        KEY_MAP.put(14, 556);
        KEY_MAP.put(15, 557);
        KEY_MAP.put(16, 558);
        KEY_MAP.put(17, 559);
        KEY_MAP.put(18, 560);
        KEY_MAP.put(19, 561);
        KEY_MAP.put(20, 562);
        KEY_MAP.put(21, 563);
        KEY_MAP.put(22, 564);
        KEY_MAP.put(23, 565);
        KEY_MAP.put(24, 566);
        KEY_MAP.put(25, 567);
        KEY_MAP.put(26, 568);
        KEY_MAP.put(27, 569);
        KEY_MAP.put(28, 570);
        KEY_MAP.put(29, 571);

        // Function keys F1-F12
        KEY_MAP.put(58, 572);
        KEY_MAP.put(59, 573);
        KEY_MAP.put(60, 574);
        KEY_MAP.put(61, 575);
        KEY_MAP.put(62, 576);
        KEY_MAP.put(63, 577);
        KEY_MAP.put(64, 578);
        KEY_MAP.put(65, 579);
        KEY_MAP.put(66, 580);
        KEY_MAP.put(67, 581);
        KEY_MAP.put(68, 582);
        KEY_MAP.put(69, 583);

        // Numpad
        KEY_MAP.put(98, 600);
        KEY_MAP.put(89, 601);
        KEY_MAP.put(90, 602);
        KEY_MAP.put(91, 603);
        KEY_MAP.put(92, 604);
        KEY_MAP.put(93, 605);
        KEY_MAP.put(94, 606);
        KEY_MAP.put(95, 607);
        KEY_MAP.put(96, 608);
        KEY_MAP.put(97, 609);
        KEY_MAP.put(88, 615);
        KEY_MAP.put(103, 616);
        KEY_MAP.put(220, 610);
        KEY_MAP.put(87, 614);
        KEY_MAP.put(85, 612);

        // Modifiers
        KEY_MAP.put(225, 528);
        KEY_MAP.put(229, 532);
        KEY_MAP.put(224, 527);
        KEY_MAP.put(228, 531);
        KEY_MAP.put(226, 529);
        KEY_MAP.put(230, 533);
        KEY_MAP.put(227, 530);
        KEY_MAP.put(231, 534);
    }
}
