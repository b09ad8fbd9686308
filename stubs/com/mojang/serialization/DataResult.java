// Stand-in for DataFixerUpper's DataResult, holding only whether it is an error.
package com.mojang.serialization;

public record DataResult<R>(boolean isError) {
}
