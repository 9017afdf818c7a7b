/*
 * The Vulkan surface (job 28) and the window's render-scale framebuffer (job 29): one client run
 * at render scale 75 that resizes the window and drags the "GPU Upscale Res" slider; in-process,
 * the swapchain image count and the upscale blit, read back from a real swapchain image.
 */
package com.braneria.vulkan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.lwjgl.vulkan.VK13.*;

import com.braneria.GameRun;
import com.braneria.config.BraneRiaConfig;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuSurface;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkBufferImageCopy;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkMemoryRequirements;

class SurfaceAndWindowTest {
	/**
	 * One int per 4-byte texel: written into mapped memory and compared raw with the ints read
	 * back.
	 */
	private static final int RED = 0xFF0000FF, BLUE = 0xFFFF0000;
	/**
	 * Filled once before all tests and shared by the three that search the client's output.
	 */
	private static GameRun.Result run;

	@BeforeAll
	static void runClient() throws Exception {
		Path dir = GameRun.newGameDir();
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/braneria.json"), "{\"renderScalePercent\": 75}");
		// The config file sets render scale 75; the typed lines then run the mod command, wait,
		// resize to 2560x1600, set the slider to 0, resize to 500x300 and set it to 1.
		run = GameRun.run(dir, List.of(), List.of(), "/braneria", "wait 10", "resize 2560 1600", "slider GPU Upscale Res 0",
				"resize 500 300", "slider GPU Upscale Res 1", "quit");
	}

	@Test
	void lowLatencySwapchainTakesTwoImages() {
		assertTrue(run.has("[Game] Swapchain 1280x720, 2 images"), run.output());
	}

	@Test
	void resizeGivesAScaledFramebuffer() {
		assertTrue(run.has("[Game] Framebuffer 1920x1200 (window 2560x1600)"), run.output());
	}

	@Test
	void framebufferFollowsRenderScaleOnRefreshResizeAndSlider() {
		// In order: 75% of the starting 1280x720, 75% of 2560x1600 after the resize, half of it
		// with the slider at 0, 320x240 for 500x300 where half would give 250x150, then the whole
		// window with the slider at 1.
		assertEquals(List.of("[Game] Framebuffer 960x540 (window 1280x720)", "[Game] Framebuffer 1920x1200 (window 2560x1600)",
				"[Game] Framebuffer 1280x800 (window 2560x1600)", "[Game] Framebuffer 320x240 (window 500x300)",
				"[Game] Framebuffer 500x300 (window 500x300)"), run.lines("[Game] Framebuffer"), run.output());
	}

	@Test
	void swapchainAsksForTwoImagesOnlyInUltraLowLatencyMode() {
		try (VulkanDevice device = new VulkanDevice(); VulkanGpuSurface surface = new VulkanGpuSurface(device)) {
			BraneRiaConfig.get().enableUltraLowLatency = true;
			// The count is checked after each configure, so each call must pick up the flag as it
			// stands at that moment.
			surface.configure(64, 64);
			assertEquals(2, surface.imageCount());
			BraneRiaConfig.get().enableUltraLowLatency = false;
			surface.configure(64, 64);
			assertEquals(3, surface.imageCount());
		}
	}

	@Test
	void blitStretchesAndFlipsOnlyASmallerFrame() {
		// A 1x2 frame, red above blue, fills a 2x4 swapchain upside down; into 1x2 it is copied as is.
		int[] stretched = blit(2, 4);
		// Row-major indices: 0 is the top-left texel of the 2x4 image and 7 the bottom-right, so
		// blue at the top and red at the bottom shows the vertical flip.
		assertEquals(BLUE, stretched[0]);
		assertEquals(RED, stretched[7]);
		assertArrayEquals(new int[] {RED, BLUE}, blit(1, 2));
	}

	/** Uploads the frame, blits it through the surface, and reads the swapchain image back. */
	private static int[] blit(int width, int height) {
		try (VulkanDevice device = new VulkanDevice(); VulkanGpuSurface surface = new VulkanGpuSurface(device);
				VulkanGpuTexture frame = new VulkanGpuTexture(device, 1, 2, VK_IMAGE_USAGE_TRANSFER_SRC_BIT | VK_IMAGE_USAGE_TRANSFER_DST_BIT);
				MemoryStack stack = MemoryStack.stackPush()) {
			surface.configure(width, height);
			VulkanGpuTexture target = surface.acquiredTexture();
			VkDevice vk = device.vkDevice();
			LongBuffer p = stack.mallocLong(1);
			// Sized for the target in long arithmetic; both targets here hold at least the 2
			// uploaded texels, and the same buffer later takes the readback.
			vkCreateBuffer(vk, VkBufferCreateInfo.calloc(stack).sType$Default().size(width * height * 4L)
					.usage(VK_BUFFER_USAGE_TRANSFER_SRC_BIT | VK_BUFFER_USAGE_TRANSFER_DST_BIT), null, p);
			long buffer = p.get(0);
			VkMemoryRequirements requirements = VkMemoryRequirements.malloc(stack);
			vkGetBufferMemoryRequirements(vk, buffer, requirements);
			long memory = device.allocate(requirements, VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT);
			vkBindBufferMemory(vk, buffer, memory, 0);
			PointerBuffer mapped = stack.mallocPointer(1);
			vkMapMemory(vk, memory, 0, VK_WHOLE_SIZE, 0, mapped);
			IntBuffer pixels = MemoryUtil.memIntBuffer(mapped.get(0), width * height).put(0, RED).put(1, BLUE);
			// The pixels are read right after this call, so the test relies on the recorded work
			// having finished when submit returns.
			device.submit(cmd -> {
				// UNDEFINED as the old layout lets the contents be discarded, which the copy then
				// overwrites in full.
				frame.transition(cmd, VK_IMAGE_LAYOUT_UNDEFINED, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL);
				vkCmdCopyBufferToImage(cmd, buffer, frame.image(), VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, copy(stack, 1, 2));
				frame.transition(cmd, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL);
				target.transition(cmd, VK_IMAGE_LAYOUT_UNDEFINED, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL);
				// The supplier hands back the same command buffer, so the blit is recorded between
				// the layout changes around it in one submission.
				surface.blitFromTexture(() -> cmd, frame);
				target.transition(cmd, VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL, VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL);
				vkCmdCopyImageToBuffer(cmd, target.image(), VK_IMAGE_LAYOUT_TRANSFER_SRC_OPTIMAL, buffer, copy(stack, width, height));
			});
			int[] read = new int[width * height];
			pixels.get(0, read);
			vkDestroyBuffer(vk, buffer, null);
			vkFreeMemory(vk, memory, null);
			return read;
		}
	}

	private static VkBufferImageCopy.Buffer copy(MemoryStack stack, int width, int height) {
		// calloc zeroes the rest, so buffer offset, row length and image height (tight packing),
		// mip level, base layer and image offset are all 0.
		return VkBufferImageCopy.calloc(1, stack).imageSubresource(l -> l.aspectMask(VK_IMAGE_ASPECT_COLOR_BIT).layerCount(1))
				.imageExtent(e -> e.set(width, height, 1));
	}
}
