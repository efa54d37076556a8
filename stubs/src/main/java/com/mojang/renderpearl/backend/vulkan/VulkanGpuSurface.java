// Stand-in for the Minecraft client's renderer (renderpearl): not the game's code.
package com.mojang.renderpearl.backend.vulkan;

import static com.mojang.renderpearl.backend.vulkan.VulkanDevice.check;
import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.KHRSurface.*;
import static org.lwjgl.vulkan.KHRSwapchain.*;
import static org.lwjgl.vulkan.VK10.*;

import com.mojang.blaze3d.platform.Window;
import com.mojang.renderpearl.backend.api.GpuSurfaceBackend;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.sdl.SDLError;
import org.lwjgl.sdl.SDLVulkan;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VkClearColorValue;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkFenceCreateInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkImageSubresourceRange;
import org.lwjgl.vulkan.VkPresentInfoKHR;
import org.lwjgl.vulkan.VkSubmitInfo;
import org.lwjgl.vulkan.VkSurfaceCapabilitiesKHR;
import org.lwjgl.vulkan.VkSurfaceFormatKHR;
import org.lwjgl.vulkan.VkSwapchainCreateInfoKHR;

/**
 * The window's SDL3 Vulkan surface and a swapchain on it. Each frame acquires an image, clears it
 * and leaves it in PRESENT_SRC layout; present() shows it. All work is waited for on the host.
 */
public class VulkanGpuSurface implements GpuSurfaceBackend {
    private final VulkanDevice device;
    private final long surface;
    private final long swapchain;
    private final LongList swapchainImages = new LongArrayList();
    private int currentImageIndex = -1;
    private final int swapchainImageFormat;
    private final int swapchainWidth;
    private final int swapchainHeight;
    private final long commandPool;
    private final VkCommandBuffer commandBuffer;
    private final long fence;

    public VulkanGpuSurface(VulkanDevice device, Window window) {
        this.device = device;
        try (MemoryStack stack = stackPush()) {
            LongBuffer p = stack.mallocLong(1);
            if (!SDLVulkan.SDL_Vulkan_CreateSurface(window.handle(), device.instance(), null, p)) {
                throw new IllegalStateException("SDL_Vulkan_CreateSurface: " + SDLError.SDL_GetError());
            }
            surface = p.get(0);

            VkSurfaceCapabilitiesKHR caps = VkSurfaceCapabilitiesKHR.malloc(stack);
            vkGetPhysicalDeviceSurfaceCapabilitiesKHR(device.physicalDevice(), surface, caps);
            IntBuffer count = stack.mallocInt(1);
            vkGetPhysicalDeviceSurfaceFormatsKHR(device.physicalDevice(), surface, count, null);
            VkSurfaceFormatKHR.Buffer formats = VkSurfaceFormatKHR.malloc(count.get(0), stack);
            vkGetPhysicalDeviceSurfaceFormatsKHR(device.physicalDevice(), surface, count, formats);
            // The game draws in UNORM where the surface offers it, so colours are written as given.
            VkSurfaceFormatKHR format = formats.get(0);
            for (VkSurfaceFormatKHR offered : formats) {
                if (offered.format() == VK_FORMAT_B8G8R8A8_UNORM) format = offered;
            }
            swapchainImageFormat = format.format();
            // A current width of 0xFFFFFFFF leaves the size to the swapchain.
            boolean fixed = caps.currentExtent().width() != -1;
            swapchainWidth = fixed ? caps.currentExtent().width() : window.getWidth();
            swapchainHeight = fixed ? caps.currentExtent().height() : window.getHeight();

            VkSwapchainCreateInfoKHR swapchainInfo = VkSwapchainCreateInfoKHR.calloc(stack).sType$Default()
                    .surface(surface).minImageCount(caps.minImageCount())
                    .imageFormat(swapchainImageFormat).imageColorSpace(format.colorSpace())
                    .imageExtent(e -> e.set(swapchainWidth, swapchainHeight)).imageArrayLayers(1)
                    .imageUsage(VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT | VK_IMAGE_USAGE_TRANSFER_DST_BIT)
                    .imageSharingMode(VK_SHARING_MODE_EXCLUSIVE).preTransform(caps.currentTransform())
                    .compositeAlpha(Integer.lowestOneBit(caps.supportedCompositeAlpha()))
                    .presentMode(VK_PRESENT_MODE_FIFO_KHR).clipped(true);
            check(vkCreateSwapchainKHR(device.vkDevice(), swapchainInfo, null, p), "vkCreateSwapchainKHR");
            swapchain = p.get(0);
            vkGetSwapchainImagesKHR(device.vkDevice(), swapchain, count, null);
            LongBuffer images = stack.mallocLong(count.get(0));
            vkGetSwapchainImagesKHR(device.vkDevice(), swapchain, count, images);
            for (int i = 0; i < images.capacity(); i++) swapchainImages.add(images.get(i));

            check(vkCreateCommandPool(device.vkDevice(), VkCommandPoolCreateInfo.calloc(stack).sType$Default()
                    .queueFamilyIndex(device.graphicsQueue().queueFamilyIndex()), null, p), "vkCreateCommandPool");
            commandPool = p.get(0);
            PointerBuffer buffer = stack.mallocPointer(1);
            check(vkAllocateCommandBuffers(device.vkDevice(), VkCommandBufferAllocateInfo.calloc(stack).sType$Default()
                    .commandPool(commandPool).level(VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(1), buffer),
                    "vkAllocateCommandBuffers");
            commandBuffer = new VkCommandBuffer(buffer.get(0), device.vkDevice());
            check(vkCreateFence(device.vkDevice(), VkFenceCreateInfo.calloc(stack).sType$Default(), null, p), "vkCreateFence");
            fence = p.get(0);
        }
    }

    @Override
    public void clear(float red, float green, float blue) {
        try (MemoryStack stack = stackPush()) {
            IntBuffer index = stack.mallocInt(1);
            check(vkAcquireNextImageKHR(device.vkDevice(), swapchain, Long.MAX_VALUE, VK_NULL_HANDLE, fence, index),
                    "vkAcquireNextImageKHR");
            awaitFence();
            currentImageIndex = index.get(0);
            long image = swapchainImages.getLong(currentImageIndex);

            vkResetCommandPool(device.vkDevice(), commandPool, 0);
            vkBeginCommandBuffer(commandBuffer, VkCommandBufferBeginInfo.calloc(stack).sType$Default()
                    .flags(VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT));
            VkImageSubresourceRange range = VkImageSubresourceRange.calloc(stack)
                    .aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).levelCount(1).layerCount(1);
            transition(stack, image, range, VK_IMAGE_LAYOUT_UNDEFINED, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                    0, VK_ACCESS_TRANSFER_WRITE_BIT);
            VkClearColorValue colour = VkClearColorValue.calloc(stack).float32(stack.floats(red, green, blue, 1f));
            vkCmdClearColorImage(commandBuffer, image, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, colour, range);
            transition(stack, image, range, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, VK_IMAGE_LAYOUT_PRESENT_SRC_KHR,
                    VK_ACCESS_TRANSFER_WRITE_BIT, VK_ACCESS_MEMORY_READ_BIT);
            vkEndCommandBuffer(commandBuffer);

            check(vkQueueSubmit(device.graphicsQueue().vkQueue(), VkSubmitInfo.calloc(stack).sType$Default()
                    .pCommandBuffers(stack.pointers(commandBuffer)), fence), "vkQueueSubmit");
            awaitFence();
        }
    }

    private void transition(MemoryStack stack, long image, VkImageSubresourceRange range, int oldLayout,
                            int newLayout, int srcAccess, int dstAccess) {
        VkImageMemoryBarrier.Buffer barrier = VkImageMemoryBarrier.calloc(1, stack).sType$Default()
                .srcAccessMask(srcAccess).dstAccessMask(dstAccess).oldLayout(oldLayout).newLayout(newLayout)
                .srcQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED).dstQueueFamilyIndex(VK_QUEUE_FAMILY_IGNORED)
                .image(image).subresourceRange(range);
        vkCmdPipelineBarrier(commandBuffer, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT, VK_PIPELINE_STAGE_ALL_COMMANDS_BIT,
                0, null, null, barrier);
    }

    private void awaitFence() {
        vkWaitForFences(device.vkDevice(), fence, true, Long.MAX_VALUE);
        vkResetFences(device.vkDevice(), fence);
    }

    @Override
    public void present() {
        try (MemoryStack stack = stackPush()) {
            check(vkQueuePresentKHR(device.graphicsQueue().vkQueue(), VkPresentInfoKHR.calloc(stack).sType$Default()
                    .swapchainCount(1).pSwapchains(stack.longs(swapchain)).pImageIndices(stack.ints(currentImageIndex))),
                    "vkQueuePresentKHR");
        }
    }

    @Override
    public void close() {
        vkDeviceWaitIdle(device.vkDevice());
        vkDestroyFence(device.vkDevice(), fence, null);
        vkDestroyCommandPool(device.vkDevice(), commandPool, null);
        vkDestroySwapchainKHR(device.vkDevice(), swapchain, null);
        SDLVulkan.SDL_Vulkan_DestroySurface(device.instance(), surface, null);
    }
}
