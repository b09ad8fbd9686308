// Stand-in for the game's registries: an entry's network id is its index.
package net.minecraft.core;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;

public record RegistryAccess(List<Item> items, List<DataComponentType<?>> componentTypes) {
}
