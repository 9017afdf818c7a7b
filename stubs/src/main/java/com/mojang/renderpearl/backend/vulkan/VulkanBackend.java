/*
 * Stand-in for the game's Vulkan backend: the device, the window's surface and the game's few
 * built-in pipelines. Each pipeline has one vertex stage (a minimal shader's SPIR-V, below), no
 * render pass (dynamic rendering) and rasterizer discard, so no fragment stage.
 */
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.vulkan.VK13.*;

import com.mojang.renderpearl.api.device.GpuBackend;
import com.mojang.renderpearl.api.device.GpuSurface;

import java.nio.ByteBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.*;

public class VulkanBackend implements GpuBackend {
	/** SPIR-V 1.0 of a vertex shader "main" that does nothing: void main() {}. */
	private static final int[] VERTEX_SHADER = {
			0x07230203, 0x00010000, 0, 5, 0,
			0x00020011, 1, // OpCapability Shader
			0x0003000E, 0, 1, // OpMemoryModel Logical GLSL450
			0x0005000F, 0, 3, 0x6E69616D, 0, // OpEntryPoint Vertex %3 "main"
			0x00020013, 1, // %1 = OpTypeVoid
			0x00030021, 2, 1, // %2 = OpTypeFunction %1
			0x00050036, 1, 3, 0, 2, // %3 = OpFunction %1 None %2
			0x000200F8, 4, // %4 = OpLabel
			0x000100FD, // OpReturn
			0x00010038 // OpFunctionEnd
	};
	/** The built-in pipelines: name and primitive topology. */
	private static final String[] PIPELINES = {"gui", "terrain", "entity"};
	private static final int[] TOPOLOGIES = {VK_PRIMITIVE_TOPOLOGY_TRIANGLE_LIST, VK_PRIMITIVE_TOPOLOGY_TRIANGLE_STRIP, VK_PRIMITIVE_TOPOLOGY_LINE_LIST};

	private final VulkanDevice device = new VulkanDevice();
	private final List<VulkanRenderPipeline> pipelines = new ArrayList<>();
	private long shaderModule;
	private long pipelineLayout;

	/** Compiles the game's few pipelines at start. */
	public void compileBuiltinPipelines() {
		VkDevice vk = device.vkDevice();
		try (MemoryStack stack = MemoryStack.stackPush()) {
			LongBuffer p = stack.mallocLong(1);
			ByteBuffer code = stack.malloc(VERTEX_SHADER.length * 4);
			code.asIntBuffer().put(VERTEX_SHADER);
			VulkanDevice.check(vkCreateShaderModule(vk, VkShaderModuleCreateInfo.calloc(stack).sType$Default().pCode(code), null, p), "vkCreateShaderModule");
			shaderModule = p.get(0);
			VulkanDevice.check(vkCreatePipelineLayout(vk, VkPipelineLayoutCreateInfo.calloc(stack).sType$Default(), null, p), "vkCreatePipelineLayout");
			pipelineLayout = p.get(0);
			for (int i = 0; i < PIPELINES.length; i++) {
				VkGraphicsPipelineCreateInfo.Buffer infos = VkGraphicsPipelineCreateInfo.calloc(1, stack).sType$Default()
						.pNext(VkPipelineRenderingCreateInfo.calloc(stack).sType$Default().pColorAttachmentFormats(stack.ints(VK_FORMAT_R8G8B8A8_UNORM)))
						.pStages(VkPipelineShaderStageCreateInfo.calloc(1, stack).sType$Default()
								.stage(VK_SHADER_STAGE_VERTEX_BIT).module(shaderModule).pName(stack.UTF8("main")))
						.pVertexInputState(VkPipelineVertexInputStateCreateInfo.calloc(stack).sType$Default())
						.pInputAssemblyState(VkPipelineInputAssemblyStateCreateInfo.calloc(stack).sType$Default().topology(TOPOLOGIES[i]))
						.pRasterizationState(VkPipelineRasterizationStateCreateInfo.calloc(stack).sType$Default()
								.rasterizerDiscardEnable(true).polygonMode(VK_POLYGON_MODE_FILL).lineWidth(1f))
						.layout(pipelineLayout);
				pipelines.add(VulkanRenderPipeline.compile(device, PIPELINES[i], infos, p));
			}
		}
		System.out.println("[Game] Compiled " + pipelines.size() + " pipelines");
	}

	@Override
	public long createWindow(String title, int width, int height, long flags) {
		System.out.println("[Game] Window \"" + title + "\" " + width + "x" + height + ", SDL flags 0x" + Long.toHexString(flags));
		return 1L;
	}

	@Override
	public GpuSurface createSurface(long window) {
		return new VulkanGpuSurface(device);
	}

	@Override
	public void close() {
		pipelines.forEach(VulkanRenderPipeline::close);
		pipelines.clear();
		vkDestroyPipelineLayout(device.vkDevice(), pipelineLayout, null);
		vkDestroyShaderModule(device.vkDevice(), shaderModule, null);
		device.close();
	}
}
