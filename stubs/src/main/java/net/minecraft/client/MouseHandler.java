// Stand-in for the Minecraft client: not the game's code.
package net.minecraft.client;

/**
 * The mouse as the game's event loop reports it: position in window coordinates; presses and
 * wheel steps are the game's to handle, and the stand-in game does nothing with them.
 */
public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void onMove(double x, double y) {
        xpos = x;
        ypos = y;
    }

    /**
     * @param button SDL numbering: 1 left, 2 middle, 3 right
     */
    public void onPress(int button, boolean down) {
    }

    public void onScroll(double dx, double dy) {
    }
}
