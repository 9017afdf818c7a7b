/*
 * Stand-in for the loader's bootstrap, as a java agent: finds the mods, starts the real Sponge
 * Mixin with this loader's service, adds each mod's mixin configs, moves Mixin to its default
 * phase and hands every game class that is loaded to Mixin's transformer.
 */
package standin.loader;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class LoaderAgent {
	private LoaderAgent() {}

	public static void premain(String args, Instrumentation inst) throws Exception {
		StandInLoader loader = StandInLoader.get();
		MixinBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		for (StandInLoader.Mod mod : loader.mods()) {
			mod.strings("mixins", null).forEach(Mixins::addConfiguration);
		}
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		IMixinTransformer transformer = StandInMixinService.transformer();
		inst.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader cl, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
				if (name == null || !(name.startsWith("net/minecraft/") || name.startsWith("com/mojang/"))) return null;
				String dotted = name.replace('/', '.');
				try {
					return transformer.transformClassBytes(dotted, dotted, bytes);
				} catch (Throwable t) {
					// A class that fails its mixins must not load unpatched: report and stop.
					t.printStackTrace();
					Runtime.getRuntime().halt(3);
					return null;
				}
			}
		});
	}
}
