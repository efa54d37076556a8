package brinerix.schimgui.mixin.client;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import brinerix.schimgui.SchImGuiClient;

/**
 * Disposes the mod's ImGui objects when the game closes, before the game destroys its device.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMixin {
    @Inject(method = "close", at = @At("HEAD"))
    private void schimgui$dispose(CallbackInfo ci) {
        SchImGuiClient.shutdown();
    }
}
