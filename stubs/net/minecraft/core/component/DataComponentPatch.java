// Stand-in for the game's DataComponentPatch: each type's added value, or empty where it is removed.
package net.minecraft.core.component;

import java.util.*;

public record DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
	public static final DataComponentPatch EMPTY = builder().build();

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

		public <T> void set(DataComponentType<T> type, T value) {
			this.map.put(type, Optional.of(value));
		}

		public void remove(DataComponentType<?> type) {
			this.map.put(type, Optional.empty());
		}

		public DataComponentPatch build() {
			return new DataComponentPatch(this.map);
		}
	}
}
