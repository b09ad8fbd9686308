// Stand-in for the game client, the start: it runs the entrypoints, then decodes and prints the
// clientbound play frames of standard input, one hex-encoded frame a line.
package net.minecraft.client.main;

import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.*;

import net.fabricmc.loader.launch.GameClassLoader;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.*;
import net.minecraft.network.protocol.*;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Main {
	public static final RegistryAccess REGISTRIES = new RegistryAccess(
			List.of(new Item("stone", 64), new Item("diamond_sword", 1)),
			List.of(new DataComponentType<>("damage", RegistryFriendlyByteBuf::readVarInt), new DataComponentType<>("repair_cost", RegistryFriendlyByteBuf::readVarInt))
	);
	// The protocol has one packet, so a frame holds no packet id.
	public static final ProtocolInfo<Object> PLAY = new ProtocolInfo<>(ConnectionProtocol.PLAY, PacketFlow.CLIENTBOUND, frame -> {
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(frame, REGISTRIES);
		return new ContainerContents(buffer.readVarInt(), ItemStack.OPTIONAL_LIST_STREAM_CODEC.decode(buffer), ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
	});

	// The game's container contents packet.
	record ContainerContents(int containerId, List<ItemStack> items, ItemStack carriedItem) implements Packet<Object> {
		@Override
		public PacketType<?> type() {
			return new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.fromNamespaceAndPath("minecraft", "container_set_content"));
		}
	}

	public static void main(String[] args) throws Exception {
		GameClassLoader.runEntrypoints("main");
		GameClassLoader.runEntrypoints("client");
		// A failure that the decoder lets out ends the run, as the game would disconnect.
		EmbeddedChannel channel = new EmbeddedChannel(new PacketDecoder<>(PLAY));
		Scanner input = new Scanner(System.in);
		while (input.hasNextLine()) {
			channel.writeInbound(Unpooled.wrappedBuffer(HexFormat.of().parseHex(input.nextLine())));
			for (Object packet = channel.readInbound(); packet != null; packet = channel.readInbound()) {
				System.out.println(packet);
			}
		}
	}
}
