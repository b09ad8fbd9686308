// Stand-in for the game's ByteBufCodecs.
package net.minecraft.network.codec;

import java.util.Collection;
import java.util.function.IntFunction;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Requires RegistryFriendlyByteBuf here; the game's accepts any ByteBuf.
 */
public interface ByteBufCodecs {
	static <B extends RegistryFriendlyByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(IntFunction<C> factory, StreamCodec<? super B, V> element) {
		return buffer -> {
			int count = buffer.readVarInt();
			C values = factory.apply(count);
			for (int index = 0; index < count; index++) {
				values.add(element.decode(buffer));
			}

			return values;
		};
	}
}
