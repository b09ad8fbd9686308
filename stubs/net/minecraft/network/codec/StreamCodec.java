// Stand-in for the game's StreamCodec. Nothing in the stand-ins encodes.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
	V decode(B buffer);

	default void encode(B buffer, V value) {
		throw new UnsupportedOperationException("The stand-ins only decode");
	}
}
