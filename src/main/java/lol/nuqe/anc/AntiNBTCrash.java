/*
 * Shared helpers for the client mixins when clientbound decoding fails: one decides whether a
 * play-phase decode failure should be dropped instead of propagated, and one logs the blocked data
 * with a rate limit. The drop decision walks the exception's cause chain and matches lowercase
 * message fragments, so it depends on exception text rather than exception type. All warnings
 * share one timestamp in LAST_WARNING, so at most one warn-level line is written per five-second
 * window across threads, and the rest are logged at debug.
 */
package lol.nuqe.anc;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.api.ModInitializer;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AntiNBTCrash implements ModInitializer {
	public static final String MOD_ID = "antinbtcrash";
	/**
	 * Minimum gap in milliseconds between warn-level messages; repeats that come sooner fall to
	 * debug.
	 */
	private static final long WARNING_INTERVAL_MS = 5000L;

	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/**
	 * Time of the last warn-level message; it starts at zero, so the first call passes the
	 * interval check.
	 */
	private static final AtomicLong LAST_WARNING = new AtomicLong();

	@Override
	public void onInitialize() {
		LOGGER.info("AntiNBTCrash is guarding clientbound item/NBT packet decoding.");
	}

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}

	/**
	 * Returns true only for the play protocol in the clientbound direction with a matching
	 * message; a null protocol info returns false.
	 */
	public static boolean shouldDropClientboundDecodeFailure(ProtocolInfo<?> protocolInfo, Throwable throwable) {
		return protocolInfo != null
				&& protocolInfo.id() == ConnectionProtocol.PLAY
				&& protocolInfo.flow() == PacketFlow.CLIENTBOUND
				&& looksLikeRecoverableDecodeFailure(throwable);
	}

	public static void warnBlockedInvalidData(String source, Throwable throwable) {
		long now = System.currentTimeMillis();
		long previous = LAST_WARNING.get();
		// compareAndSet lets only one of several threads that pass the interval check at once
		// claim the slot; the others fall through to the debug line.
		if (now - previous >= WARNING_INTERVAL_MS && LAST_WARNING.compareAndSet(previous, now)) {
			LOGGER.warn("Blocked invalid NBT/item data while decoding {}; keeping the client connected. Cause: {}", source, formatCause(throwable));
			LOGGER.debug("Full invalid NBT/item decode failure for {}", source, throwable);
			return;
		}

		LOGGER.debug("Blocked invalid NBT/item data while decoding {}", source, throwable);
	}

	private static String formatCause(Throwable throwable) {
		String message = throwable.getMessage();
		if (message == null || message.isBlank()) {
			return throwable.getClass().getSimpleName();
		}

		return throwable.getClass().getSimpleName() + ": " + message;
	}

	/**
	 * Checks the throwable and then each cause in turn. For example, an IOException whose cause
	 * reads "Failed to decode packet" matches, because messages are compared in root-locale
	 * lowercase.
	 */
	private static boolean looksLikeRecoverableDecodeFailure(Throwable throwable) {
		for (Throwable current = throwable; current != null; current = current.getCause()) {
			String message = current.getMessage();
			if (message == null) {
				continue;
			}

			String lowerMessage = message.toLowerCase(Locale.ROOT);
			if (lowerMessage.contains("failed to decode packet")
					|| lowerMessage.contains("larger than expected")
					|| lowerMessage.contains("extra bytes")
					|| lowerMessage.contains("nbt")
					|| lowerMessage.contains("itemstack")
					|| lowerMessage.contains("item stack")
					|| lowerMessage.contains("data component")
					|| lowerMessage.contains("component patch")) {
				return true;
			}
		}

		return false;
	}
}
