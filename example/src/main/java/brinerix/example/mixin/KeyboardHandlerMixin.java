/*
 * Forwards the game's keyboard input into ImGuiInput at the head of the game's own handlers, so
 * ImGui sees each key event and each typed string before the game does. Neither hook cancels, so
 * the game still handles every event afterwards.
 */
package brinerix.example.mixin;

import net.minecraft.client.KeyboardHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import brinerix.schimgui.ImGuiInput;

@Mixin(KeyboardHandler.class)
public abstract class KeyboardHandlerMixin {
    @Inject(method = "keyPress", at = @At("HEAD"))
    private void example$forwardKey(int key, int action, CallbackInfo ci) {
        ImGuiInput.onKey(key, action);
    }

    @Inject(method = "charTyped", at = @At("HEAD"))
    private void example$forwardText(String text, CallbackInfo ci) {
        // Typed text is split into Java chars with one onChar call each, so a character outside
        // the Basic Multilingual Plane arrives as two surrogate calls.
        for (char c : text.toCharArray()) ImGuiInput.onChar(c);
    }
}
