// Stand-in for the game's RegistryFriendlyByteBuf.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import net.minecraft.core.RegistryAccess;

/**
 * Wraps a ByteBuf, where the game's extends ByteBuf through FriendlyByteBuf, so only these reads
 * exist.
 */
public class RegistryFriendlyByteBuf {
	private final ByteBuf source;
	private final RegistryAccess registryAccess;

	public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
		this.source = source;
		this.registryAccess = registryAccess;
	}

	public RegistryAccess registryAccess() {
		return this.registryAccess;
	}

	public int readVarInt() {
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7) {
			byte part = this.source.readByte();
			value |= (part & 0x7F) << shift;
			if (part >= 0) {
				return value;
			}
		}

		throw new DecoderException("VarInt too big");
	}

	public int readerIndex() {
		return this.source.readerIndex();
	}

	public void readerIndex(int readerIndex) {
		this.source.readerIndex(readerIndex);
	}

	public int readableBytes() {
		return this.source.readableBytes();
	}

	public ByteBuf readSlice(int length) {
		return this.source.readSlice(length);
	}

	public boolean isReadable() {
		return this.source.isReadable();
	}
}
