package standin;

import dalmeMex.StringConstants;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import net.codecrete.usb.UsbDevice;
import net.codecrete.usb.UsbException;
import net.codecrete.usb.UsbTimeoutException;

// Class:		UsbModuleStandIn
// Parent:		None
//
// Description:
//
// STAND-IN for the USB measurement module, for the tests and the example where no module is
// attached. It is not the module's firmware. Its device is a proxy over UsbDevice that answers
// only the members USB_IO calls: lock control packets, sync acknowledges, text commands with
// their reply lines and a ">" prompt, and blocks of counting bytes while a stream runs. It keeps
// what a test must see, and can be unplugged.
//
// End UsbModuleStandIn

public class UsbModuleStandIn implements InvocationHandler
{
	// Size of each block of samples read from the stream endpoint
	private static final int SAMPLE_BLOCK_SIZE = 64;

	// The device handed to USB_IO
	public final UsbDevice device;

	// The text commands received, in order
	public final List<String> commands = new ArrayList<>();

	// The lock state asked for by each control packet, in order
	public final List<Boolean> lockPackets = new ArrayList<>();

	public boolean locked = false;
	public int syncAcks = 0;
	public boolean opened = false;

	private boolean unplugged = false;
	private boolean streaming = false;
	private byte nextSample = 0;

	private final int commandEndpoint;
	private final int streamEndpoint;
	// Identity field label to value, reported by *idn? in this order
	private final Map<String, String> identity;
	// Packets waiting to be read from the command endpoint
	private final Deque<byte[]> replies = new ArrayDeque<>();

	public UsbModuleStandIn(int commandEndpoint, int streamEndpoint, Map<String, String> identity)
	{
		this.commandEndpoint = commandEndpoint;
		this.streamEndpoint = streamEndpoint;
		this.identity = identity;
		device = (UsbDevice) Proxy.newProxyInstance(UsbDevice.class.getClassLoader(),
				new Class<?>[] {UsbDevice.class}, this);
	}

	// From now on every call but close, isOpened and toString fails as on a lost device
	public void unplug()
	{
		unplugged = true;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		String name = method.getName();

		if (unplugged && !name.equals("close") && !name.equals("isOpened") && !name.equals("toString"))
		{
			throw new UsbException("Module unplugged");
		}
		if (name.startsWith("transfer") && !opened)
		{
			throw new UsbException("Device not open");
		}

		switch (name)
		{
			case "open":
				opened = true;
				return null;
			case "isOpened":
				return opened;
			case "close":
				opened = false;
				return null;
			case "claimInterface", "abortTransfers", "clearHalt":
				return null;
			case "transferOut":
				receive((int) args[0], (byte[]) args[1]);
				return null;
			case "transferIn":
				return send((int) args[0]);
			case "toString":
				return "USB module stand-in " + identity.get(StringConstants.idnSerialNo);
			default:
				throw new UnsupportedOperationException(name);
		}
	}

	// Method:		receive
	//
	// Description:
	//
	// Takes one packet written to the command endpoint: empty is a sync acknowledge, a first
	// byte of 0x02 a lock control packet, anything else a text command up to the first zero.
	//
	// End receive

	private void receive(int endpoint, byte[] data)
	{
		if (endpoint != commandEndpoint)
		{
			throw new UsbException("No OUT endpoint " + endpoint);
		}

		if (data.length == 0)
		{
			syncAcks++;
		}
		else if (data[0] == 0x02)
		{
			// Byte 4 is 0x04 to lock, 0x03 to unlock. The acknowledge has byte 2 set to 1
			locked = (data[4] == 0x04);
			lockPackets.add(locked);
			replies.add(new byte[] {0x02, 0, 1, 0});
		}
		else
		{
			int end = 0;
			while ((end < data.length) && (data[end] != 0))
			{
				end++;
			}
			String command = new String(data, 0, end, StandardCharsets.US_ASCII);
			commands.add(command);
			reply(command);
		}
	}
	// End receive

	// Queues the reply lines of a text command, one packet a line, then the ">" prompt
	private void reply(String command)
	{
		List<String> lines = new ArrayList<>();

		if (command.equalsIgnoreCase(StringConstants.cmdGetIDN))
		{
			identity.forEach((label, value) -> lines.add(label + ": " + value));
		}
		else if (command.equals("rec stream") || command.equals("rec terminate"))
		{
			streaming = command.equals("rec stream");
			lines.add("OK");
		}
		else
		{
			lines.add("FAIL: unknown command " + command);
		}
		lines.add(">");

		for (String line : lines)
		{
			replies.add((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		}
	}

	// Returns the next queued reply or block of samples; with none it times out
	private byte[] send(int endpoint)
	{
		if ((endpoint == commandEndpoint) && !replies.isEmpty())
		{
			return replies.poll();
		}
		if ((endpoint == streamEndpoint) && streaming)
		{
			byte[] block = new byte[SAMPLE_BLOCK_SIZE];
			for (int i = 0; i < block.length; i++)
			{
				block[i] = nextSample++;
			}
			return block;
		}
		throw new UsbTimeoutException("Transfer timed out");
	}
}
// End UsbModuleStandIn
