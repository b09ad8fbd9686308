/*
 * Replaces ItemStack's optional stream codecs, once the class's static initializer finishes, with
 * wrappers that decode stacks by hand. Decoding reads the count, the item, then a patch of added
 * and removed components. In the untrusted codec each added value is length-delimited, so a
 * failing component is logged and skipped while the rest still decode. A stack that fails strict
 * validation is rebuilt without components and clamped to its max stack size. Encoding goes to the
 * original codecs unchanged, and the list codec is rebuilt on top of the wrapped trusted codec.
 */
package lol.nuqe.anc.client.mixin;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import lol.nuqe.anc.AntiNBTCrash;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStack.class)
public abstract class ItemStackStreamCodecMixin {
	@Mutable
	@Shadow
	@Final
	public static StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC;

	@Mutable
	@Shadow
	@Final
	public static StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_UNTRUSTED_STREAM_CODEC;

	@Mutable
	@Shadow
	@Final
	public static StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC;

	/**
	 * Runs at the end of ItemStack's static initializer, after the original codecs exist; each
	 * wrapper keeps the original it replaces as its encode delegate.
	 */
	@Inject(method = "<clinit>", at = @At("TAIL"))
	private static void antiNBTCrash$guardItemStackCodecs(CallbackInfo info) {
		OPTIONAL_STREAM_CODEC = antiNBTCrash$createOptionalCodec(OPTIONAL_STREAM_CODEC, false, "trusted item stack");
		OPTIONAL_UNTRUSTED_STREAM_CODEC = antiNBTCrash$createOptionalCodec(OPTIONAL_UNTRUSTED_STREAM_CODEC, true, "untrusted item stack");
		// Rebuilt from the just-replaced OPTIONAL_STREAM_CODEC so that list elements decode
		// through the wrapper.
		OPTIONAL_LIST_STREAM_CODEC = ByteBufCodecs.collection(ItemStackStreamCodecMixin::antiNBTCrash$newStackList, OPTIONAL_STREAM_CODEC);
	}

	private static StreamCodec<RegistryFriendlyByteBuf, ItemStack> antiNBTCrash$createOptionalCodec(
			StreamCodec<RegistryFriendlyByteBuf, ItemStack> delegate,
			boolean delimitedComponents,
			String source
	) {
		return new StreamCodec<>() {
			@Override
			public ItemStack decode(RegistryFriendlyByteBuf buffer) {
				try {
					int count = buffer.readVarInt();
					// A count of zero or less means the empty stack, and no item or patch bytes
					// are read after it.
					if (count <= 0) {
						return ItemStack.EMPTY;
					}

					Holder<Item> item = Item.STREAM_CODEC.decode(buffer);
					DataComponentPatch patch = antiNBTCrash$decodePatch(buffer, delimitedComponents, source);
					return antiNBTCrash$sanitizeStack(item, count, patch, source);
				} catch (Exception exception) {
					AntiNBTCrash.warnBlockedInvalidData(source, exception);
					// The failure is logged and rethrown, which leaves the packet decoder to
					// decide whether the packet is dropped.
					throw exception;
				}
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, ItemStack value) {
				delegate.encode(buffer, value);
			}
		};
	}

	private static DataComponentPatch antiNBTCrash$decodePatch(
			RegistryFriendlyByteBuf buffer,
			boolean delimitedComponents,
			String source
	) {
		int addedCount = buffer.readVarInt();
		int removedCount = buffer.readVarInt();
		// Two zero counts mean no components, so the shared empty patch is returned without
		// building one.
		if (addedCount == 0 && removedCount == 0) {
			return DataComponentPatch.EMPTY;
		}

		DataComponentPatch.Builder builder = DataComponentPatch.builder();

		for (int index = 0; index < addedCount; index++) {
			DataComponentType<?> type = DataComponentType.STREAM_CODEC.decode(buffer);

			try {
				Object value = delimitedComponents
						? antiNBTCrash$decodeDelimitedComponent(buffer, type)
						: antiNBTCrash$decodeComponent(buffer, type);
				antiNBTCrash$setComponent(builder, type, value);
			} catch (Exception exception) {
				// Only the delimited format can skip a bad value, because its length shows where
				// the next entry begins; in the other format that position is unknown, so the
				// error propagates.
				if (!delimitedComponents) {
					throw exception;
				}

				AntiNBTCrash.warnBlockedInvalidData(source + " component " + type, exception);
			}
		}

		// Removals carry only a type, so no value is read for them.
		for (int index = 0; index < removedCount; index++) {
			antiNBTCrash$removeComponent(builder, DataComponentType.STREAM_CODEC.decode(buffer));
		}

		return builder.build();
	}

	private static ItemStack antiNBTCrash$sanitizeStack(Holder<Item> item, int count, DataComponentPatch patch, String source) {
		ItemStack stack = new ItemStack(item, count, patch);
		// If strict validation reports an error, the patch is discarded and cleanStack rebuilds
		// the stack from the item and count alone.
		if (!ItemStack.validateStrict(stack).isError()) {
			return stack;
		}

		AntiNBTCrash.warnBlockedInvalidData(source + " validation", new IllegalArgumentException("Invalid item components"));
		return antiNBTCrash$cleanStack(item, count);
	}

	private static ItemStack antiNBTCrash$cleanStack(Holder<Item> item, int count) {
		ItemStack stack = new ItemStack(item, count, DataComponentPatch.EMPTY);
		// Clamps the count to the item's max stack size; for example, 100 becomes 64 for an item
		// capped at 64.
		stack.limitSize(stack.getMaxStackSize());
		return stack;
	}

	private static Object antiNBTCrash$decodeDelimitedComponent(RegistryFriendlyByteBuf buffer, DataComponentType<?> type) {
		int length = buffer.readVarInt();
		// The end offset is computed from the reader index after the length prefix; for example,
		// index 10 and length 6 give 16.
		int valueEnd = buffer.readerIndex() + length;
		// Negative lengths and lengths past the readable bytes are rejected before slicing, so a
		// bad prefix cannot read beyond the packet.
		if (length < 0 || length > buffer.readableBytes()) {
			throw new IllegalArgumentException("Invalid delimited component length " + length);
		}

		ByteBuf slice = buffer.readSlice(length);
		// The slice is wrapped with the same registry access so that registry-backed component
		// codecs can still resolve.
		RegistryFriendlyByteBuf componentBuffer = new RegistryFriendlyByteBuf(slice, buffer.registryAccess());
		Object value = antiNBTCrash$decodeComponent(componentBuffer, type);
		// A value that decodes without using every byte of its slice is treated as malformed.
		if (componentBuffer.isReadable()) {
			throw new IllegalArgumentException("Component left " + componentBuffer.readableBytes() + " unread bytes");
		}

		// readSlice has already advanced the reader by length, so this lands on the same offset.
		buffer.readerIndex(valueEnd);
		return value;
	}

	private static Object antiNBTCrash$decodeComponent(RegistryFriendlyByteBuf buffer, DataComponentType<?> type) {
		return type.streamCodec().decode(buffer);
	}

	/**
	 * A raw cast bridges the wildcard component type to the value's type.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static void antiNBTCrash$setComponent(DataComponentPatch.Builder builder, DataComponentType<?> type, Object value) {
		builder.set((DataComponentType) type, value);
	}

	private static void antiNBTCrash$removeComponent(DataComponentPatch.Builder builder, DataComponentType<?> type) {
		builder.remove(type);
	}

	/**
	 * List factory for the collection codec, presized to the decoded element count.
	 */
	private static List<ItemStack> antiNBTCrash$newStackList(int size) {
		return new ArrayList<>(size);
	}
}
