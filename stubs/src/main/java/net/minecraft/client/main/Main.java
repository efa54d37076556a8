// Stand-in for the Minecraft client's entry point: not the game's code.
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;

/**
 * Arguments: --backend opengl|vulkan (default opengl), --frames N (default 0: until the window
 * closes).
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) {
        boolean vulkan = false;
        int frames = 0;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--backend" -> vulkan = args[i + 1].equalsIgnoreCase("vulkan");
                case "--frames" -> frames = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        new Minecraft(vulkan).run(frames);
    }
}
