/*
 * Forwards the game's mouse button presses and scroll steps into ImGuiInput at the head of the
 * game's handlers. Neither hook cancels, so the game still handles each event after ImGui has seen
 * it.
 */
package brinerix.example.mixin;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import brinerix.schimgui.ImGuiInput;

@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {
    @Inject(method = "onPress", at = @At("HEAD"))
    private void example$forwardButton(int button, boolean down, CallbackInfo ci) {
        ImGuiInput.onMouseButton(button, down);
    }

    @Inject(method = "onScroll", at = @At("HEAD"))
    private void example$forwardScroll(double dx, double dy, CallbackInfo ci) {
        // ImGuiInput takes floats, so the game's double scroll offsets are narrowed here.
        ImGuiInput.onScroll((float) dx, (float) dy);
    }
}
