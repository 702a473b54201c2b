package commandBase;

import java.util.ArrayList;
import java.util.List;

// Class:		CmdStruct
// Parent:		None
//
// Description:
//
// Holds one text command for a device, the response lines it got back in the order they came,
// and whether the communication with the device failed.
//
// End CmdStruct

public class CmdStruct
{
	// The command text sent to the device
	private final String command;

	// The response lines, in the order received
	private final List<String> responseLines = new ArrayList<>();

	// Set when the command could not reach the device
	private boolean commsError = false;

	// Constructor
	//
	// Parameters:
	//     command - the command text to send to the device

	public CmdStruct(String command)
	{
		this.command = command;
	}
	// End CmdStruct

	public String getCommand()
	{
		return command;
	}

	// Method:		clearResponseFields
	//
	// Description:
	//
	// Empties the response lines and clears the comms error, so the command can be run again.
	//
	// End clearResponseFields

	public void clearResponseFields()
	{
		responseLines.clear();
		commsError = false;
	}
	// End clearResponseFields

	public void addResponseLine(String line)
	{
		responseLines.add(line);
	}

	public List<String> getResponseLines()
	{
		return responseLines;
	}

	public void setCommsError(boolean commsError)
	{
		this.commsError = commsError;
	}

	public boolean isCommsError()
	{
		return commsError;
	}
}
// End CmdStruct
