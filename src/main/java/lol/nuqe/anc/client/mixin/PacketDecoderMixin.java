/*
 * Takes over client packet decoding at its start, then cancels the original and decodes the packet
 * itself. It decodes with the current protocol codec, reports the packet to the JVM profiler,
 * rejects leftover bytes, then emits the packet and passes it to protocol-swap handling. On an
 * exception, the shared helper decides whether this is a recoverable clientbound play failure. If
 * it is, the rest of the buffer is discarded and a warning is logged, so the exception does not
 * propagate.
 */
package lol.nuqe.anc.client.mixin;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;

import java.io.IOException;
import java.util.List;

import lol.nuqe.anc.AntiNBTCrash;

import net.minecraft.network.PacketDecoder;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.ProtocolSwapHandler;
import net.minecraft.network.SkipPacketException;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.util.profiling.jfr.JvmProfiler;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PacketDecoder.class)
public abstract class PacketDecoderMixin {
	@Shadow
	@Final
	private ProtocolInfo<?> protocolInfo;

	/**
	 * Decodes the packet in place of the vanilla decoder so that recoverable clientbound play
	 * decode failures are dropped instead of closing the connection.
	 */
	@Inject(method = "decode", at = @At("HEAD"), cancellable = true)
	private void antiNBTCrash$decode(
			ChannelHandlerContext context,
			ByteBuf buffer,
			List<Object> output,
			CallbackInfo info
	) throws Exception {
		// The size is taken before decoding, because decoding consumes the readable bytes that the
		// profiler is told about.
		int packetSize = buffer.readableBytes();

		try {
			Packet<?> packet = this.protocolInfo.codec().decode(buffer);
			PacketType<?> packetType = packet.type();
			JvmProfiler.INSTANCE.onPacketReceived(this.protocolInfo.id(), packetType, context.channel().remoteAddress(), packetSize);
			if (buffer.isReadable()) {
				// This message contains "larger than expected", which the shared helper treats as
				// recoverable.
				throw new IOException("Packet " + this.protocolInfo.id().id() + "/" + packetType + " was larger than expected, found " + buffer.readableBytes() + " bytes extra");
			} else {
				output.add(packet);
				ProtocolSwapHandler.handleInboundTerminalPacket(context, packet);
			}
		} catch (Exception exception) {
			// Skip exceptions discard the remaining bytes before the drop check; if the failure is
			// not dropped, they are still rethrown.
			if (exception instanceof SkipPacketException) {
				buffer.skipBytes(buffer.readableBytes());
			}

			if (!AntiNBTCrash.shouldDropClientboundDecodeFailure(this.protocolInfo, exception)) {
				throw exception;
			}

			// Clears whatever is left of the failed packet so none of its bytes stay in the buffer
			// once the exception is swallowed.
			buffer.skipBytes(buffer.readableBytes());
			AntiNBTCrash.warnBlockedInvalidData("clientbound play packet", exception);
		}

		// Reached only after success or a dropped failure; cancelling keeps the original decode
		// body from running.
		info.cancel();
	}
}
