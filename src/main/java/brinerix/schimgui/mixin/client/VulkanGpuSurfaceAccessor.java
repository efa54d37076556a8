/*
 * Reads VulkanGpuSurface's private swapchain state through Mixin-generated getters: the swapchain
 * images, the index of the image acquired for the current frame, the image format and the
 * swapchain's width and height.
 */
package brinerix.schimgui.mixin.client;

import com.mojang.renderpearl.backend.vulkan.VulkanGpuSurface;

import it.unimi.dsi.fastutil.longs.LongList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VulkanGpuSurface.class)
public interface VulkanGpuSurfaceAccessor {
    @Accessor("swapchainImages")
    LongList schimgui$getSwapchainImages();

    @Accessor("currentImageIndex")
    int schimgui$getCurrentImageIndex();

    @Accessor("swapchainImageFormat")
    int schimgui$getSwapchainImageFormat();

    @Accessor("swapchainWidth")
    int schimgui$getSwapchainWidth();

    @Accessor("swapchainHeight")
    int schimgui$getSwapchainHeight();
}
