// Stand-in for the game's ItemStack.
package net.minecraft.world.item;

import com.mojang.serialization.DataResult;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ItemStack {
	public static final ItemStack EMPTY = new ItemStack(new Holder<>(new Item("air", 64)), 0, DataComponentPatch.EMPTY);
	// The codecs are the mod's: its mixin sets them at the end of this class's initializer.
	public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = null;
	public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_UNTRUSTED_STREAM_CODEC = null;
	public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = null;

	private final Holder<Item> item;
	private int count;
	private final DataComponentPatch components;

	public ItemStack(Holder<Item> item, int count, DataComponentPatch components) {
		this.item = item;
		this.count = count;
		this.components = components;
	}

	/**
	 * Checks only the count, whereas the game's validates the components first.
	 */
	public static DataResult<ItemStack> validateStrict(ItemStack stack) {
		return new DataResult<>(stack.count > stack.getMaxStackSize());
	}

	/**
	 * Reads the item's limit, whereas the game's reads the stack's max stack size component.
	 */
	public int getMaxStackSize() {
		return this.item.value().maxStackSize();
	}

	public void limitSize(int maxSize) {
		this.count = Math.min(this.count, maxSize);
	}

	@Override
	public String toString() {
		return this.count + " " + this.item.value() + " " + this.components.map();
	}
}
