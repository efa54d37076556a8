/*
 * Exposes GpuDevice's private backend field through a Mixin-generated getter, called by casting a
 * GpuDevice to this interface.
 */
package brinerix.schimgui.mixin.client;

import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GpuDevice.class)
public interface GpuDeviceAccessor {
    @Accessor("backend")
    GpuDeviceBackend schimgui$getBackend();
}
