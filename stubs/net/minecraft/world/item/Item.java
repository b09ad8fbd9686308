// Stand-in for the game's Item.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Decodes direct holders, not registry references.
 */
public record Item(String name, int maxStackSize) {
	public static final StreamCodec<RegistryFriendlyByteBuf, Holder<Item>> STREAM_CODEC = buffer -> new Holder<>(buffer.registryAccess().items().get(buffer.readVarInt()));

	@Override
	public String toString() {
		return this.name;
	}
}
