// Stand-in for the game's DataComponentType.
package net.minecraft.core.component;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * A record here; in the game, an interface.
 */
public record DataComponentType<T>(String name, StreamCodec<RegistryFriendlyByteBuf, T> streamCodec) {
	public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentType<?>> STREAM_CODEC = buffer -> buffer.registryAccess().componentTypes().get(buffer.readVarInt());

	@Override
	public String toString() {
		return this.name;
	}
}
