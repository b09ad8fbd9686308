// Stand-in for the game's PacketDecoder, whose decode the mod replaces.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.util.List;

public class PacketDecoder<T> extends ByteToMessageDecoder {
	private final ProtocolInfo<T> protocolInfo;

	public PacketDecoder(ProtocolInfo<T> protocolInfo) {
		this.protocolInfo = protocolInfo;
	}

	@Override
	protected void decode(ChannelHandlerContext context, ByteBuf buffer, List<Object> output) throws Exception {
		// Adds the packet with no leftover-byte check, unlike the game's, which throws an
		// IOException.
		output.add(this.protocolInfo.codec().decode(buffer));
	}
}
