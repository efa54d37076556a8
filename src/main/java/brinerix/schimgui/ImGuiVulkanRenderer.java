/*
 * Draws ImGui's per-frame geometry on top of the current swapchain image of a Vulkan-backed
 * surface, using static Vulkan objects that every call shares. init takes the device and VMA
 * allocator from the host's GpuDevice and builds the layouts, descriptor set, command pool, fence
 * and font atlas texture; it sets ready only if every step succeeds. Each renderDrawData call
 * rebuilds the render pass and pipeline when the swapchain format changes, and copies all vertex
 * and index lists into growable host-visible buffers. It then records one command buffer that
 * moves the image from present layout to color attachment and back, and blocks until the queue is
 * idle. Framebuffers are cached per swapchain image, and dispose waits for the device before
 * releasing the objects created here.
 */
package brinerix.schimgui;

import static org.lwjgl.system.MemoryStack.stackPush;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.device.GpuSurface;
import com.mojang.renderpearl.backend.api.GpuSurfaceBackend;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import imgui.ImDrawData;
import imgui.ImFontAtlas;
import imgui.ImGui;
import imgui.ImVec4;
import imgui.type.ImInt;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongList;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.util.shaderc.Shaderc;
import org.lwjgl.util.vma.Vma;
import org.lwjgl.util.vma.VmaAllocationCreateInfo;
import org.lwjgl.vulkan.KHRSwapchain;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkAttachmentDescription;
import org.lwjgl.vulkan.VkAttachmentReference;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkBufferImageCopy;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorImageInfo;
import org.lwjgl.vulkan.VkDescriptorPoolCreateInfo;
import org.lwjgl.vulkan.VkDescriptorPoolSize;
import org.lwjgl.vulkan.VkDescriptorSetAllocateInfo;
import org.lwjgl.vulkan.VkDescriptorSetLayoutBinding;
import org.lwjgl.vulkan.VkDescriptorSetLayoutCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkFenceCreateInfo;
import org.lwjgl.vulkan.VkFramebufferCreateInfo;
import org.lwjgl.vulkan.VkGraphicsPipelineCreateInfo;
import org.lwjgl.vulkan.VkImageCreateInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkImageViewCreateInfo;
import org.lwjgl.vulkan.VkPipelineColorBlendAttachmentState;
import org.lwjgl.vulkan.VkPipelineColorBlendStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineDepthStencilStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineDynamicStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineInputAssemblyStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineLayoutCreateInfo;
import org.lwjgl.vulkan.VkPipelineMultisampleStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineRasterizationStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineShaderStageCreateInfo;
import org.lwjgl.vulkan.VkPipelineVertexInputStateCreateInfo;
import org.lwjgl.vulkan.VkPipelineViewportStateCreateInfo;
import org.lwjgl.vulkan.VkPushConstantRange;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkRect2D;
import org.lwjgl.vulkan.VkRenderPassBeginInfo;
import org.lwjgl.vulkan.VkRenderPassCreateInfo;
import org.lwjgl.vulkan.VkSamplerCreateInfo;
import org.lwjgl.vulkan.VkShaderModuleCreateInfo;
import org.lwjgl.vulkan.VkSubmitInfo;
import org.lwjgl.vulkan.VkSubpassDependency;
import org.lwjgl.vulkan.VkSubpassDescription;
import org.lwjgl.vulkan.VkVertexInputAttributeDescription;
import org.lwjgl.vulkan.VkVertexInputBindingDescription;
import org.lwjgl.vulkan.VkViewport;
import org.lwjgl.vulkan.VkWriteDescriptorSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import brinerix.schimgui.mixin.client.GpuDeviceAccessor;
import brinerix.schimgui.mixin.client.GpuSurfaceAccessor;
import brinerix.schimgui.mixin.client.VulkanGpuSurfaceAccessor;

/**
 * Renders ImGui draw data to a Vulkan surface.
 * <p>
 * Texture upload is done through raw Vulkan operations (staging buffer → image copy)
 * via VMA buffer allocations for vertex/index/staging data.
 */
public class ImGuiVulkanRenderer {
    private static final Logger LOGGER = LoggerFactory.getLogger("SchImGui");
    /**
     * Bytes per ImGui vertex: two floats of position (8), two floats of UV (8) and four packed
     * color bytes (4), 20 in all. The same value is the pipeline's vertex stride and, multiplied
     * by the total vertex count, the byte size the vertex buffer must hold, so it must agree with
     * the attribute offsets 0, 8 and 16 set in createPipeline.
     */
    private static final int IMGUI_VTX_SIZE = 20;

    /**
     * Device objects taken from the host in init and only borrowed: dispose destroys what this
     * class created through them, but never the device or the VMA allocator themselves.
     */
    private static VulkanDevice vulkanDevice;
    private static VkDevice vkDevice;
    private static long vma;

    /**
     * The render pass and pipeline depend on the swapchain format and are rebuilt by
     * ensurePipeline, while the layouts, pool and set below are built once in init and live until
     * dispose.
     */
    private static long renderPass;
    private static long pipelineLayout;
    private static long pipeline;
    private static long descriptorSetLayout;
    private static long descriptorPool;
    /**
     * The single descriptor set holding the font atlas sampler; it is bound for every draw
     * command, so every command samples the same texture.
     */
    private static long descriptorSet;

    /**
     * The format that the current render pass and pipeline were built for, compared on every frame
     * to decide whether a rebuild is needed.
     */
    private static int currentSwapchainFormat = 0;

    /**
     * Compiled shader modules exist only between compileShader and the end of the next pipeline
     * build, which destroys them and sets them back to the null handle.
     */
    private static long vertShaderModule;
    private static long fragShaderModule;

    /**
     * Font atlas texture, its VMA allocation, view and sampler, all written once by
     * uploadFontAtlas and released in dispose.
     */
    private static long fontImage;
    private static long fontAllocation;
    private static long fontImageView;
    private static long fontSampler;

    /**
     * Host-visible geometry buffers reused across frames; the size fields hold the allocated byte
     * capacity, so ensureVertexBuffer and ensureIndexBuffer reallocate only when a frame needs
     * more.
     */
    private static long vertexBuffer;
    private static long vertexAllocation;
    private static long indexBuffer;
    private static long indexAllocation;
    private static int vertexBufferSize;
    private static int indexBufferSize;

    /**
     * Maps a swapchain image handle to a two-element array holding its framebuffer and then the
     * image view it wraps; destroyFramebufferCache relies on that order.
     */
    private static final Map<Long, long[]> framebufferCache = new HashMap<>();
    /**
     * The size and the swapchain images the cached framebuffers were built for.
     */
    private static final LongList cachedFbImages = new LongArrayList();
    private static int cachedFbWidth;
    private static int cachedFbHeight;

    /**
     * One pool, one primary command buffer and one fence, shared by the font upload and every
     * frame; the fence marks when the buffer may be reset and recorded again.
     */
    private static long commandPool;
    private static VkCommandBuffer commandBuffer;
    private static long fence;

    /**
     * ready turns on only after init finishes every step, and it gates renderDrawData and dispose;
     * pipelineReady tells ensurePipeline whether a pipeline for currentSwapchainFormat already
     * exists.
     */
    private static boolean ready = false;
    private static boolean pipelineReady = false;

    // ------- GLSL shader sources -------

    private static final String VERT_SHADER = """
            #version 450
            layout(push_constant) uniform PushConstants {
                vec2 scale;
                vec2 translate;
            } pc;
            layout(location = 0) in vec2 inPos;
            layout(location = 1) in vec2 inUV;
            layout(location = 2) in vec4 inColor;
            layout(location = 0) out vec2 fragUV;
            layout(location = 1) out vec4 fragColor;
            void main() {
                fragUV = inUV;
                fragColor = inColor;
                gl_Position = vec4(inPos * pc.scale + pc.translate, 0.0, 1.0);
            }
            """;

    /**
     * The output is the vertex color times the sampled atlas texel, so an opaque white texel
     * leaves the vertex color unchanged and a texel alpha of 0 makes the fragment fully
     * transparent. The sampler at set 0, binding 0 matches the layout from
     * createDescriptorSetLayout.
     */
    private static final String FRAG_SHADER = """
            #version 450
            layout(set = 0, binding = 0) uniform sampler2D fontTexture;
            layout(location = 0) in vec2 fragUV;
            layout(location = 1) in vec4 fragColor;
            layout(location = 0) out vec4 outColor;
            void main() {
                outColor = fragColor * texture(fontTexture, fragUV);
            }
            """;

    public static void init() {
        // Builds everything that does not depend on the swapchain; the pipeline and render pass
        // wait for the first renderDrawData, because only the surface knows the format. Any
        // exception is logged and leaves ready false, so later renderDrawData and dispose calls
        // return at once.
        try {
            GpuDevice gpuDevice = RenderSystem.getDevice();
            // The casts assume the host device runs on the Vulkan backend; on any other backend
            // they throw ClassCastException, which the catch below logs.
            vulkanDevice = (VulkanDevice) ((GpuDeviceAccessor) gpuDevice).schimgui$getBackend();
            vkDevice = vulkanDevice.vkDevice();
            vma = vulkanDevice.vma();

            // Order matters: the pipeline layout references the descriptor set layout, and the set
            // is later allocated with that layout, so the set layout must exist first.
            createDescriptorSetLayout();
            createPipelineLayout();

            // Compiled here so that a shaderc error surfaces during init; the first ensurePipeline
            // consumes these modules and then destroys them.
            vertShaderModule = compileShader(VERT_SHADER, Shaderc.shaderc_vertex_shader, "imgui.vert");
            fragShaderModule = compileShader(FRAG_SHADER, Shaderc.shaderc_fragment_shader, "imgui.frag");

            createDescriptorPool();
            allocateDescriptorSet();
            // Command resources must exist before uploadFontAtlas, which records and submits its
            // copy on the same command buffer and fence.
            createCommandResources();
            uploadFontAtlas();

            ready = true;
            LOGGER.info("[SchImGui] Vulkan renderer initialized");
        } catch (Exception exception) {
            LOGGER.error("[SchImGui] Failed to initialize Vulkan renderer", exception);
        }
    }

    /**
     * Builds the render pass and pipeline for the given swapchain format, or does nothing when
     * they already match it. On a format change it first waits for the device to go idle and then
     * destroys the old pipeline, render pass and cached framebuffers, since a submitted frame may
     * still reference them and the framebuffers were made against the old render pass.
     */
    private static void ensurePipeline(int swapchainFormat) {
        if (pipelineReady && swapchainFormat == currentSwapchainFormat) {
            return;
        }

        if (pipelineReady) {
            VK10.vkDeviceWaitIdle(vkDevice);
            if (pipeline != VK10.VK_NULL_HANDLE) VK10.vkDestroyPipeline(vkDevice, pipeline, null);
            if (renderPass != VK10.VK_NULL_HANDLE) VK10.vkDestroyRenderPass(vkDevice, renderPass, null);
            // Framebuffers are tied to the render pass they were created with, so they cannot
            // outlive it; ensureFramebuffer rebuilds them on demand.
            destroyFramebufferCache();
        }

        currentSwapchainFormat = swapchainFormat;
        createRenderPass(swapchainFormat);
        // A rebuild finds the modules destroyed after the last build, so it compiles them again.
        if (vertShaderModule == VK10.VK_NULL_HANDLE) {
            vertShaderModule = compileShader(VERT_SHADER, Shaderc.shaderc_vertex_shader, "imgui.vert");
        }
        if (fragShaderModule == VK10.VK_NULL_HANDLE) {
            fragShaderModule = compileShader(FRAG_SHADER, Shaderc.shaderc_fragment_shader, "imgui.frag");
        }
        // createPipeline reads renderPass, so the render pass created just above must exist before
        // this call.
        createPipeline(vertShaderModule, fragShaderModule);

        // Once the pipeline exists, Vulkan no longer needs the modules, so they are freed right
        // away; the next rebuild recompiles them through the checks above.
        if (vertShaderModule != VK10.VK_NULL_HANDLE) {
            VK10.vkDestroyShaderModule(vkDevice, vertShaderModule, null);
            vertShaderModule = VK10.VK_NULL_HANDLE;
        }
        if (fragShaderModule != VK10.VK_NULL_HANDLE) {
            VK10.vkDestroyShaderModule(vkDevice, fragShaderModule, null);
            fragShaderModule = VK10.VK_NULL_HANDLE;
        }

        pipelineReady = true;
        LOGGER.info("[SchImGui] Pipeline created for swapchain format {}", swapchainFormat);
    }

    /**
     * Draws one frame of ImGui data into the surface's current swapchain image and returns only
     * after the GPU has finished. The image is expected to be in present layout on entry and is
     * left in present layout on exit. Every exception inside is logged and swallowed, so a failed
     * frame just shows no ImGui output.
     */
    public static void renderDrawData(ImDrawData drawData, GpuSurface surface) {
        // Nothing is drawn before init has succeeded, and a frame with no command lists returns
        // before touching the fence or the command pool.
        if (!ready || drawData == null) return;
        if (drawData.getCmdListsCount() == 0) return;

        try {
            // The surface backend is read through mixin accessors; a non-Vulkan backend fails the
            // cast and lands in the catch below.
            GpuSurfaceBackend backend = ((GpuSurfaceAccessor) surface).schimgui$getBackend();
            VulkanGpuSurfaceAccessor surfaceAccessor = (VulkanGpuSurfaceAccessor) backend;

            LongList swapchainImages = surfaceAccessor.schimgui$getSwapchainImages();
            int imageIndex = surfaceAccessor.schimgui$getCurrentImageIndex();
            int swapchainFormat = surfaceAccessor.schimgui$getSwapchainImageFormat();
            int width = surfaceAccessor.schimgui$getSwapchainWidth();
            int height = surfaceAccessor.schimgui$getSwapchainHeight();

            // A missing or empty image list, or a negative index, leaves no image to draw into, so
            // the frame is dropped before any GPU work.
            if (swapchainImages == null || swapchainImages.isEmpty() || imageIndex < 0) return;

            long swapchainImage = swapchainImages.getLong(imageIndex);
            // Must run before ensureFramebuffer, because a format change destroys the render pass
            // and all cached framebuffers, and the new framebuffer has to be built against the new
            // render pass.
            ensurePipeline(swapchainFormat);

            // The fence is created signaled, so the first wait returns at once. The wait must come
            // before the pool reset, so that the single command buffer is never reset while a
            // submission might still be using it. The fence is reset only right before the submit
            // that signals it again, so a frame that fails before submitting leaves it signaled.
            VK10.vkWaitForFences(vkDevice, fence, true, Long.MAX_VALUE);
            VK10.vkResetCommandPool(vkDevice, commandPool, 0);

            VkCommandBuffer cmd = commandBuffer;

            // Byte sizes of all lists together: 1000 vertices need 1000 * 20 = 20000 bytes and
            // 1500 indices need 1500 * 2 = 3000 bytes. The index size assumes 16-bit indices,
            // matching VK_INDEX_TYPE_UINT16 below.
            int totalVtxBytes = drawData.getTotalVtxCount() * IMGUI_VTX_SIZE;
            int totalIdxBytes = drawData.getTotalIdxCount() * Short.BYTES;
            // These calls may destroy and replace the buffers, which happens only after the fence
            // wait above, so the GPU is no longer reading the old ones.
            ensureVertexBuffer(totalVtxBytes);
            ensureIndexBuffer(totalIdxBytes);
            // Writes the lists back to back into the buffers just sized; it must follow both
            // ensure calls so that the mapped allocations are the current ones.
            uploadBufferData(drawData);

            long fb = ensureFramebuffer(swapchainImages, swapchainImage, swapchainFormat, width, height);

            try (MemoryStack stack = stackPush()) {
                VkCommandBufferBeginInfo beginInfo = VkCommandBufferBeginInfo.calloc(stack)
                        .sType$Default()
                        .flags(VK10.VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
                VK10.vkBeginCommandBuffer(cmd, beginInfo);

                // Moves the image from present layout to color attachment layout, which is the
                // initialLayout the render pass declares. The render pass itself never changes the
                // layout, so this barrier and the one after the pass do all the transitions.
                VkImageMemoryBarrier.Buffer toColorAttach = VkImageMemoryBarrier.calloc(1, stack)
                        .sType$Default()
                        .srcAccessMask(VK10.VK_ACCESS_MEMORY_READ_BIT)
                        .dstAccessMask(VK10.VK_ACCESS_COLOR_ATTACHMENT_READ_BIT | VK10.VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT)
                        .oldLayout(KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR)
                        .newLayout(VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL)
                        .srcQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                        .dstQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                        .image(swapchainImage)
                        .subresourceRange(r -> r
                                .aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                                .baseMipLevel(0).levelCount(1).baseArrayLayer(0).layerCount(1));
                VK10.vkCmdPipelineBarrier(cmd,
                        VK10.VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT, VK10.VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT,
                        0, null, null, toColorAttach);

                // The render area covers the whole swapchain extent; with loadOp LOAD the pass
                // keeps what the host drew, and ImGui is blended on top.
                VkRenderPassBeginInfo rpBegin = VkRenderPassBeginInfo.calloc(stack)
                        .sType$Default()
                        .renderPass(renderPass)
                        .framebuffer(fb)
                        .renderArea(a -> a.offset(o -> o.set(0, 0)).extent(e -> e.set(width, height)));
                VK10.vkCmdBeginRenderPass(cmd, rpBegin, VK10.VK_SUBPASS_CONTENTS_INLINE);

                VK10.vkCmdBindPipeline(cmd, VK10.VK_PIPELINE_BIND_POINT_GRAPHICS, pipeline);

                // Viewport and scissor are dynamic states, so a size change needs no pipeline
                // rebuild, only new framebuffers.
                VkViewport.Buffer viewport = VkViewport.calloc(1, stack)
                        .x(0).y(0)
                        .width(width).height(height)
                        .minDepth(0).maxDepth(1);
                VK10.vkCmdSetViewport(cmd, 0, viewport);

                // Maps ImGui display coordinates to clip space as x' = x * scale + translate. For
                // a 1920 x 1080 display at position (0, 0), scaleX = 2/1920 and translateX = -1,
                // so x = 0 maps to -1 and x = 1920 to +1. y = 0 maps to -1, the top edge in Vulkan
                // clip space, so no flip is needed. A display position of (100, 0) gives
                // translateX = -1 - 100 * 2/1920, so x = 100 still lands on -1.
                float displayW = drawData.getDisplaySizeX();
                float displayH = drawData.getDisplaySizeY();
                float scaleX = 2.0f / displayW;
                float scaleY = 2.0f / displayH;
                float translateX = -1.0f - drawData.getDisplayPosX() * scaleX;
                float translateY = -1.0f - drawData.getDisplayPosY() * scaleY;

                // Sixteen bytes, matching the 16-byte push constant range and the shader block
                // order of scale.x, scale.y, translate.x and translate.y. LWJGL stack buffers use
                // native byte order, and flip resets the position to 0 with a limit of 16 so the
                // whole block is pushed.
                ByteBuffer pc = stack.malloc(16);
                pc.putFloat(scaleX); pc.putFloat(scaleY);
                pc.putFloat(translateX); pc.putFloat(translateY);
                pc.flip();
                VK10.vkCmdPushConstants(cmd, pipelineLayout,
                        VK10.VK_SHADER_STAGE_VERTEX_BIT, 0, pc);

                // The font descriptor set is bound once for all draws; ImGui texture ids are never
                // read, so every command samples the atlas.
                VK10.vkCmdBindDescriptorSets(cmd, VK10.VK_PIPELINE_BIND_POINT_GRAPHICS,
                        pipelineLayout, 0, stack.longs(descriptorSet), null);

                // Both buffers are bound at offset 0 because uploadBufferData packs all lists from
                // the start; per-list positions come from the running offsets in the loop.
                VK10.vkCmdBindVertexBuffers(cmd, 0, stack.longs(vertexBuffer), stack.longs(0));
                VK10.vkCmdBindIndexBuffer(cmd, indexBuffer, 0, VK10.VK_INDEX_TYPE_UINT16);

                // Render all draw commands
                float clipOffX = drawData.getDisplayPosX();
                // Clip rectangles are given in display coordinates; subtracting the display
                // position and multiplying by the framebuffer scale converts them to swapchain
                // pixels.
                float clipOffY = drawData.getDisplayPosY();
                float fbScaleX = drawData.getFramebufferScaleX();
                float fbScaleY = drawData.getFramebufferScaleY();

                // Running element counts of the lists already passed. Each command's offsets are
                // relative to its own list, while the buffers hold all lists back to back. With
                // list 0 holding 100 vertices and 150 indices, a command in list 1 with idxOffset
                // 0 and vtxOffset 0 draws from firstIndex 150 with vertexOffset 100.
                int globalVtxOffset = 0;
                int globalIdxOffset = 0;
                int cmdListCount = drawData.getCmdListsCount();
                for (int n = 0; n < cmdListCount; n++) {
                    int cmdCount = drawData.getCmdListCmdBufferSize(n);
                    for (int i = 0; i < cmdCount; i++) {
                        int elemCount = drawData.getCmdListCmdBufferElemCount(n, i);
                        int idxOffset = drawData.getCmdListCmdBufferIdxOffset(n, i);
                        int vtxOffset = drawData.getCmdListCmdBufferVtxOffset(n, i);
                        ImVec4 clipRect = drawData.getCmdListCmdBufferClipRect(n, i);

                        // Example: a clip rect of (10, 20, 110, 70) with display position (0, 0)
                        // and framebuffer scale 2 gives x = 20, y = 40, w = 200 and h = 100 in
                        // pixels. The int casts truncate toward zero.
                        int clipX = (int) ((clipRect.x - clipOffX) * fbScaleX);
                        int clipY = (int) ((clipRect.y - clipOffY) * fbScaleY);
                        int clipW = (int) ((clipRect.z - clipRect.x) * fbScaleX);
                        int clipH = (int) ((clipRect.w - clipRect.y) * fbScaleY);

                        // A rect that starts left of or above the image is trimmed at the edge:
                        // clipX = -30 with clipW = 100 becomes clipX = 0 with clipW = 70.
                        if (clipX < 0) { clipW += clipX; clipX = 0; }
                        if (clipY < 0) { clipH += clipY; clipY = 0; }
                        // Commands whose rect is empty, or lies entirely outside the image, are
                        // skipped rather than issued with a zero-sized or out-of-range scissor.
                        if (clipW <= 0 || clipH <= 0 || clipX >= width || clipY >= height) continue;
                        // Clamps the far edges to the image: with width 1280, clipX = 1200 and
                        // clipW = 200, clipW becomes 80.
                        clipW = Math.min(clipW, width - clipX);
                        clipH = Math.min(clipH, height - clipY);

                        VkRect2D.Buffer scissor = VkRect2D.calloc(1, stack);
                        scissor.offset().set(clipX, clipY);
                        scissor.extent().set(clipW, clipH);
                        VK10.vkCmdSetScissor(cmd, 0, scissor);

                        // Draws one instance. firstIndex and vertexOffset are in elements, each
                        // being the command's list offset plus the running total, and
                        // firstInstance is 0.
                        VK10.vkCmdDrawIndexed(cmd, elemCount, 1,
                                idxOffset + globalIdxOffset, vtxOffset + globalVtxOffset, 0);
                    }
                    // Advances by the list's element counts, following the same list order that
                    // uploadBufferData used when it copied the lists.
                    globalVtxOffset += drawData.getCmdListVtxBufferSize(n);
                    globalIdxOffset += drawData.getCmdListIdxBufferSize(n);
                }

                VK10.vkCmdEndRenderPass(cmd);

                // Returns the image to present layout after the pass, which leaves the image in
                // color attachment layout, as its finalLayout declares.
                VkImageMemoryBarrier.Buffer toPresent = VkImageMemoryBarrier.calloc(1, stack)
                        .sType$Default()
                        .srcAccessMask(VK10.VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT)
                        .dstAccessMask(VK10.VK_ACCESS_MEMORY_READ_BIT)
                        .oldLayout(VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL)
                        .newLayout(KHRSwapchain.VK_IMAGE_LAYOUT_PRESENT_SRC_KHR)
                        .srcQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                        .dstQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                        .image(swapchainImage)
                        .subresourceRange(r -> r
                                .aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                                .baseMipLevel(0).levelCount(1).baseArrayLayer(0).layerCount(1));
                VK10.vkCmdPipelineBarrier(cmd,
                        VK10.VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT, VK10.VK_PIPELINE_STAGE_BOTTOM_OF_PIPE_BIT,
                        0, null, null, toPresent);

                VK10.vkEndCommandBuffer(cmd);
            }

            try (MemoryStack stack = stackPush()) {
                VkSubmitInfo submitInfo = VkSubmitInfo.calloc(stack)
                        .sType$Default()
                        .pCommandBuffers(stack.pointers(cmd));
                VkQueue queue = vulkanDevice.graphicsQueue().vkQueue();
                VK10.vkResetFences(vkDevice, fence);
                VK10.vkQueueSubmit(queue, submitInfo, fence);
                // Blocks the calling thread until the queue has drained, so this frame and
                // anything else on the queue is finished before the method returns. As a result,
                // the next call's buffer writes and pool reset never overlap this frame's GPU
                // work.
                VK10.vkQueueWaitIdle(queue);
            }

        } catch (Exception e) {
            // Errors are logged per frame and not rethrown, so the caller keeps running; ready
            // stays true, and the next frame tries again.
            LOGGER.error("[SchImGui] Vulkan render error", e);
        }
    }

    // ------- Buffer management via VMA -------

    private static void uploadBufferData(ImDrawData drawData) {
        // Copies every list's vertex bytes and index bytes back to back into the two allocations,
        // starting with list 0, which is the layout the draw loop's running offsets assume.
        long vtxPtr = mapBuffer(vertexAllocation);
        long idxPtr = mapBuffer(indexAllocation);
        // mapBuffer returns 0 after logging a failure, and in that case no bytes are copied.
        if (vtxPtr == 0 || idxPtr == 0) return;

        int vtxOff = 0, idxOff = 0;
        int cmdListCount = drawData.getCmdListsCount();
        for (int n = 0; n < cmdListCount; n++) {
            ByteBuffer vtxData = drawData.getCmdListVtxBufferData(n);
            // A list with no vertex data is skipped entirely, its index data included.
            if (vtxData == null) continue;
            int vtxBytes = vtxData.remaining();
            // remaining() is the byte count from the buffer's position to its limit; the offset
            // grows by exactly that count, so the next list starts where this one ended.
            MemoryUtil.memCopy(MemoryUtil.memAddress(vtxData), vtxPtr + vtxOff, vtxBytes);
            vtxOff += vtxBytes;

            ByteBuffer idxData = drawData.getCmdListIdxBufferData(n);
            if (idxData != null) {
                int idxBytes = idxData.remaining();
                MemoryUtil.memCopy(MemoryUtil.memAddress(idxData), idxPtr + idxOff, idxBytes);
                idxOff += idxBytes;
            }
        }
        unmapBuffer(vertexAllocation);
        unmapBuffer(indexAllocation);
        // Flushing makes the host writes visible to the device when the memory type is not
        // coherent; with coherent memory, VMA treats the flush as a no-op.
        Vma.vmaFlushAllocation(vma, vertexAllocation, 0, VK10.VK_WHOLE_SIZE);
        Vma.vmaFlushAllocation(vma, indexAllocation, 0, VK10.VK_WHOLE_SIZE);
    }

    /**
     * Maps an allocation through VMA and returns the host address, or returns 0 after logging the
     * result code if mapping fails; each successful call needs a matching unmapBuffer.
     */
    private static long mapBuffer(long allocation) {
        try (MemoryStack stack = stackPush()) {
            PointerBuffer ppData = stack.mallocPointer(1);
            int result = Vma.vmaMapMemory(vma, allocation, ppData);
            if (result != VK10.VK_SUCCESS) {
                LOGGER.error("[SchImGui] vmaMapMemory failed: {}", result);
                return 0;
            }
            return ppData.get(0);
        }
    }

    private static void unmapBuffer(long allocation) {
        Vma.vmaUnmapMemory(vma, allocation);
    }

    /**
     * Makes sure the vertex buffer holds at least requiredSize bytes, keeping the current buffer
     * when it is large enough. A new buffer gets the larger of the request and 64 KiB: 2000
     * vertices (40000 bytes) fit the 65536-byte minimum, while 5000 vertices need a new buffer of
     * exactly 100000 bytes. The old contents are not kept, since every frame rewrites them.
     */
    private static void ensureVertexBuffer(int requiredSize) {
        if (vertexBuffer != VK10.VK_NULL_HANDLE && vertexBufferSize >= requiredSize) return;
        // The old buffer is destroyed before the new one is created; the caller has already waited
        // on the fence, so the GPU is no longer using it.
        if (vertexBuffer != VK10.VK_NULL_HANDLE) {
            Vma.vmaDestroyBuffer(vma, vertexBuffer, vertexAllocation);
        }
        int newSize = Math.max(requiredSize, 64 * 1024);
        long[] buf = new long[1], alloc = new long[1];
        createHostVisibleBuffer(newSize, VK10.VK_BUFFER_USAGE_VERTEX_BUFFER_BIT, buf, alloc);
        vertexBuffer = buf[0]; vertexAllocation = alloc[0]; vertexBufferSize = newSize;
    }

    /**
     * Applies the same policy to indices with a 32 KiB floor, which is 16384 16-bit indices; 20000
     * indices (40000 bytes) make a new buffer of 40000 bytes.
     */
    private static void ensureIndexBuffer(int requiredSize) {
        if (indexBuffer != VK10.VK_NULL_HANDLE && indexBufferSize >= requiredSize) return;
        if (indexBuffer != VK10.VK_NULL_HANDLE) {
            Vma.vmaDestroyBuffer(vma, indexBuffer, indexAllocation);
        }
        int newSize = Math.max(requiredSize, 32 * 1024);
        long[] buf = new long[1], alloc = new long[1];
        createHostVisibleBuffer(newSize, VK10.VK_BUFFER_USAGE_INDEX_BUFFER_BIT, buf, alloc);
        indexBuffer = buf[0]; indexAllocation = alloc[0]; indexBufferSize = newSize;
    }

    /**
     * Creates a buffer whose memory the host can write sequentially and that stays persistently
     * mapped, and writes the two handles into index 0 of the out arrays. VMA_MEMORY_USAGE_AUTO
     * lets VMA choose the memory type; a failed creation throws and leaves the out arrays
     * untouched.
     */
    private static void createHostVisibleBuffer(int size, int usage, long[] outBuffer, long[] outAllocation) {
        try (MemoryStack stack = stackPush()) {
            VkBufferCreateInfo bufferInfo = VkBufferCreateInfo.calloc(stack)
                    .sType$Default().size(size).usage(usage)
                    .sharingMode(VK10.VK_SHARING_MODE_EXCLUSIVE);
            VmaAllocationCreateInfo allocInfo = VmaAllocationCreateInfo.calloc(stack)
                    .usage(Vma.VMA_MEMORY_USAGE_AUTO)
                    .flags(Vma.VMA_ALLOCATION_CREATE_HOST_ACCESS_SEQUENTIAL_WRITE_BIT
                            | Vma.VMA_ALLOCATION_CREATE_MAPPED_BIT);
            LongBuffer pBuffer = stack.mallocLong(1);
            PointerBuffer pAllocation = stack.mallocPointer(1);
            int result = Vma.vmaCreateBuffer(vma, bufferInfo, allocInfo, pBuffer, pAllocation, null);
            if (result != VK10.VK_SUCCESS) throw new RuntimeException("vmaCreateBuffer failed: " + result);
            outBuffer[0] = pBuffer.get(0);
            outAllocation[0] = pAllocation.get(0);
        }
    }

    /**
     * Framebuffers are cached per swapchain image handle. Their size is fixed at creation, so any
     * size change drops every entry, and so does any change in the swapchain's image handles, as
     * when the swapchain is recreated. The format is not part of the key; a format change clears
     * the cache through ensurePipeline instead.
     */
    private static long ensureFramebuffer(LongList swapchainImages, long swapchainImage, int format, int width, int height) {
        // LongList equals compares element by element, so a recreated swapchain with new handles,
        // or a different image count, clears the cache. On the first call the stored size is 0 x
        // 0, so any nonzero size rebuilds the empty cache and records the image list.
        if (width != cachedFbWidth || height != cachedFbHeight || !swapchainImages.equals(cachedFbImages)) {
            destroyFramebufferCache();
            cachedFbWidth = width;
            cachedFbHeight = height;
            // The image list is copied rather than kept by reference, so later changes to the
            // host's list are still detected.
            cachedFbImages.clear();
            cachedFbImages.addAll(swapchainImages);
        }
        // A cache hit returns the stored framebuffer. Otherwise a view and a framebuffer are
        // created for this image alone, so each image's objects are built the first time it is
        // drawn.
        long[] cached = framebufferCache.get(swapchainImage);
        if (cached != null) return cached[0];

        try (MemoryStack stack = stackPush()) {
            // The view uses the swapchain format, which must be the format the render pass was
            // built for; ensurePipeline runs before this and clears the cache when the format
            // changes.
            VkImageViewCreateInfo viewInfo = VkImageViewCreateInfo.calloc(stack)
                    .sType$Default().image(swapchainImage)
                    .viewType(VK10.VK_IMAGE_VIEW_TYPE_2D).format(format)
                    .subresourceRange(r -> r
                            .aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                            .baseMipLevel(0).levelCount(1).baseArrayLayer(0).layerCount(1));
            LongBuffer pView = stack.mallocLong(1);
            VK10.vkCreateImageView(vkDevice, viewInfo, null, pView);
            long imageView = pView.get(0);

            // The framebuffer size must match the render area set in renderDrawData, which uses
            // the same width and height.
            VkFramebufferCreateInfo fbInfo = VkFramebufferCreateInfo.calloc(stack)
                    .sType$Default().renderPass(renderPass)
                    .attachmentCount(1).pAttachments(stack.longs(imageView))
                    .width(width).height(height).layers(1);
            LongBuffer pFb = stack.mallocLong(1);
            VK10.vkCreateFramebuffer(vkDevice, fbInfo, null, pFb);
            long fb = pFb.get(0);

            // The view is stored next to the framebuffer so that destroyFramebufferCache can free
            // both.
            framebufferCache.put(swapchainImage, new long[]{fb, imageView});
            return fb;
        }
    }

    /**
     * Destroys every cached framebuffer and its view and empties the map, so callers must make
     * sure the GPU is no longer using them. It leaves cachedFbImages and the cached size alone,
     * and ensureFramebuffer refills the map lazily.
     */
    private static void destroyFramebufferCache() {
        for (long[] entry : framebufferCache.values()) {
            VK10.vkDestroyFramebuffer(vkDevice, entry[0], null);
            VK10.vkDestroyImageView(vkDevice, entry[1], null);
        }
        framebufferCache.clear();
    }

    /**
     * Creates the pool, the single primary command buffer and the fence used for every submission;
     * the pool is tied to the graphics queue family, since all submissions go to that queue.
     */
    private static void createCommandResources() {
        try (MemoryStack stack = stackPush()) {
            VkCommandPoolCreateInfo poolInfo = VkCommandPoolCreateInfo.calloc(stack)
                    .sType$Default()
                    .flags(VK10.VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT)
                    .queueFamilyIndex(vulkanDevice.graphicsQueue().queueFamilyIndex());
            LongBuffer pPool = stack.mallocLong(1);
            VK10.vkCreateCommandPool(vkDevice, poolInfo, null, pPool);
            commandPool = pPool.get(0);

            VkCommandBufferAllocateInfo allocInfo = VkCommandBufferAllocateInfo.calloc(stack)
                    .sType$Default()
                    .commandPool(commandPool)
                    .level(VK10.VK_COMMAND_BUFFER_LEVEL_PRIMARY)
                    .commandBufferCount(1);
            PointerBuffer pCmdBuf = stack.mallocPointer(1);
            VK10.vkAllocateCommandBuffers(vkDevice, allocInfo, pCmdBuf);
            commandBuffer = new VkCommandBuffer(pCmdBuf.get(0), vkDevice);

            // Created signaled, so the first wait, in uploadFontAtlas, returns at once.
            VkFenceCreateInfo fenceInfo = VkFenceCreateInfo.calloc(stack)
                    .sType$Default()
                    .flags(VK10.VK_FENCE_CREATE_SIGNALED_BIT);
            LongBuffer pFence = stack.mallocLong(1);
            VK10.vkCreateFence(vkDevice, fenceInfo, null, pFence);
            fence = pFence.get(0);
        }
    }

    /**
     * Declares one combined image sampler at binding 0, visible to the fragment stage; it holds
     * the font texture that the fragment shader samples.
     */
    private static void createDescriptorSetLayout() {
        try (MemoryStack stack = stackPush()) {
            VkDescriptorSetLayoutBinding.Buffer binding = VkDescriptorSetLayoutBinding.calloc(1, stack)
                    .binding(0)
                    .descriptorType(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                    .descriptorCount(1)
                    .stageFlags(VK10.VK_SHADER_STAGE_FRAGMENT_BIT);

            VkDescriptorSetLayoutCreateInfo layoutInfo = VkDescriptorSetLayoutCreateInfo.calloc(stack)
                    .sType$Default()
                    .pBindings(binding);

            LongBuffer pLayout = stack.mallocLong(1);
            VK10.vkCreateDescriptorSetLayout(vkDevice, layoutInfo, null, pLayout);
            descriptorSetLayout = pLayout.get(0);
        }
    }

    /**
     * The pipeline layout has one descriptor set layout and a 16-byte vertex-stage push constant
     * range, which carries the four floats of scale and translate.
     */
    private static void createPipelineLayout() {
        try (MemoryStack stack = stackPush()) {
            VkPushConstantRange.Buffer pushConstant = VkPushConstantRange.calloc(1, stack)
                    .stageFlags(VK10.VK_SHADER_STAGE_VERTEX_BIT)
                    .offset(0)
                    .size(16);

            VkPipelineLayoutCreateInfo layoutInfo = VkPipelineLayoutCreateInfo.calloc(stack)
                    .sType$Default()
                    .pSetLayouts(stack.longs(descriptorSetLayout))
                    .pPushConstantRanges(pushConstant);

            LongBuffer pLayout = stack.mallocLong(1);
            VK10.vkCreatePipelineLayout(vkDevice, layoutInfo, null, pLayout);
            pipelineLayout = pLayout.get(0);
        }
    }

    /**
     * Builds a single-subpass render pass with one color attachment in the swapchain format.
     */
    private static void createRenderPass(int swapchainFormat) {
        try (MemoryStack stack = stackPush()) {
            // LOAD and STORE keep the image contents the host rendered and write ImGui's output
            // back. The initial and final layouts are both color attachment, since renderDrawData
            // performs the present-layout transitions with explicit barriers.
            VkAttachmentDescription.Buffer attachment = VkAttachmentDescription.calloc(1, stack)
                    .format(swapchainFormat)
                    .samples(VK10.VK_SAMPLE_COUNT_1_BIT)
                    .loadOp(VK10.VK_ATTACHMENT_LOAD_OP_LOAD)
                    .storeOp(VK10.VK_ATTACHMENT_STORE_OP_STORE)
                    .stencilLoadOp(VK10.VK_ATTACHMENT_LOAD_OP_DONT_CARE)
                    .stencilStoreOp(VK10.VK_ATTACHMENT_STORE_OP_DONT_CARE)
                    .initialLayout(VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL)
                    .finalLayout(VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);

            VkAttachmentReference.Buffer colorRef = VkAttachmentReference.calloc(1, stack)
                    .attachment(0)
                    .layout(VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL);

            VkSubpassDescription.Buffer subpass = VkSubpassDescription.calloc(1, stack)
                    .pipelineBindPoint(VK10.VK_PIPELINE_BIND_POINT_GRAPHICS)
                    .colorAttachmentCount(1)
                    .pColorAttachments(colorRef);

            // This external dependency orders the subpass's color writes after the color output
            // stage of work submitted earlier.
            VkSubpassDependency.Buffer dependency = VkSubpassDependency.calloc(1, stack)
                    .srcSubpass(VK10.VK_SUBPASS_EXTERNAL)
                    .dstSubpass(0)
                    .srcStageMask(VK10.VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT)
                    .srcAccessMask(0)
                    .dstStageMask(VK10.VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT)
                    .dstAccessMask(VK10.VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT);

            VkRenderPassCreateInfo rpInfo = VkRenderPassCreateInfo.calloc(stack)
                    .sType$Default()
                    .pAttachments(attachment)
                    .pSubpasses(subpass)
                    .pDependencies(dependency);

            LongBuffer pRenderPass = stack.mallocLong(1);
            int result = VK10.vkCreateRenderPass(vkDevice, rpInfo, null, pRenderPass);
            if (result != VK10.VK_SUCCESS) throw new RuntimeException("vkCreateRenderPass failed: " + result);
            renderPass = pRenderPass.get(0);
        }
    }

    /**
     * Builds the graphics pipeline from the two modules, which must still be alive during this
     * call, against the current renderPass and pipelineLayout; a non-success result throws.
     */
    private static void createPipeline(long vertShader, long fragShader) {
        try (MemoryStack stack = stackPush()) {
            VkPipelineShaderStageCreateInfo.Buffer stages = VkPipelineShaderStageCreateInfo.calloc(2, stack);
            stages.get(0).sType$Default()
                    .stage(VK10.VK_SHADER_STAGE_VERTEX_BIT)
                    .module(vertShader)
                    .pName(stack.UTF8("main"));
            stages.get(1).sType$Default()
                    .stage(VK10.VK_SHADER_STAGE_FRAGMENT_BIT)
                    .module(fragShader)
                    .pName(stack.UTF8("main"));

            // Uses one interleaved binding with a 20-byte stride; the three attributes sit at byte
            // offsets 0, 8 and 16.
            VkVertexInputBindingDescription.Buffer bindingDesc = VkVertexInputBindingDescription.calloc(1, stack)
                    .binding(0).stride(IMGUI_VTX_SIZE)
                    .inputRate(VK10.VK_VERTEX_INPUT_RATE_VERTEX);

            VkVertexInputAttributeDescription.Buffer attrDesc = VkVertexInputAttributeDescription.calloc(3, stack);
            attrDesc.get(0).location(0).binding(0).format(VK10.VK_FORMAT_R32G32_SFLOAT).offset(0);
            attrDesc.get(1).location(1).binding(0).format(VK10.VK_FORMAT_R32G32_SFLOAT).offset(8);
            // Color is four unsigned bytes read as normalized floats, so a byte of 255 arrives in
            // the shader as 1.0.
            attrDesc.get(2).location(2).binding(0).format(VK10.VK_FORMAT_R8G8B8A8_UNORM).offset(16);

            VkPipelineVertexInputStateCreateInfo vertexInput = VkPipelineVertexInputStateCreateInfo.calloc(stack)
                    .sType$Default()
                    .pVertexBindingDescriptions(bindingDesc)
                    .pVertexAttributeDescriptions(attrDesc);

            VkPipelineInputAssemblyStateCreateInfo inputAssembly = VkPipelineInputAssemblyStateCreateInfo.calloc(stack)
                    .sType$Default()
                    .topology(VK10.VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST)
                    .primitiveRestartEnable(false);

            // Only the counts are set here, because the actual viewport and scissor are dynamic
            // and set while recording.
            VkPipelineViewportStateCreateInfo viewportState = VkPipelineViewportStateCreateInfo.calloc(stack)
                    .sType$Default()
                    .viewportCount(1).scissorCount(1);

            // Culling is off, so triangles draw regardless of their winding.
            VkPipelineRasterizationStateCreateInfo rasterization = VkPipelineRasterizationStateCreateInfo.calloc(stack)
                    .sType$Default()
                    .depthClampEnable(false)
                    .rasterizerDiscardEnable(false)
                    .polygonMode(VK10.VK_POLYGON_MODE_FILL)
                    .cullMode(VK10.VK_CULL_MODE_NONE)
                    .frontFace(VK10.VK_FRONT_FACE_COUNTER_CLOCKWISE)
                    .depthBiasEnable(false)
                    .lineWidth(1.0f);

            VkPipelineMultisampleStateCreateInfo multisample = VkPipelineMultisampleStateCreateInfo.calloc(stack)
                    .sType$Default()
                    .rasterizationSamples(VK10.VK_SAMPLE_COUNT_1_BIT)
                    .sampleShadingEnable(false);

            VkPipelineDepthStencilStateCreateInfo depthStencil = VkPipelineDepthStencilStateCreateInfo.calloc(stack)
                    .sType$Default()
                    .depthTestEnable(false)
                    .depthWriteEnable(false)
                    .stencilTestEnable(false);

            // Straight alpha blending: with a source alpha of 0.5, a red fragment over a blue
            // pixel gives 0.5 red + 0.5 blue, and the destination alpha becomes srcA + dstA * (1 -
            // srcA).
            VkPipelineColorBlendAttachmentState.Buffer blendAttachment = VkPipelineColorBlendAttachmentState.calloc(1, stack)
                    .blendEnable(true)
                    .srcColorBlendFactor(VK10.VK_BLEND_FACTOR_SRC_ALPHA)
                    .dstColorBlendFactor(VK10.VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA)
                    .colorBlendOp(VK10.VK_BLEND_OP_ADD)
                    .srcAlphaBlendFactor(VK10.VK_BLEND_FACTOR_ONE)
                    .dstAlphaBlendFactor(VK10.VK_BLEND_FACTOR_ONE_MINUS_SRC_ALPHA)
                    .alphaBlendOp(VK10.VK_BLEND_OP_ADD)
                    .colorWriteMask(VK10.VK_COLOR_COMPONENT_R_BIT | VK10.VK_COLOR_COMPONENT_G_BIT
                            | VK10.VK_COLOR_COMPONENT_B_BIT | VK10.VK_COLOR_COMPONENT_A_BIT);

            VkPipelineColorBlendStateCreateInfo colorBlend = VkPipelineColorBlendStateCreateInfo.calloc(stack)
                    .sType$Default()
                    .logicOpEnable(false)
                    .pAttachments(blendAttachment);

            VkPipelineDynamicStateCreateInfo dynamicState = VkPipelineDynamicStateCreateInfo.calloc(stack)
                    .sType$Default()
                    .pDynamicStates(stack.ints(VK10.VK_DYNAMIC_STATE_VIEWPORT, VK10.VK_DYNAMIC_STATE_SCISSOR));

            VkGraphicsPipelineCreateInfo.Buffer pipelineInfo = VkGraphicsPipelineCreateInfo.calloc(1, stack)
                    .sType$Default()
                    .pStages(stages)
                    .pVertexInputState(vertexInput)
                    .pInputAssemblyState(inputAssembly)
                    .pViewportState(viewportState)
                    .pRasterizationState(rasterization)
                    .pMultisampleState(multisample)
                    .pDepthStencilState(depthStencil)
                    .pColorBlendState(colorBlend)
                    .pDynamicState(dynamicState)
                    .layout(pipelineLayout)
                    .renderPass(renderPass)
                    .subpass(0);

            LongBuffer pPipeline = stack.mallocLong(1);
            int result = VK10.vkCreateGraphicsPipelines(vkDevice, VK10.VK_NULL_HANDLE, pipelineInfo, null, pPipeline);
            if (result != VK10.VK_SUCCESS) throw new RuntimeException("vkCreateGraphicsPipelines failed: " + result);
            pipeline = pPipeline.get(0);
        }
    }

    /**
     * The pool is sized for exactly one set with one combined image sampler, which is enough for
     * the font descriptor set and no more.
     */
    private static void createDescriptorPool() {
        try (MemoryStack stack = stackPush()) {
            VkDescriptorPoolSize.Buffer poolSize = VkDescriptorPoolSize.calloc(1, stack)
                    .type(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                    .descriptorCount(1);
            VkDescriptorPoolCreateInfo poolInfo = VkDescriptorPoolCreateInfo.calloc(stack)
                    .sType$Default()
                    .maxSets(1)
                    .pPoolSizes(poolSize);
            LongBuffer pPool = stack.mallocLong(1);
            VK10.vkCreateDescriptorPool(vkDevice, poolInfo, null, pPool);
            descriptorPool = pPool.get(0);
        }
    }

    /**
     * Allocates the font descriptor set, which stays empty until uploadFontAtlas writes the
     * sampler and view into it.
     */
    private static void allocateDescriptorSet() {
        try (MemoryStack stack = stackPush()) {
            VkDescriptorSetAllocateInfo allocInfo = VkDescriptorSetAllocateInfo.calloc(stack)
                    .sType$Default()
                    .descriptorPool(descriptorPool)
                    .pSetLayouts(stack.longs(descriptorSetLayout));
            LongBuffer pSet = stack.mallocLong(1);
            VK10.vkAllocateDescriptorSets(vkDevice, allocInfo, pSet);
            descriptorSet = pSet.get(0);
        }
    }

    // ------- Font Atlas -------

    private static void uploadFontAtlas() {
        // Uploads ImGui's font atlas as an RGBA8 texture through a staging buffer and points the
        // descriptor set at it. It needs the command pool, command buffer and fence from
        // createCommandResources and the set from allocateDescriptorSet, and it blocks until the
        // copy has completed.
        ImFontAtlas fonts = ImGui.getIO().getFonts();
        fonts.build();

        ImInt width = new ImInt();
        ImInt height = new ImInt();
        // RGBA32 means 4 bytes per pixel, so a 512 x 128 atlas gives imageSize = 512 * 128 * 4 =
        // 262144 bytes.
        ByteBuffer pixels = fonts.getTexDataAsRGBA32(width, height);
        if (pixels == null) throw new RuntimeException("Failed to get font atlas pixel data");

        int w = width.get();
        int h = height.get();
        int imageSize = w * h * 4;

        try (MemoryStack stack = stackPush()) {
            VkImageCreateInfo imageInfo = VkImageCreateInfo.calloc(stack)
                    .sType$Default()
                    .imageType(VK10.VK_IMAGE_TYPE_2D)
                    .format(VK10.VK_FORMAT_R8G8B8A8_UNORM)
                    .mipLevels(1).arrayLayers(1)
                    .samples(VK10.VK_SAMPLE_COUNT_1_BIT)
                    .tiling(VK10.VK_IMAGE_TILING_OPTIMAL)
                    .usage(VK10.VK_IMAGE_USAGE_TRANSFER_DST_BIT | VK10.VK_IMAGE_USAGE_SAMPLED_BIT)
                    .sharingMode(VK10.VK_SHARING_MODE_EXCLUSIVE)
                    .initialLayout(VK10.VK_IMAGE_LAYOUT_UNDEFINED);
            imageInfo.extent().set(w, h, 1);

            // No host access flags are set, so VMA may place the image in device-local memory;
            // data reaches the image only through the copy below.
            VmaAllocationCreateInfo imageAllocInfo = VmaAllocationCreateInfo.calloc(stack)
                    .usage(Vma.VMA_MEMORY_USAGE_AUTO);
            LongBuffer pImage = stack.mallocLong(1);
            PointerBuffer pAlloc = stack.mallocPointer(1);
            Vma.vmaCreateImage(vma, imageInfo, imageAllocInfo, pImage, pAlloc, null);
            fontImage = pImage.get(0);
            fontAllocation = pAlloc.get(0);

            long[] stagingBuf = new long[1];
            long[] stagingAlloc = new long[1];
            createHostVisibleBuffer(imageSize,
                    VK10.VK_BUFFER_USAGE_TRANSFER_SRC_BIT, stagingBuf, stagingAlloc);

            // The pixels are copied tightly packed, which matches the bufferRowLength and
            // bufferImageHeight of 0 in the copy region.
            long ptr = mapBuffer(stagingAlloc[0]);
            MemoryUtil.memCopy(MemoryUtil.memAddress(pixels), ptr, imageSize);
            unmapBuffer(stagingAlloc[0]);

            Vma.vmaFlushAllocation(vma, stagingAlloc[0], 0, VK10.VK_WHOLE_SIZE);

            // Copy staging buffer to image using the shared command buffer
            VK10.vkWaitForFences(vkDevice, fence, true, Long.MAX_VALUE);
            // The wait just above returns at once because the fence starts signaled. The fence is
            // reset here because the submit below signals it, and the wait after that submit
            // leaves it signaled again, as renderDrawData expects.
            VK10.vkResetFences(vkDevice, fence);
            VK10.vkResetCommandPool(vkDevice, commandPool, 0);

            VkCommandBuffer cmd = commandBuffer;
            VkCommandBufferBeginInfo beginInfo = VkCommandBufferBeginInfo.calloc(stack)
                    .sType$Default()
                    .flags(VK10.VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT);
            VK10.vkBeginCommandBuffer(cmd, beginInfo);

            // The transition starts from UNDEFINED, which lets the driver drop the old contents,
            // since the copy overwrites the whole image.
            VkImageMemoryBarrier.Buffer toTransfer = VkImageMemoryBarrier.calloc(1, stack)
                    .sType$Default().srcAccessMask(0)
                    .dstAccessMask(VK10.VK_ACCESS_TRANSFER_WRITE_BIT)
                    .oldLayout(VK10.VK_IMAGE_LAYOUT_UNDEFINED)
                    .newLayout(VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL)
                    .srcQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                    .dstQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                    .image(fontImage)
                    .subresourceRange(sr -> sr.aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                            .baseMipLevel(0).levelCount(1).baseArrayLayer(0).layerCount(1));
            VK10.vkCmdPipelineBarrier(cmd, VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                    VK10.VK_PIPELINE_STAGE_TRANSFER_BIT, 0, null, null, toTransfer);

            VkBufferImageCopy.Buffer region = VkBufferImageCopy.calloc(1, stack)
                    .bufferOffset(0).bufferRowLength(0).bufferImageHeight(0)
                    .imageOffset(o -> o.set(0, 0, 0))
                    .imageExtent(e -> e.set(w, h, 1));
            region.imageSubresource().aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                    .mipLevel(0).baseArrayLayer(0).layerCount(1);
            VK10.vkCmdCopyBufferToImage(cmd, stagingBuf[0], fontImage,
                    VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, region);

            // After the copy, the image moves to shader-read layout, which is the layout named in
            // the descriptor below, and it stays there for every frame.
            VkImageMemoryBarrier.Buffer toShaderRead = VkImageMemoryBarrier.calloc(1, stack)
                    .sType$Default()
                    .srcAccessMask(VK10.VK_ACCESS_TRANSFER_WRITE_BIT)
                    .dstAccessMask(VK10.VK_ACCESS_SHADER_READ_BIT)
                    .oldLayout(VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL)
                    .newLayout(VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL)
                    .srcQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                    .dstQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                    .image(fontImage)
                    .subresourceRange(sr -> sr.aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                            .baseMipLevel(0).levelCount(1).baseArrayLayer(0).layerCount(1));
            VK10.vkCmdPipelineBarrier(cmd, VK10.VK_PIPELINE_STAGE_TRANSFER_BIT,
                    VK10.VK_PIPELINE_STAGE_FRAGMENT_SHADER_BIT, 0, null, null, toShaderRead);

            VK10.vkEndCommandBuffer(cmd);

            VkSubmitInfo uploadSubmit = VkSubmitInfo.calloc(stack).sType$Default()
                    .pCommandBuffers(stack.pointers(cmd));
            VkQueue queue = vulkanDevice.graphicsQueue().vkQueue();
            VK10.vkQueueSubmit(queue, uploadSubmit, fence);
            // Blocks until the copy finishes, so the staging buffer can be destroyed right after.
            VK10.vkWaitForFences(vkDevice, fence, true, Long.MAX_VALUE);

            Vma.vmaDestroyBuffer(vma, stagingBuf[0], stagingAlloc[0]);

            // Create image view
            VkImageViewCreateInfo viewInfo = VkImageViewCreateInfo.calloc(stack)
                    .sType$Default().image(fontImage)
                    .viewType(VK10.VK_IMAGE_VIEW_TYPE_2D)
                    .format(VK10.VK_FORMAT_R8G8B8A8_UNORM)
                    .subresourceRange(sr -> sr.aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                            .baseMipLevel(0).levelCount(1).baseArrayLayer(0).layerCount(1));
            LongBuffer pView = stack.mallocLong(1);
            VK10.vkCreateImageView(vkDevice, viewInfo, null, pView);
            fontImageView = pView.get(0);

            // Create sampler
            VkSamplerCreateInfo samplerInfo = VkSamplerCreateInfo.calloc(stack)
                    .sType$Default()
                    .magFilter(VK10.VK_FILTER_LINEAR).minFilter(VK10.VK_FILTER_LINEAR)
                    .addressModeU(VK10.VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE)
                    .addressModeV(VK10.VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE)
                    .addressModeW(VK10.VK_SAMPLER_ADDRESS_MODE_CLAMP_TO_EDGE)
                    .mipmapMode(VK10.VK_SAMPLER_MIPMAP_MODE_LINEAR)
                    .maxAnisotropy(1.0f);
            LongBuffer pSampler = stack.mallocLong(1);
            VK10.vkCreateSampler(vkDevice, samplerInfo, null, pSampler);
            fontSampler = pSampler.get(0);

            // Bind to descriptor set
            VkDescriptorImageInfo.Buffer imageDescInfo = VkDescriptorImageInfo.calloc(1, stack)
                    .sampler(fontSampler).imageView(fontImageView)
                    .imageLayout(VK10.VK_IMAGE_LAYOUT_SHADER_READ_ONLY_OPTIMAL);
            // Writes the sampler and view into binding 0 of the single set, so from here on every
            // draw command samples this atlas.
            VkWriteDescriptorSet.Buffer write = VkWriteDescriptorSet.calloc(1, stack)
                    .sType$Default().dstSet(descriptorSet).dstBinding(0)
                    .descriptorCount(1)
                    .descriptorType(VK10.VK_DESCRIPTOR_TYPE_COMBINED_IMAGE_SAMPLER)
                    .pImageInfo(imageDescInfo);
            VK10.vkUpdateDescriptorSets(vkDevice, write, null);
        }

        // The texture id is set to 0, but the draw loop never reads it and binds the one font
        // descriptor set for every command.
        fonts.setTexID(0L);
        LOGGER.info("[SchImGui] Font atlas uploaded: {}x{}", w, h);
    }

    // ------- Shader compilation -------

    private static long compileShader(String source, int kind, String name) {
        // Compiles GLSL to SPIR-V with shaderc and wraps the result in a shader module. A compile
        // error throws with shaderc's message after releasing the result and the compiler. The
        // caller owns the returned module and must destroy it.
        long compiler = Shaderc.shaderc_compiler_initialize();
        long result = Shaderc.shaderc_compile_into_spv(compiler, source, kind, name, "main", 0);
        if (Shaderc.shaderc_result_get_compilation_status(result) != Shaderc.shaderc_compilation_status_success) {
            String errorMsg = Shaderc.shaderc_result_get_error_message(result);
            Shaderc.shaderc_result_release(result);
            Shaderc.shaderc_compiler_release(compiler);
            throw new RuntimeException("Shader compilation failed (" + name + "): " + errorMsg);
        }
        // The SPIR-V bytes belong to the shaderc result, so the module is created before the
        // result is released.
        ByteBuffer spirv = Shaderc.shaderc_result_get_bytes(result);
        try (MemoryStack stack = stackPush()) {
            VkShaderModuleCreateInfo createInfo = VkShaderModuleCreateInfo.calloc(stack)
                    .sType$Default().pCode(spirv);
            LongBuffer pModule = stack.mallocLong(1);
            int vkResult = VK10.vkCreateShaderModule(vkDevice, createInfo, null, pModule);
            if (vkResult != VK10.VK_SUCCESS) {
                throw new RuntimeException("vkCreateShaderModule failed: " + vkResult);
            }
            long module = pModule.get(0);
            Shaderc.shaderc_result_release(result);
            Shaderc.shaderc_compiler_release(compiler);
            return module;
        }
    }

    /**
     * Releases what init and rendering created, and does nothing unless init succeeded. ready is
     * cleared first, so any later renderDrawData returns at once, and the device wait ensures no
     * submission still uses the objects.
     */
    public static void dispose() {
        if (!ready) return;
        ready = false;
        pipelineReady = false;

        VK10.vkDeviceWaitIdle(vkDevice);

        // Destroying the command pool also frees the command buffer allocated from it, just as
        // destroying the descriptor pool below frees the descriptor set.
        if (fence != VK10.VK_NULL_HANDLE) VK10.vkDestroyFence(vkDevice, fence, null);
        if (commandPool != VK10.VK_NULL_HANDLE) VK10.vkDestroyCommandPool(vkDevice, commandPool, null);

        destroyFramebufferCache();

        if (vertexBuffer != VK10.VK_NULL_HANDLE) Vma.vmaDestroyBuffer(vma, vertexBuffer, vertexAllocation);
        if (indexBuffer != VK10.VK_NULL_HANDLE) Vma.vmaDestroyBuffer(vma, indexBuffer, indexAllocation);
        if (fontSampler != VK10.VK_NULL_HANDLE) VK10.vkDestroySampler(vkDevice, fontSampler, null);
        if (fontImageView != VK10.VK_NULL_HANDLE) VK10.vkDestroyImageView(vkDevice, fontImageView, null);
        if (fontImage != VK10.VK_NULL_HANDLE) Vma.vmaDestroyImage(vma, fontImage, fontAllocation);
        if (descriptorPool != VK10.VK_NULL_HANDLE) VK10.vkDestroyDescriptorPool(vkDevice, descriptorPool, null);
        if (pipeline != VK10.VK_NULL_HANDLE) VK10.vkDestroyPipeline(vkDevice, pipeline, null);
        if (pipelineLayout != VK10.VK_NULL_HANDLE) VK10.vkDestroyPipelineLayout(vkDevice, pipelineLayout, null);
        if (descriptorSetLayout != VK10.VK_NULL_HANDLE) VK10.vkDestroyDescriptorSetLayout(vkDevice, descriptorSetLayout, null);
        if (renderPass != VK10.VK_NULL_HANDLE) VK10.vkDestroyRenderPass(vkDevice, renderPass, null);
        // The shader modules are still alive only if no frame was rendered after init, since the
        // first ensurePipeline destroys them.
        if (vertShaderModule != VK10.VK_NULL_HANDLE) VK10.vkDestroyShaderModule(vkDevice, vertShaderModule, null);
        if (fragShaderModule != VK10.VK_NULL_HANDLE) VK10.vkDestroyShaderModule(vkDevice, fragShaderModule, null);

        // Resetting these handles to 0, the null handle, lets a later init start from null
        // handles, so ensureVertexBuffer and ensureIndexBuffer create buffers instead of
        // destroying freed ones.
        vertexBuffer = indexBuffer = fontImage = 0;
        vertexAllocation = indexAllocation = fontAllocation = 0;
        fontImageView = fontSampler = renderPass = 0;
        descriptorSetLayout = pipelineLayout = pipeline = descriptorPool = 0;
        vertShaderModule = fragShaderModule = 0;

        LOGGER.info("[SchImGui] Vulkan renderer disposed");
    }

    /**
     * True once init has finished without error, and until dispose runs.
     */
    public static boolean isReady() {
        return ready;
    }
}
