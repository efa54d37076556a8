/*
 * Exposes GpuSurface's private backend field through a Mixin-generated getter, called by casting a
 * GpuSurface to this interface.
 */
package brinerix.schimgui.mixin.client;

import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.backend.api.GpuSurfaceBackend;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GpuSurface.class)
public interface GpuSurfaceAccessor {
    @Accessor("backend")
    GpuSurfaceBackend schimgui$getBackend();
}
