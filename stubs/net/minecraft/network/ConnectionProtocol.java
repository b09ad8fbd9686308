// Stand-in for the game's ConnectionProtocol.
package net.minecraft.network;

import java.util.Locale;

public enum ConnectionProtocol {
	PLAY,
	CONFIGURATION;

	public String id() {
		return name().toLowerCase(Locale.ROOT);
	}
}
