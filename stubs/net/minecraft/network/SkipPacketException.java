// Stand-in for the game's SkipPacketException.
package net.minecraft.network;

import io.netty.handler.codec.EncoderException;

public class SkipPacketException extends EncoderException {
	public SkipPacketException(Throwable cause) {
		super(cause);
	}
}
