package dalmeMex;

// A class that holds some of the common Strings that are used to identify and distinguish
// aspects of a device
public class StringConstants
{
	// String used to indicate a device was not in the locate response list
	public static final String NOT_PRESENT = "NOT_PRESENT";
	// String used to indicate a serial number was not contained in the IDN response
	public static final String NO_SERIAL = "NO_SERIAL";
	// String used to indicate that the given serial number matches a device that is currently in
	// update mode
	public static final String UPDATE_MODE = "(Update Mode)";
	// String used to indicate that no device was detected in slot
	public static final String BLANK_DEVICE = "Blank";
	// String used to indicate that the device could not be identified
	public static final String UNKNOWN = "Unknown";
	// Seperator between IP address, Port and Serial number for network devices
	public static final String IfDevSeperator = "::";

	// *idn? field strings

	public static final String idnFamily = "Family";
	public static final String idnName = "Name";
	public static final String idnPartNo = "Part#";
	public static final String idnProcessor = "Processor";
	public static final String idnFw = "FW";
	public static final String idnBootloader = "Bootloader";
	/**
	 * These labels keep the space before the digit. fixtureFPGA_1 below is the same text with
	 * "Fixture " in front.
	 */
	public static final String idnFPGA_1 = "FPGA 1";
	public static final String idnFPGA_2 = "FPGA 2";
	public static final String idnFPGA_3 = "FPGA 3";
	public static final String idnFPGA_4 = "FPGA 4";
	public static final String idnSerialNo = "Serial#";
	public static final String idnEnclosureSerialNo = "Enclosure#";
	public static final String idnEnclosurePosition = "Position#";
	public static final String idnAlias = "Alias";

	public static final String idnBootloaderMode = "[Bootloader]";

	// *locate? field strings

	public static final String locaterMACAddress = "MACAddress";
	public static final String locaterMACType = "MACType";
	public static final String locaterHostName = "HostName";
	public static final String locaterIPAddress = "IPAddress";
	public static final String locaterTCPPort = "TCPPort";
	public static final String locaterRestPort = "RestPort";
	public static final String locaterTelnetPort = "TelnetPort";

	// commands

	public static final String cmdGetSerialNo = "*Serial?";
	/**
	 * No line ending is needed. USB_IO.doTextIO strips CR and LF and trims the command before
	 * sending it.
	 */
	public static final String cmdGetIDN = "*idn?";

	// This is not a device command but rather a fixture name
	public static final String fixtureName = "Fixture Name";
	/**
	 * The "Fixture" prefix keeps these names from matching the device field names idnName and
	 * idnFPGA_1.
	 */
	public static final String fixtureFPGA_1 = "Fixture FPGA 1";

}
// Class:		StringConstants
// Parent:		None
//
// Description:
//
// This class is used to make code more readable by assigning common names to static Strings
// that can be accessed by reference and editted in one place
//
// End StringConstants
