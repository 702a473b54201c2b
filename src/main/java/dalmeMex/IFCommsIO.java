package dalmeMex;

import commandBase.CmdStruct;

// Class:		IFCommsIO
// Parent:		None
//
// Description:
//
// The comms interface to a device: opening and closing the link, locking the device to it,
// running text commands, reading streamed data and sending sync acknowledges.
//
// End IFCommsIO

public interface IFCommsIO
{
	// Opens the link and locks the device. Returns true when the link is open
	boolean open();

	// Unlocks the device and closes the link. Returns false while the link is held open
	boolean close();

	// Opens the link and keeps it open until forceClose
	void holdOpen();

	// Releases any hold, unlocks the device and closes the link
	void forceClose();

	// Locks the device to this link
	void lockDevice();

	// Unlocks the device if it is locked
	void unlockDevice();

	// Sets the locked state without telling the device
	void forceLockFlag(boolean value);

	// Sends the command and stores its response lines and comms error in it
	void executeCommand(CmdStruct command);

	void setForceCloseFlag();

	boolean isOpen();

	// Returns the next block of streamed data, or null when none could be read
	byte[] readStream();

	// Sends a sync acknowledge to the device
	void sendSyncAck();
}
// End IFCommsIO
