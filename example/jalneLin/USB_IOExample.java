package jalneLin;

import commandBase.CmdStruct;

import dalmeMex.StringConstants;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.UsbModuleStandIn;

// Class:		USB_IOExample
// Parent:		None
//
// Description:
//
// Runs each command given on the command line (default *idn?) through USB_IO on the stand-in
// module, and prints each reply line or the comms error. With a real module, hand
// Usb.findDevice(vendorId, productId) to USB_IO instead of the stand-in's device.
//
// End USB_IOExample

public class USB_IOExample
{
	private static final int COMMAND_ENDPOINT = 1;
	private static final int STREAM_ENDPOINT = 2;

	public static void main(String[] args)
	{
		Map<String, String> identity = new LinkedHashMap<>();
		identity.put(StringConstants.idnName, "Measurement module (stand-in)");
		identity.put(StringConstants.idnSerialNo, "SN000123");
		identity.put(StringConstants.idnFw, "1.0.0");
		UsbModuleStandIn module = new UsbModuleStandIn(COMMAND_ENDPOINT, STREAM_ENDPOINT, identity);

		USB_IO usbIO = new USB_IO(module.device, USB_IO.LOCK_USB_COMMAND, COMMAND_ENDPOINT, STREAM_ENDPOINT, 64);

		String[] commands = (args.length > 0) ? args : new String[] {StringConstants.cmdGetIDN};
		for (String text : commands)
		{
			CmdStruct command = new CmdStruct(text);
			usbIO.executeCommand(command);

			System.out.println("Command: " + text);
			if (command.isCommsError())
			{
				System.out.println("  comms error");
			}
			for (String line : command.getResponseLines())
			{
				System.out.println("  " + line);
			}
		}
	}
}
// End USB_IOExample
