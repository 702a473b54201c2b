package jalneLin;

import commandBase.CmdStruct;

import dalmeMex.IFCommsIO;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import net.codecrete.usb.UsbDevice;
import net.codecrete.usb.UsbDirection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Class:    	USB_IO
// Parent:		None
//
// Description:
//
// This class implements the USB interface. The usbDevice contained is expected to already
// have all the configuration done. This code only handles getting lock, sending commands and
// getting a response.
//
// The USB library used provides Synchronous access to reads and writes so no additional stuff
// is needed there
//
// End USB_IO

public class USB_IO implements IFCommsIO
{
	private static final Logger LOGGER = LoggerFactory.getLogger(USB_IO.class);

	// The amount of time in ms to wait for a USB read or write to complete
	private static final int TIMEOUT_MS = 300;

	// These are the strings sent to the device to control its lock/unlock state
	public static final byte[] LOCK_USB_COMMAND = {0x2, 0x0, 0x0, 0x1, 0x4, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                   0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                   0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                   0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                   0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	public static final byte[] LOCK_USBSTREAM_COMMAND = {0x2, 0x0, 0x0, 0x1, 0x4, 0x1, 0, 0, 0, 0, 0, 0, 0, 0,
                                                   0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                   0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                   0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                                   0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	public static final byte[] UNLOCK_USB_COMMAND = {0x2, 0x0, 0x0, 0x1, 0x3, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

	// When this flag is set the device can not be closed with a normal close command. This is needed
	// for functions like firmware update that need to keep the USB device open between commands, as
	// each command saves and restores the state of the device
	private boolean isHeldOpen = false;
	
	/**
	 * Set only when the device acknowledges the lock, or when no lock string is configured.
	 * unlockDevice sends an unlock only while this is true.
	 */
	private boolean isLocked = false;

	// The USB device to work with
	private final UsbDevice usbDevice;
	
	private final int commandEndpoint;
	private final int streamEndpoint;
	/**
	 * Every command write is padded to exactly this many bytes. Data longer than this cannot be
	 * sent: doTextIO rejects such commands, and writeUSBCommandEndpoint returns false.
	 */
	private final int endpointSize;

	/**
	 * One permit with fair ordering, so commands from several threads reach the device one at a
	 * time and in arrival order. Each reply is read before the next command is written.
	 */
	public final Semaphore cmdLock = new Semaphore(1, true);
	
	/**
	 * When null, no lock or unlock bytes are ever sent, and the device is treated as locked once
	 * opened.
	 */
	public byte[] useLockString;
	
	// Constructor
	//
	// Parameters:
	//     usbDevice - the USB device handle used to communicate with the device
	//     useLockString - the lock command sent to the device, or null if no lock is needed
	//     commandEndpoint - the endpoint used for commands and responses
	//     streamEndpoint - the endpoint used for streamed data
	//     endpointSize - the size every command write is padded to

	public USB_IO(UsbDevice usbDevice, byte[] useLockString, int commandEndpoint, int streamEndpoint, int endpointSize)
	{
		this.usbDevice = usbDevice;
		this.useLockString = useLockString;
		this.commandEndpoint = commandEndpoint;
		this.streamEndpoint = streamEndpoint;
		this.endpointSize = endpointSize;
	}
	// End USB_IO

	// Method:		open
	// Parameters:	None
	//
	// Description:
	//
	// This function will open the USB device.
	//
	// Returns:
	//
	// flag indicating success or failure to open the device
	//
	// End open

	@Override
	public boolean open()
	{
		boolean ret = false;

		// Don't open the device if it is already opened
		if (isOpen())
		{
			ret = true;
		}
		else
		{
			LOGGER.debug("Opening USB device: " + usbDevice);
			
			try
			{
				// Open the USB device
				usbDevice.open();
				// Opening still succeeds if the lock is not acknowledged, because lockDevice only
				// logs that failure.
				usbDevice.claimInterface(0);
				// Lock the device into USB mode
				lockDevice();
				
				ret = true;
			}
			catch (Exception e)
			{
				LOGGER.error("Error opening USB device: " + usbDevice, e);
				// A handle that opened but could not be claimed is closed, so the next open starts over
				if (isOpen())
				{
					usbDevice.close();
				}
			}
		}

		return ret;
	}
	// End open

	// Method:		close
	// Parameters:	None
	//
	// Description:
	//
	// This function will close the device. If the USB device was open, it will be unlocked.
	//
	// Returns:
	//
	// flag indicating success or failure
	//
	// End close

	@Override
	public boolean close()
	{
		boolean ret = false;

		// If the device is being held open don't allow it to be closed
		if (isHeldOpen)
		{
			// A held device is neither unlocked nor closed here. forceClose is the only way to
			// release it.
			ret = false;
		}
		// Don't try to unlock and close the device if it is already closed
		else if (isClosed())
		{
			ret = true;
		}
		else
		{
			try
			{
				// disconnect the device
				unlockDevice();
				
				usbDevice.close();
				// A closed handle holds no lock, even if the unlock was not acknowledged
				isLocked = false;
				ret = true;
			}
			catch (Exception e)
			{
				LOGGER.error("Error closing USB device: " + usbDevice, e);
				ret = false;
			}
		}

		return ret;
	}
	// End close

	// Method:		holdOpen
	// Parameters:	None
	//
	// Description:
	//
	// This function will hold a USB device open. When an I/O channel is held open, it can not
	// be closed with a normal close command until the channel is unclocked. This is normally
	// done with a command function locks the channel to perform a series of operations, and releases
	// the channel
	//
	// Returns:
	//
	// No return values
	//
	// End holdOpen

	@Override
	public void holdOpen()
	{
		open();
		// The flag is set even if open failed, so a later close will still refuse until
		// forceClose.
		isHeldOpen = true;
	}
	// End holdOpen

	// Method:		forceClose
	// Parameters:	None
	//
	// Description:
	//
	// This function will release any hold on the USB device, unlock it and close it.
	//
	// Returns:
	//
	// No return values
	//
	// End forceClose
	
	@Override
	public void forceClose()
	{
		// The hold is cleared first so the device is not left marked as held after it is closed.
		isHeldOpen = false;
		try
		{
			// disconnect the device
			unlockDevice();
		}
		catch (Exception e)
		{
			LOGGER.error("Error closing USB device: " + usbDevice, e);
		}
		finally
		{
			// Runs even if the unlock throws, so the flag never claims a lock on a closed handle.
			isLocked = false;
			usbDevice.close();
		}
	}
	
	// Method:		lockDevice
	// Parameters:	None
	//
	// Description:
	//
	// Logic to send lock command to the device
	//
	// Returns:
	//
	// None
	//
	// End lockDevice
	@Override
	public void lockDevice()
	{
		LOGGER.debug("Locking device into USB mode: " + usbDevice.toString());
		
		// Only send the lock if not already locked and there is a lock string to send
		if (!isLocked && useLockString != null)
		{
			// Clear out any previous locks
			
			// Send the unlock command
			boolean sendGood = writeUSBCommandEndpoint(UNLOCK_USB_COMMAND);
						
			// Locking continues even if this write fails. The lock reply checked below decides the
			// final state.
			if (sendGood == false)
			{
				// Write failure
				LOGGER.warn("Failed to clear previous lock on device: " + usbDevice);
			}

			// discard any left over data from before
			readUSBCommandEndpoint();
						
			// This stays false until the device answers the lock command with byte index 2 equal
			// to 1.
			isLocked = false;
			
			// send the lock command				
			sendGood = writeUSBCommandEndpoint(this.useLockString);
			
			if (sendGood == true)
			{
				byte[] returnedBytes = readUSBCommandEndpoint();
				
				// A reply shorter than 3 bytes, or a null from a failed read, counts as no
				// acknowledgement.
				if ((returnedBytes != null) && (returnedBytes.length >= 3) && (returnedBytes[2] == 1))
				{
					isLocked = true;
				}						
			}
			// end write command
			
			if (isLocked == false)
			{
				LOGGER.warn("Failed to lock device into USB mode: " + usbDevice);
			}
		}
		else
		{
			// Already locked, or no lock string to send
			isLocked = true;
		}
	}
	// end lockDevice
	
	// Method:		unlockDevice
	// Parameters:	None
	//
	// Description:
	//
	// Logic to send unlock command to the device
	//
	// Returns:
	//
	// None
	//
	// End unlockDevice
	@Override
	public void unlockDevice()
	{
		// If we think its locked, send the command to unlock it
		if (isLocked == true)
		{				
			forceSendUnlockDevice();
		}
	}
	// end unlockDevice	
	
	// Method:		forceSendUnlockDevice
	// Parameters:	None
	//
	// Description:
	//
	// functionality to NOT check the locked flag, and send the unlock directly.
	//
	// Returns:
	//
	// None
	//
	// End forceSendUnlockDevice
	public void forceSendUnlockDevice()
	{
		if (useLockString == null)
		{
			isLocked = false;
		}
		else
		{
			try
			{
				boolean sendGood = writeUSBCommandEndpoint(UNLOCK_USB_COMMAND);
				
				if (sendGood == true)
				{
					byte[] returnedBytes = this.readUSBCommandEndpoint();
					
					// The device stays locked unless it acknowledges the unlock
					isLocked = (returnedBytes == null) || (returnedBytes.length < 3) || (returnedBytes[2] != 1);
				}
				// end write command					
			}
			catch (Exception e)
			{
				LOGGER.error("Error unlocking USB device: " + usbDevice, e);
			}			
		}
	}
	// end forceSendUnlockDevice	
	
	@Override
	public void forceLockFlag(boolean value)
	{
		isLocked = value;
	}
	
	// Method:		executeCommand
	// Parameters:	cmd - the command to execute over the USB interface
	//
	// Description:
	//
	// This function will open the device if needed, send a command, and then close the device if it
	// was closed at the start of the command. If the device could not be opened, the command's comms
	// error flag is set.
	//
	// Returns:
	//
	// Nothing. The response and error state are stored in the command.
	//
	// End executeCommand

	@Override
	public void executeCommand(CmdStruct command)
	{
		boolean wasClosed = false;

		// In case the command object was re-used
		command.clearResponseFields();

		// Serialize access to the device. Interrupts to the thread need to be ignored, or we get out of sync
		// with the device. All we can do is hope that it finishes and releases the lock
		cmdLock.acquireUninterruptibly();
		
		// The command execution is wrapped in a try finally - in case anything in the command causes an unexpected
		// unhandled error.
		try
		{
			// This repeats the clear now that the lock is held, so the response lines start empty
			// while this call owns the device.
			command.clearResponseFields();

			// Open the port if it was closed. If it is held open, will do nothing
			if (isClosed())
			{
				// Only a device that this call opened is closed again afterwards. A held or
				// already open device stays open.
				wasClosed = true;
				open();
			}

			// If the port was opened then there is something to send the command to
			if (isOpen())
			{
				// Run the command
				doTextIO(command);

				// If the port was closed, then it is nolonger needed, close it. If the port is needlessly held open,
				// it will prevent a log of useful functionality in routines
				if (wasClosed)
				{
					close();
				}
			}
		    
			else
			{
				// Set the command error so the opening error is caught with other errors normally deteceted during run
				command.setCommsError(true);
			}
		}
			
		finally
		{
			// Released in finally, so an exception in doTextIO cannot leave the permit taken and
			// block every later command.
			cmdLock.release();
		}
	}
	// End executeCommand
	
	@Override
	public void setForceCloseFlag()
	{
		
	}

	// Method:		isOpen
	// Parameters:	None
	//
	// Description:
	//
	// This returns the usb open state of the device
	//
	// Returns:
	//
	// Flag indicating if the device is open or not.
	//
	// End isOpen

	@Override
	public boolean isOpen()
	{
		return usbDevice.isOpened();
	}
	// End isOpen

	// Method:     	isClosed
	// Parameters:	None
	//
	// Description:
	//
	// This returns the closed state or port. This is entirely dependent on the open state of the
	// port
	//
	// Returns:
	//
	// flag indicating if the port is closed or not.
	//
	// End isClosed

	public boolean isClosed()
	{
		return isOpen() == false;
	}
	// End isClosed

	// Method:		doTextIO
	// Parameters:	command - the command to execute over the USB interface
	//
	// Description:
	//
	// This is where the actual IO to the device is performed at the text layer.
	//
	// Returns:
	//
	// Nothing.
	//
	// End doTextIO
	private void doTextIO(CmdStruct command)
	{
		// Strip out carriage returns and line feeds
		String sendString = command.getCommand().replaceAll("([\\r\\n])", "").trim();
		// Counted in ASCII bytes after stripping. For example, "*idn?\r\n" becomes "*idn?", which
		// is 5 bytes.
		byte[] sendData = sendString.getBytes(StandardCharsets.US_ASCII);
			
		boolean endDetected = false;
		
		if (sendData.length > endpointSize)
		{
			// The command does not fit in a single endpoint transfer
			LOGGER.error("Write USB error: data length {} exceeds endpoint size {}", sendData.length, endpointSize);
			command.addResponseLine("Fail: Command to send exceeded max buffer size " + endpointSize);
		}
		else
		{
			// Send the command
			boolean sendGood = writeUSBCommandEndpoint(sendData);
		
			if (sendGood == false)
			{
				// Write failure, add response indicating failure
				command.addResponseLine("Fail: command failed to send to USB device");
			}
			else
			{
				// Write successful. Now, read from the device.
				while (!endDetected)
				{
					// Reads continue until a read returns null or no bytes, or until a line
					// starting with ">" arrives. Each read waits at most TIMEOUT_MS.
					byte[] data = readUSBCommandEndpoint();
		
					if ((data == null) || (data.length == 0))
					{
						// empty response -- assume done
						endDetected = true;
					}
					else
					{
						String rcvdstr = new String(data, StandardCharsets.US_ASCII);
						// cleanup any funky control characters from the received string
						rcvdstr = rcvdstr.replaceAll("[\\p{Cntrl}&&[^\r\n\t]]","");
						// trim whitespace off of response
						rcvdstr = rcvdstr.trim();
		
						// Lines that are empty after cleanup are dropped. The ">" line itself is
						// kept in the response.
						if (rcvdstr.isEmpty() == false)
						{
							command.addResponseLine(rcvdstr);
						}
		
						if (rcvdstr.startsWith(">"))
						{
							endDetected = true;
						}
					}
					// end data recv
				}
				// End while (!endDetected)
			}
			// end write command
		}
		// end command length check
	}
	// End doTextIO

	// Method:		readUSBCommandEndpoint
	//
	// Description:
	//
	// Reads bytes from the USB device command endpoint.
	//
	// Returns:
	//
	// The bytes read from the device or null if there was an error
	//
	// End readUSBCommandEndpoint
	private byte[] readUSBCommandEndpoint()
	{
		return this.readUSB(commandEndpoint);
	}
	// End readUSBCommandEndpoint

	// Method:		readUSB
	//
	// Description:
	//
	// Reads bytes from the given USB endpoint.
	//
	// Returns:
	//
	// The bytes read from the device or null if there was an error
	//
	// End readUSB
	
	private byte[] readUSB(final int endpoint)
	{
		byte[] ret = null;

		try
		{
			// Any exception from the read is turned into null, which callers treat as the end of
			// data or a failed acknowledgement.
			ret = usbDevice.transferIn(endpoint, TIMEOUT_MS);
		}
		catch (Exception e)
		{
			// Log error here, but we should just return null to indicate error
			LOGGER.error("Read USB error", e);
		}

		return ret;
	}
	// End readUSB

	// Method:          writeUSBCommandEndpoint
	//
	// Description:
	//
	// This method does the write to the USB device. The data is padded with zeros to the endpoint size.
	//
	// Returns:
	//
	// true if the write succeeded, false if there was a write failure
	//
	// End writeUSBCommandEndpoint

	private boolean writeUSBCommandEndpoint(byte[] in)
	{
		boolean ret = false;

		try
		{
			// fill with commands in string
			byte[] data2send = new byte[endpointSize];
			Arrays.fill(data2send, (byte) 0);
			// Input longer than endpointSize throws here, and the write returns false. With
			// endpointSize 64, "*idn?" is sent as 5 bytes followed by 59 zero bytes.
			System.arraycopy(in, 0, data2send, 0, in.length);
			// Write it to the device
			usbDevice.transferOut(commandEndpoint, data2send, TIMEOUT_MS);
			
			ret = true;
		}
		catch (Exception e)
		{
			LOGGER.error("Write USB error", e);
		}

		return ret;
	}
	// End writeUSBCommandEndpoint
	
	
	@Override
	public byte[] readStream() {
		try {
			return usbDevice.transferIn(streamEndpoint, TIMEOUT_MS);
		} catch (Exception e) {
			LOGGER.error("Stream read failure detected. Attempting to halt hardware stream via command endpoint.", e);
			
			// The stream read failed, so send the terminate command over the command endpoint to stop the stream.
			CmdStruct haltSyncCommand = new CmdStruct("rec terminate");
			// This goes through executeCommand, so it waits for cmdLock and opens the device if
			// needed.
			executeCommand(haltSyncCommand);
			
			// The link counts as dead if the device could not be opened, or if the terminate write
			// failed.
			boolean linkDead = haltSyncCommand.isCommsError();
			if (!linkDead) {
				for (String line : haltSyncCommand.getResponseLines()) {
					// The send failed string is set by doTextIO when the transferOut fails.
					if (line.contains("Fail: command failed to send")) {
						linkDead = true;
						break;
					}
				}
			}

			// If the terminate command could not be sent, the link is dead and the handle is reset.
			if (linkDead) {
				LOGGER.error("Link dead: 'rec terminate' not acknowledged. Aggressively resetting USB handle.");
				aggressivelyResetHandle();
			}
			
			// Returning null lets the caller treat the failure the same as a read timeout.
			return null;
		}
	}

	// Aborts pending transfers, clears endpoint halts and force closes the device to recover the USB handle
	private void aggressivelyResetHandle() {
		LOGGER.warn("Initiating aggressive USB reset on stream and command endpoints.");

		try {
			LOGGER.debug("Aborting transfers on IN stream endpoint...");
			// Abort and clear-halt each have their own try block, so a failure in one still lets
			// the other run before the close.
			usbDevice.abortTransfers(UsbDirection.IN, streamEndpoint);
			LOGGER.debug("Aborting transfers on OUT command endpoint...");
			usbDevice.abortTransfers(UsbDirection.OUT, commandEndpoint);
		} catch (Exception ex) {
			LOGGER.warn("Could not abort transfers. The device might be physically disconnected.", ex);
		}

		try {
			LOGGER.debug("Attempting to clear halt on IN stream endpoint...");
			usbDevice.clearHalt(UsbDirection.IN, streamEndpoint);
			LOGGER.debug("Attempting to clear halt on OUT command endpoint...");
			usbDevice.clearHalt(UsbDirection.OUT, commandEndpoint);
		} catch (Exception ex) {
			LOGGER.warn("Could not clear USB halts.", ex);
		}

		// Force close the device
		forceClose();
	}
	
	@Override
	public void sendSyncAck() {
		// Waits for any running command, as executeCommand does, so the ack does not land inside its
		// exchange. Nothing below throws, since open, close and the write each catch their errors.
		cmdLock.acquireUninterruptibly();
		// The device is closed again only if this method opened it.
		boolean wasClosed = false;
		if (isClosed())
		{
			open();
			wasClosed = true;
		}
		
		try
		{
			// Write out a zero length payload as the sync acknowledge
			usbDevice.transferOut(commandEndpoint, new byte[0], TIMEOUT_MS);
		}
		catch (Exception e)
		{
			LOGGER.error("SyncAckSendFail", e);
		}
		
		if (wasClosed)
		{
			close();
		}
		cmdLock.release();
	}
}
// End USB_IO
