package lol.nuqe.anc;

import static lol.nuqe.anc.AntiNBTCrash.*;
import static net.minecraft.network.ConnectionProtocol.*;
import static net.minecraft.network.protocol.PacketFlow.*;
import static net.minecraft.world.item.ItemStack.*;
import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.*;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import java.io.*;
import java.util.concurrent.atomic.AtomicLong;

import lol.nuqe.anc.client.AntiNBTCrashClient;

import net.fabricmc.loader.launch.GameClassLoader;
import net.minecraft.client.main.Main;
import net.minecraft.network.*;
import net.minecraft.network.codec.StreamCodec;

import org.junit.jupiter.api.Test;

class AntiNBTCrashTest {
	// Where slf4j-simple writes the mod's log.
	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

	static {
		System.setErr(new PrintStream(LOG, true));
	}

	@Test
	void entrypointsRun() throws Exception {
		assertInstanceOf(AntiNBTCrash.class, GameClassLoader.runEntrypoints("main").get(0));
		assertTrue(LOG.toString().contains("guarding"));
		assertInstanceOf(AntiNBTCrashClient.class, GameClassLoader.runEntrypoints("client").get(0));
	}

	@Test
	void idIsInTheModNamespace() {
		assertEquals("antinbtcrash:path", id("path").toString());
	}

	@Test
	void dropsOnlyRecoverableClientboundPlayFailures() {
		// The cause with no message is skipped.
		Exception failure = new IOException("Bad packet", new RuntimeException(null, new IOException("Bad NBT")));
		// The chain is Bad packet, then a RuntimeException with no message, then Bad NBT. The last
		// line keeps the same top exception once it has no causes.
		assertTrue(shouldDropClientboundDecodeFailure(Main.PLAY, failure));
		assertFalse(shouldDropClientboundDecodeFailure(new ProtocolInfo<>(CONFIGURATION, CLIENTBOUND, null), failure));
		assertFalse(shouldDropClientboundDecodeFailure(new ProtocolInfo<>(PLAY, SERVERBOUND, null), failure));
		assertFalse(shouldDropClientboundDecodeFailure(null, failure));
		assertFalse(shouldDropClientboundDecodeFailure(Main.PLAY, new IOException("Bad packet")));
	}

	@Test
	void warnsOnceInAnInterval() throws Exception {
		// Another test may have warned just now.
		var lastWarning = AntiNBTCrash.class.getDeclaredField("LAST_WARNING");
		lastWarning.setAccessible(true);
		((AtomicLong) lastWarning.get(null)).set(0);
		LOG.reset();
		warnBlockedInvalidData("frame", new IOException());
		warnBlockedInvalidData("frame", new IOException());
		// One WARN splits the log into 2 pieces, so only one warning came out of the two calls.
		assertEquals(2, LOG.toString().split("WARN", -1).length);
	}

	@Test
	void packetGuardDropsFrameWithBytesLeftOver() {
		EmbeddedChannel channel = new EmbeddedChannel(new PacketDecoder<>(Main.PLAY));
		// Container id 0, an empty list and the carried stack leave ff unread. False means no
		// packet went on, and nothing was thrown.
		assertFalse(channel.writeInbound(bytes("000001010000ff")));
		assertTrue(channel.isOpen());
		channel.writeInbound(bytes("000001010000"));
		assertEquals("ContainerContents[containerId=0, items=[], carriedItem=1 diamond_sword {}]", channel.readInbound().toString());
	}

	@Test
	void packetGuardRethrowsWhatItDoesNotDrop() {
		// An unknown item id.
		assertThrows(DecoderException.class, () -> new EmbeddedChannel(new PacketDecoder<>(Main.PLAY)).writeInbound(bytes("00010109")));
		// SkipPacketException is not a DecoderException, so Netty wraps the rethrown one. The
		// frame's one byte must still be consumed.
		ByteBuf skipped = bytes("01");
		ProtocolInfo<Object> skipping = new ProtocolInfo<>(PLAY, CLIENTBOUND, buffer -> {
			throw new SkipPacketException(new IOException());
		});
		assertThrows(DecoderException.class, () -> new EmbeddedChannel(new PacketDecoder<>(skipping)).writeInbound(skipped));
		assertEquals(0, skipped.readableBytes());
	}

	@Test
	void itemStackGuardDecodesComponents() {
		// In 02000101000501, count 2 and item 0 come first, then the patch adds damage 5 and
		// removes repair_cost.
		assertEquals("2 stone {damage=Optional[5], repair_cost=Optional.empty}", decode(OPTIONAL_STREAM_CODEC, "02000101000501"));
		assertEquals("[1 diamond_sword {}]", decode(OPTIONAL_LIST_STREAM_CODEC, "0101010000"));
	}

	@Test
	void itemStackGuardRules() {
		assertEquals("0 air {}", decode(OPTIONAL_STREAM_CODEC, "00"));
		// ffffffff0f is the VarInt -1: four bytes of seven one-bits and 0f on top make 0xFFFFFFFF.
		// Like 0, -1 gives the empty stack.
		assertEquals("0 air {}", decode(OPTIONAL_STREAM_CODEC, "ffffffff0f"));
		// Untrusted: a value that fails, one that leaves a byte unread, and a length past the end.
		String kept = "1 stone {repair_cost=Optional[7]}";
		// Each frame here is count 1, stone, two added and none removed, then for each a type, a
		// length and its bytes. In the three frames, 80 is a cut-off VarInt, 0500 reads 5 with a
		// byte to spare, and 7f claims 127 bytes.
		assertEquals(kept, decode(OPTIONAL_UNTRUSTED_STREAM_CODEC, "01000200000180010107"));
		assertEquals(kept, decode(OPTIONAL_UNTRUSTED_STREAM_CODEC, "0100020000020500010107"));
		assertEquals(kept, decode(OPTIONAL_UNTRUSTED_STREAM_CODEC, "01000200010107007f"));
		// Trusted: a value that fails after reading a byte fails the stack, as its end is unknown.
		assertThrows(IndexOutOfBoundsException.class, () -> decode(OPTIONAL_STREAM_CODEC, "010001000080"));
		// Over the sword's limit of 1.
		assertEquals("1 diamond_sword {}", decode(OPTIONAL_STREAM_CODEC, "05010100000003"));
	}

	private static ByteBuf bytes(String hex) {
		return Unpooled.wrappedBuffer(ByteBufUtil.decodeHexDump(hex));
	}

	private static String decode(StreamCodec<RegistryFriendlyByteBuf, ?> codec, String hex) {
		return codec.decode(new RegistryFriendlyByteBuf(bytes(hex), Main.REGISTRIES)).toString();
	}
}
