// Stand-in for the Minecraft client's renderer (renderpearl): not the game's code.
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.vulkan.VK11.*;

import com.mojang.renderpearl.backend.api.GpuDeviceBackend;

import java.nio.IntBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.sdl.SDLVulkan;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocatorCreateInfo;
import org.lwjgl.util.vma.VmaVulkanFunctions;
import org.lwjgl.vulkan.KHRSwapchain;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkQueueFamilyProperties;

/**
 * A Vulkan instance with the surface extensions SDL asks for, the first physical device that has
 * a graphics queue, a device with one graphics queue and swapchains, and a VMA allocator. SDL's
 * Vulkan library must be loaded (a window made with SDL_WINDOW_VULKAN) first.
 */
public class VulkanDevice implements GpuDeviceBackend {
    private final VkInstance instance;
    private final VkPhysicalDevice physicalDevice;
    private final VkDevice device;
    private final Queue graphicsQueue;
    private final long vma;

    public record Queue(VkQueue vkQueue, int queueFamilyIndex) {}

    public VulkanDevice() {
        try (MemoryStack stack = stackPush()) {
            VkApplicationInfo app = VkApplicationInfo.calloc(stack).sType$Default()
                    .pApplicationName(stack.UTF8("stand-in client")).apiVersion(VK_API_VERSION_1_1);
            PointerBuffer p = stack.mallocPointer(1);
            VkInstanceCreateInfo instanceInfo = VkInstanceCreateInfo.calloc(stack).sType$Default().pApplicationInfo(app)
                    .ppEnabledExtensionNames(SDLVulkan.SDL_Vulkan_GetInstanceExtensions());
            check(vkCreateInstance(instanceInfo, null, p), "vkCreateInstance");
            instance = new VkInstance(p.get(0), instanceInfo);

            IntBuffer count = stack.mallocInt(1);
            vkEnumeratePhysicalDevices(instance, count, null);
            PointerBuffer devices = stack.mallocPointer(count.get(0));
            vkEnumeratePhysicalDevices(instance, count, devices);
            VkPhysicalDevice chosen = null;
            int family = -1;
            for (int i = 0; i < devices.capacity() && chosen == null; i++) {
                VkPhysicalDevice candidate = new VkPhysicalDevice(devices.get(i), instance);
                vkGetPhysicalDeviceQueueFamilyProperties(candidate, count, null);
                VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.malloc(count.get(0), stack);
                vkGetPhysicalDeviceQueueFamilyProperties(candidate, count, families);
                for (int f = 0; f < families.capacity() && chosen == null; f++) {
                    if ((families.get(f).queueFlags() & VK_QUEUE_GRAPHICS_BIT) != 0) {
                        chosen = candidate;
                        family = f;
                    }
                }
            }
            if (chosen == null) throw new IllegalStateException("No Vulkan device with a graphics queue");
            physicalDevice = chosen;

            VkDeviceQueueCreateInfo.Buffer queueInfo = VkDeviceQueueCreateInfo.calloc(1, stack).sType$Default()
                    .queueFamilyIndex(family).pQueuePriorities(stack.floats(1f));
            VkDeviceCreateInfo deviceInfo = VkDeviceCreateInfo.calloc(stack).sType$Default().pQueueCreateInfos(queueInfo)
                    .ppEnabledExtensionNames(stack.pointers(stack.UTF8(KHRSwapchain.VK_KHR_SWAPCHAIN_EXTENSION_NAME)));
            check(vkCreateDevice(physicalDevice, deviceInfo, null, p), "vkCreateDevice");
            device = new VkDevice(p.get(0), physicalDevice, deviceInfo, VK_API_VERSION_1_1);
            vkGetDeviceQueue(device, family, 0, p);
            graphicsQueue = new Queue(new VkQueue(p.get(0), device), family);

            check(Vma.vmaCreateAllocator(VmaAllocatorCreateInfo.calloc(stack).physicalDevice(physicalDevice)
                    .device(device).instance(instance).vulkanApiVersion(VK_API_VERSION_1_1)
                    .pVulkanFunctions(VmaVulkanFunctions.calloc(stack).set(instance, device)), p), "vmaCreateAllocator");
            vma = p.get(0);
        }
    }

    static void check(int result, String call) {
        if (result < 0) throw new IllegalStateException(call + " failed: " + result);
    }

    public VkInstance instance() {
        return instance;
    }

    public VkPhysicalDevice physicalDevice() {
        return physicalDevice;
    }

    public VkDevice vkDevice() {
        return device;
    }

    public long vma() {
        return vma;
    }

    public Queue graphicsQueue() {
        return graphicsQueue;
    }

    @Override
    public void close() {
        Vma.vmaDestroyAllocator(vma);
        vkDestroyDevice(device, null);
        vkDestroyInstance(instance, null);
    }
}
