package brinerix.schimgui.mixin.client;

import com.mojang.renderpearl.api.device.GpuSurface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import brinerix.schimgui.ImGuiRenderer;

/**
 * Draws the deferred UI over the finished frame, before its image is presented.
 */
@Mixin(GpuSurface.class)
public abstract class GpuSurfaceMixin {
    @Inject(method = "present", at = @At("HEAD"))
    private void schimgui$drawDeferred(CallbackInfo ci) {
        ImGuiRenderer.executeDeferred((GpuSurface) (Object) this);
    }
}
