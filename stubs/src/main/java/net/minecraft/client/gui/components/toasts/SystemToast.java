/* Stand-in for the game's SystemToast: a titled message, replaced in place when its id repeats. */
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public final class SystemToast {
	private SystemToast() {}

	public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, Component message) {
		manager.show(id, title.getString(), message.getString());
	}

	/** displayTime: how long the toast stays, in milliseconds. */
	public record SystemToastId(long displayTime) {}
}
