/*
 * Client entry point whose startup hook does nothing.
 */
package lol.nuqe.anc.client;

import net.fabricmc.api.ClientModInitializer;

public class AntiNBTCrashClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
	}
}
