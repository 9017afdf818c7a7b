/*
 * Stand-in for the game's Vulkan device: a real Vulkan 1.3 instance and device (dynamic rendering
 * on) on the first physical device with a graphics queue, that queue and a command pool.
 */
package com.mojang.renderpearl.backend.vulkan;

import static org.lwjgl.vulkan.VK13.*;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.function.Consumer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.*;

public class VulkanDevice implements AutoCloseable {
	private final VkInstance instance;
	private VkDevice vkDevice;
	private final VkQueue queue;
	private final long commandPool;
	private final VkPhysicalDeviceMemoryProperties memoryProperties = VkPhysicalDeviceMemoryProperties.calloc();

	public VulkanDevice() {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkInstanceCreateInfo instanceInfo = VkInstanceCreateInfo.calloc(stack).sType$Default()
					.pApplicationInfo(VkApplicationInfo.calloc(stack).sType$Default().apiVersion(VK_API_VERSION_1_3));
			PointerBuffer p = stack.mallocPointer(1);
			check(vkCreateInstance(instanceInfo, null, p), "vkCreateInstance");
			instance = new VkInstance(p.get(0), instanceInfo);
			IntBuffer count = stack.mallocInt(1);
			check(vkEnumeratePhysicalDevices(instance, count, null), "vkEnumeratePhysicalDevices");
			PointerBuffer physicalDevices = stack.mallocPointer(count.get(0));
			check(vkEnumeratePhysicalDevices(instance, count, physicalDevices), "vkEnumeratePhysicalDevices");
			VkPhysicalDevice physical = null;
			int family = -1;
			for (int i = 0; i < physicalDevices.capacity() && physical == null; i++) {
				VkPhysicalDevice candidate = new VkPhysicalDevice(physicalDevices.get(i), instance);
				vkGetPhysicalDeviceQueueFamilyProperties(candidate, count, null);
				VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.malloc(count.get(0), stack);
				vkGetPhysicalDeviceQueueFamilyProperties(candidate, count, families);
				for (family = 0; family < families.capacity(); family++) {
					if ((families.get(family).queueFlags() & VK_QUEUE_GRAPHICS_BIT) != 0) {
						physical = candidate;
						break;
					}
				}
			}
			if (physical == null) throw new IllegalStateException("No Vulkan device with a graphics queue");
			VkDeviceCreateInfo deviceInfo = VkDeviceCreateInfo.calloc(stack).sType$Default()
					.pNext(VkPhysicalDeviceVulkan13Features.calloc(stack).sType$Default().dynamicRendering(true))
					.pQueueCreateInfos(VkDeviceQueueCreateInfo.calloc(1, stack).sType$Default()
							.queueFamilyIndex(family).pQueuePriorities(stack.floats(1f)));
			check(vkCreateDevice(physical, deviceInfo, null, p), "vkCreateDevice");
			vkDevice = new VkDevice(p.get(0), physical, deviceInfo, VK_API_VERSION_1_3);
			vkGetDeviceQueue(vkDevice, family, 0, p);
			queue = new VkQueue(p.get(0), vkDevice);
			LongBuffer pool = stack.mallocLong(1);
			check(vkCreateCommandPool(vkDevice, VkCommandPoolCreateInfo.calloc(stack).sType$Default()
					.flags(VK_COMMAND_POOL_CREATE_TRANSIENT_BIT).queueFamilyIndex(family), null, pool), "vkCreateCommandPool");
			commandPool = pool.get(0);
			vkGetPhysicalDeviceMemoryProperties(physical, memoryProperties);
			VkPhysicalDeviceProperties properties = VkPhysicalDeviceProperties.malloc(stack);
			vkGetPhysicalDeviceProperties(physical, properties);
			System.out.println("[Game] Vulkan device: " + properties.deviceNameString());
		}
	}

	static void check(int result, String call) {
		if (result != VK_SUCCESS) throw new IllegalStateException(call + " failed: " + result);
	}

	public VkDevice vkDevice() {
		return vkDevice;
	}

	/** Allocates memory for the given requirements, of the first type that has all of the given property flags. */
	public long allocate(VkMemoryRequirements requirements, int propertyFlags) {
		for (int type = 0; type < memoryProperties.memoryTypeCount(); type++) {
			if ((requirements.memoryTypeBits() & 1 << type) != 0
					&& (memoryProperties.memoryTypes(type).propertyFlags() & propertyFlags) == propertyFlags) {
				try (MemoryStack stack = MemoryStack.stackPush()) {
					LongBuffer memory = stack.mallocLong(1);
					check(vkAllocateMemory(vkDevice, VkMemoryAllocateInfo.calloc(stack).sType$Default()
							.allocationSize(requirements.size()).memoryTypeIndex(type), null, memory), "vkAllocateMemory");
					return memory.get(0);
				}
			}
		}
		throw new IllegalStateException("No Vulkan memory type " + propertyFlags);
	}

	/** Records one command buffer, submits it to the queue and waits until the queue is idle. */
	public void submit(Consumer<VkCommandBuffer> commands) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			PointerBuffer p = stack.mallocPointer(1);
			check(vkAllocateCommandBuffers(vkDevice, VkCommandBufferAllocateInfo.calloc(stack).sType$Default()
					.commandPool(commandPool).level(VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(1), p), "vkAllocateCommandBuffers");
			VkCommandBuffer commandBuffer = new VkCommandBuffer(p.get(0), vkDevice);
			vkBeginCommandBuffer(commandBuffer, VkCommandBufferBeginInfo.calloc(stack).sType$Default()
					.flags(VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT));
			commands.accept(commandBuffer);
			check(vkEndCommandBuffer(commandBuffer), "vkEndCommandBuffer");
			check(vkQueueSubmit(queue, VkSubmitInfo.calloc(stack).sType$Default().pCommandBuffers(p), VK_NULL_HANDLE), "vkQueueSubmit");
			vkQueueWaitIdle(queue);
			vkFreeCommandBuffers(vkDevice, commandPool, p);
		}
	}

	@Override
	public void close() {
		vkDestroyCommandPool(vkDevice, commandPool, null);
		vkDestroyDevice(vkDevice, null);
		vkDestroyInstance(instance, null);
		memoryProperties.free();
	}
}
