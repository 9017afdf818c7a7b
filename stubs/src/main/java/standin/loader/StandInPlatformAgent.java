/* Stand-in for the loader's Mixin platform agent: it tells Mixin this is the client side. */
package standin.loader;

import java.util.Collection;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformAgentAbstract;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;

public final class StandInPlatformAgent extends MixinPlatformAgentAbstract implements IMixinPlatformServiceAgent {
	@Override public void init() {}
	@Override public String getSideName() { return "CLIENT"; }
	@Override public Collection<IContainerHandle> getMixinContainers() { return null; }
}
