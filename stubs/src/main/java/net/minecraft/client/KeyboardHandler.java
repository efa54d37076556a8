// Stand-in for the Minecraft client: not the game's code.
package net.minecraft.client;

/**
 * Keys and typed text as the game's event loop reports them; the stand-in game does nothing with
 * them.
 */
public class KeyboardHandler {
    /**
     * @param key    the SDL scancode, which is the key's USB HID usage id
     * @param action 0 for release, 1 for press
     */
    public void keyPress(int key, int action) {
    }

    public void charTyped(String text) {
    }
}
