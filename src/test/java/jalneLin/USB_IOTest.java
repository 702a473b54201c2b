package jalneLin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import commandBase.CmdStruct;

import dalmeMex.StringConstants;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.UsbModuleStandIn;

// Class:		USB_IOTest
// Parent:		None
//
// Description:
//
// Opening, closing, commands, streaming and sync acknowledges of USB_IO, run through the real
// class on the stand-in module, with the branches they rest on.
//
// End USB_IOTest

class USB_IOTest
{
	private static final int COMMAND_ENDPOINT = 1;
	private static final int STREAM_ENDPOINT = 2;
	private static final int ENDPOINT_SIZE = 64;

	private final UsbModuleStandIn module;
	private final USB_IO usbIO;

	/**
	 * JUnit makes a new instance for each test method by default, so no recorded state carries
	 * over; the identity map's insertion order sets the order of the *idn? reply lines.
	 */
	USB_IOTest()
	{
		Map<String, String> identity = new LinkedHashMap<>();
		identity.put(StringConstants.idnName, "Module");
		identity.put(StringConstants.idnSerialNo, "SN42");
		module = new UsbModuleStandIn(COMMAND_ENDPOINT, STREAM_ENDPOINT, identity);
		usbIO = new USB_IO(module.device, USB_IO.LOCK_USB_COMMAND, COMMAND_ENDPOINT, STREAM_ENDPOINT, ENDPOINT_SIZE);
	}

	private CmdStruct run(String text)
	{
		CmdStruct command = new CmdStruct(text);
		usbIO.executeCommand(command);
		return command;
	}

	@Test
	void openLocksAndCloseUnlocks()
	{
		assertTrue(usbIO.open());
		// One entry per lock control packet: false then true shows an unlock is sent before the
		// lock on open.
		assertEquals(List.of(false, true), module.lockPackets);
		assertTrue(module.locked);

		assertTrue(usbIO.close());
		assertFalse(module.locked);
		assertFalse(module.opened);
	}

	@Test
	void openWithoutLockStringOrOnUnpluggedModule()
	{
		// With no lock string, open and close send no lock packets at all.
		usbIO.useLockString = null;
		assertTrue(usbIO.open());
		assertTrue(usbIO.close());
		assertEquals(List.of(), module.lockPackets);

		module.unplug();
		assertFalse(usbIO.open());
	}

	@Test
	void executeCommandReturnsReplyAndClosesAgain()
	{
		CmdStruct command = run(StringConstants.cmdGetIDN);

		assertEquals(List.of("Name: Module", "Serial#: SN42", ">"), command.getResponseLines());
		assertFalse(command.isCommsError());
		assertEquals(List.of(StringConstants.cmdGetIDN), module.commands);
		assertFalse(module.opened);
	}

	@Test
	void executeCommandTooLongOrUnplugged()
	{
		// 65 bytes against a 64-byte endpoint is refused before sending, so the module records no
		// command.
		CmdStruct command = run("x".repeat(ENDPOINT_SIZE + 1));
		assertEquals(List.of("Fail: Command to send exceeded max buffer size " + ENDPOINT_SIZE),
				command.getResponseLines());
		assertEquals(List.of(), module.commands);

		module.unplug();
		assertTrue(run(StringConstants.cmdGetIDN).isCommsError());
	}

	@Test
	void holdOpenUntilForceClose()
	{
		usbIO.holdOpen();
		// While held, close returns false and the lock sequence is sent only once across both
		// commands.
		assertFalse(usbIO.close());
		run(StringConstants.cmdGetIDN);
		run(StringConstants.cmdGetIDN);
		assertTrue(module.opened);
		assertEquals(List.of(false, true), module.lockPackets);

		usbIO.forceClose();
		assertFalse(module.opened);
		assertFalse(module.locked);
	}

	@Test
	void readStreamReturnsSampleBlocks()
	{
		usbIO.holdOpen();
		assertEquals(List.of("OK", ">"), run("rec stream").getResponseLines());

		// Blocks count up from zero, so the second block starting at 64 shows no bytes were lost
		// between reads.
		byte[] first = usbIO.readStream();
		byte[] second = usbIO.readStream();
		assertEquals(0, first[0]);
		assertEquals(first.length, second[0]);
	}

	@Test
	void readStreamTimeoutTerminatesStream()
	{
		usbIO.holdOpen();

		// No stream was started, so the read times out; USB_IO then sends "rec terminate" and
		// leaves the held link open.
		assertNull(usbIO.readStream());
		assertEquals(List.of("rec terminate"), module.commands);
		assertTrue(module.opened);
	}

	@Test
	void readStreamOnUnpluggedModuleResetsHandle()
	{
		usbIO.holdOpen();
		run("rec stream");
		module.unplug();

		assertNull(usbIO.readStream());
		assertFalse(module.opened);
	}

	@Test
	void sendSyncAckOnClosedDevice()
	{
		// Sent while closed, the acknowledge still arrives and the device ends closed again.
		usbIO.sendSyncAck();

		assertEquals(1, module.syncAcks);
		assertFalse(module.opened);
	}
}
// End USB_IOTest
