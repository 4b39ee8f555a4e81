/*
 * Talks to a TCP-to-serial converter over a line-based text protocol. connect must succeed first,
 * since every other method uses the socket it opens, with 5-second connect and read timeouts. Each
 * command is sent with a CRLF ending, and one read takes up to 128 bytes of reply. Setters return
 * true when the reply contains "ok" in any case, and commit sends WriteConfig without checking the
 * reply text. Getters parse replies of the form "Name:value", returning "Unknown" or an empty
 * string when the reply does not match.
 */
package sk.renbelix.ekasask.client.application;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpToRS232
{

	private Socket	socket;

	public boolean connect(String ip, int port)
	{
		// A new socket is made on each call, replacing any earlier one.
		socket = new Socket();
		try
		{
			socket.connect(new InetSocketAddress(ip, port), 5000);
			// A read that gets no reply within 5000 ms throws, and that IOException makes the
			// calling method return its failure value.
			socket.setSoTimeout(5000);
			return true;
		} catch (IOException e)
		{
			return false;
		}
	}

	public void disconnect()
	{
		if (socket != null)
		{
			try
			{
				socket.close();
			} catch (IOException e)
			{
			}
		}
	}

	public boolean configIP(String ip)
	{
		try
		{
			socket.getOutputStream().write(("IPAddress:" + ip + "\r\n").getBytes());
			socket.getOutputStream().flush();
			byte b[] = new byte[128];

			socket.getInputStream().read(b);
			// The whole 128-byte buffer is decoded, including unused zero bytes, so "ok" can match
			// anywhere in the reply.
			if (!(new String(b)).toLowerCase().contains("ok"))
			{
				return false;
			}
		} catch (IOException e)
		{
			return false;
		}
		return true;
	}

	public boolean configMAC(String mac)
	{
		try
		{
			socket.getOutputStream().write(("MACAddress:" + mac + "\r\n").getBytes());
			socket.getOutputStream().flush();
			byte b[] = new byte[128];

			socket.getInputStream().read(b);
			if (!(new String(b)).toLowerCase().contains("ok"))
			{
				return false;
			}
		} catch (IOException e)
		{
			return false;
		}
		return true;
	}

	public boolean configPort(String port)
	{
		try
		{
			socket.getOutputStream().write(("IPPort:" + port + "\r\n").getBytes());
			socket.getOutputStream().flush();
			byte b[] = new byte[128];
			socket.getInputStream().read(b);
			if (!(new String(b)).toLowerCase().contains("ok"))
			{
				return false;
			}
		} catch (IOException e)
		{
			return false;
		}
		return true;
	}

	public boolean configSpeed(String speed)
	{
		try
		{
			socket.getOutputStream().write(("IPBaudrate:" + speed + "\r\n").getBytes());
			socket.getOutputStream().flush();
			byte b[] = new byte[128];

			socket.getInputStream().read(b);
			if (!(new String(b)).toLowerCase().contains("ok"))
			{
				return false;
			}
		} catch (IOException e)
		{
			return false;
		}
		return true;
	}

	public boolean commit()
	{
		try
		{
			socket.getOutputStream().write(("WriteConfig\r\n").getBytes());
			socket.getOutputStream().flush();
			byte b[] = new byte[128];

			// The reply is read only to drain it; its content does not affect the result.
			socket.getInputStream().read(b);
		} catch (IOException e)
		{
			return false;
		}
		return true;
	}

	public String getVersion()
	{
		try
		{
			socket.getOutputStream().write(("IPVersion?\r\n").getBytes());
			socket.getOutputStream().flush();
			byte b[] = new byte[128];

			socket.getInputStream().read(b);
			// Control characters, including CR, LF and the zero padding, become spaces, so the
			// returned value can carry trailing spaces.
			String speed = new String(b).replaceAll("\\p{C}", " ");
			// The reply must start with the prefix at the very first byte, or the default is
			// returned.
			if (!speed.startsWith("IPVersion:"))
				return "Unknown";
			String texts[] = speed.split(":");
			if (texts.length <= 1)
				return "Unknown";
			return texts[1];
		} catch (IOException e)
		{
			return "Unknown";
		}
	}

	public String getMAC()
	{
		try
		{
			socket.getOutputStream().write(("MACAddress?\r\n").getBytes());
			socket.getOutputStream().flush();
			byte b[] = new byte[128];

			socket.getInputStream().read(b);
			String speed = new String(b).replaceAll("\\p{C}", " ");
			if (!speed.startsWith("MACAddress:"))
				return "Unknown";
			// The limit of 2 keeps colons inside the value. For example, "MACAddress:00:11:22"
			// yields "00:11:22".
			String texts[] = speed.split(":", 2);
			if (texts.length <= 1)
				return "Unknown";
			return texts[1];
		} catch (IOException e)
		{
			return "Unknown";
		}
	}

	public String getIP()
	{
		try
		{
			socket.getOutputStream().write(("IPAddress?\r\n").getBytes());
			socket.getOutputStream().flush();
			byte b[] = new byte[128];

			socket.getInputStream().read(b);
			String speed = new String(b).replaceAll("\\p{C}", " ");
			if (!speed.startsWith("IPAddress:"))
				return "Unknown";
			String texts[] = speed.split(":");
			if (texts.length <= 1)
				return "Unknown";
			return texts[1];
		} catch (IOException e)
		{
			return "Unknown";
		}
	}

	public String getPort()
	{
		try
		{
			socket.getOutputStream().write(("IPPort?\r\n").getBytes());
			socket.getOutputStream().flush();
			byte b[] = new byte[128];

			socket.getInputStream().read(b);
			String speed = new String(b).replaceAll("\\p{C}", " ");
			if (!speed.startsWith("IPPort:"))
				return "";
			String texts[] = speed.split(":");
			if (texts.length <= 1)
				return "";
			// Non-digits are stripped before parsing. For example, " 08080   " becomes 8080 and is
			// returned as "8080". A reply with no digits throws NumberFormatException, which is
			// not caught here.
			int parsed = Integer.parseInt(texts[1].replaceAll("[^0-9]+", ""));
			return Integer.toString(parsed);
		} catch (IOException e)
		{
			return "";
		}
	}

	public String getSpeed()
	{
		try
		{
			socket.getOutputStream().write(("IPBaudrate?\r\n").getBytes());
			socket.getOutputStream().flush();
			byte b[] = new byte[128];

			socket.getInputStream().read(b);
			String speed = new String(b).replaceAll("\\p{C}", " ");
			if (!speed.startsWith("IPBaudrate:"))
				return "";
			String texts[] = speed.split(":");
			if (texts.length <= 1)
				return "";
			int parsed = Integer.parseInt(texts[1].replaceAll("[^0-9]+", ""));
			return Integer.toString(parsed);
		} catch (IOException e)
		{
			return "";
		}
	}

}
