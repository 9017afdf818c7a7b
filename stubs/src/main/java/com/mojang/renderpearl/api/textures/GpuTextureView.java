/* Stand-in for the game's texture view: the size of each mip level. */
package com.mojang.renderpearl.api.textures;

public interface GpuTextureView {
	int getWidth(int mipLevel);

	int getHeight(int mipLevel);
}
