// Stand-in for the game's ProtocolSwapHandler: no stand-in packet ends a protocol.
package net.minecraft.network;

import io.netty.channel.ChannelHandlerContext;

import net.minecraft.network.protocol.Packet;

public interface ProtocolSwapHandler {
	static void handleInboundTerminalPacket(ChannelHandlerContext context, Packet<?> packet) {
	}
}
