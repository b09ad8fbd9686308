// Stand-in for the game's ProtocolInfo.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * The game's ProtocolInfo is an interface.
 */
public record ProtocolInfo<T>(ConnectionProtocol id, PacketFlow flow, StreamCodec<ByteBuf, Packet<?>> codec) {
}
