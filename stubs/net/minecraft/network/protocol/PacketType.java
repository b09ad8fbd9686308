// Stand-in for the game's PacketType.
package net.minecraft.network.protocol;

import net.minecraft.resources.Identifier;

public record PacketType<T>(PacketFlow flow, Identifier id) {
}
