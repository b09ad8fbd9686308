// Stand-in for the game's profiler, which records nothing here.
package net.minecraft.util.profiling.jfr;

import java.net.SocketAddress;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.PacketType;

public enum JvmProfiler {
	INSTANCE;

	public void onPacketReceived(ConnectionProtocol protocol, PacketType<?> type, SocketAddress address, int size) {
	}
}
