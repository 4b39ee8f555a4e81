/*
 * Runs block transfers over a SecureSessionClient. send sends an opening command and then pushes
 * input streams out as data blocks, receive collects framed replies into an output stream, and
 * sendAndReceive sends one block and then receives. exchange sends one buffer and wraps the first
 * reply in a WriteResult. readResponse parses one incoming frame and answers it with ACK_COMMAND,
 * EOT_COMMAND or NAK_COMMAND. The public transfers share one ReentrantLock, so they run one at a
 * time, and the running flag lets cancel stop a transfer between blocks.
 */
package root.case_;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import root.byte_.ReaderException;
import root.char_.ReadResult;
import root.char_.WriteResult;
import root.void_.ReadException;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;

public class DataTransfer
{
	private final Logger logger = LoggerManager.getLogger(DataTransfer.class.getName());
	/**
	 * A reply whose first byte is this is read as a device rejection, not as a data frame.
	 */
	private static final byte NAK = 0x15;
	/**
	 * These are the answers readResponse sends after each frame: ACK_COMMAND after a non-final
	 * frame, EOT_COMMAND after the final one and NAK_COMMAND after one that failed to parse.
	 */
	private static final byte[] ACK_COMMAND =
	{
		0x06
	};
	private static final byte[] EOT_COMMAND =
	{
		0x03
	};
	private static final byte[] NAK_COMMAND =
	{
		0x15, 0x1D
	};

	/**
	 * Largest payload put into one data block by send; longer streams are cut into blocks of this
	 * size.
	 */
	private int dataPacketLength;
	private root.else_.SecureSessionClient socket;

	/**
	 * Held for the whole of each public transfer. Because it is reentrant, sendAndReceive can call
	 * receive while it already holds the lock.
	 */
	public ReentrantLock lock;
	/**
	 * send and receive set this true when they start, and their loops throw -1008 (ABORTED in
	 * ReaderException) once it is false.
	 */
	public AtomicBoolean running;

	public DataTransfer(int dataPacketLength, root.else_.SecureSessionClient socket)
	{
		this.dataPacketLength = dataPacketLength;
		this.socket = socket;

		this.lock = new ReentrantLock();
		this.running = new AtomicBoolean();
	}

	/**
	 * Clears the flag only while the lock is held, that is, during a transfer; the transfer stops
	 * at its next check of running, not in the middle of a block.
	 */
	public final void cancel()
	{
		if (this.lock.isLocked())
		{
			this.running.set(false);
		}
	}

	/**
	 * Odesielanie dat
	 */
	public final WriteResult send(byte[] command, InputStream... streams)
		throws root.byte_.ReaderException
	{
		// Without allowNullPacketSend, a stream with nothing available sends no block at all.
		return send(command, false, streams);
	}

	/**
	 * Odosielanie dat
	 */
	public final WriteResult send(byte[] command, boolean allowNullPacketSend,
		InputStream... streams)
		throws root.byte_.ReaderException
	{
		try
		{
			lock.lock();
			running.set(true);

			// The opening command must be answered with code 6 before any data goes out; any other
			// reply is returned to the caller as is.
			WriteResult resp = exchange(command);
			if (resp.code == 6)
			{
				try
				{
					// Counts bytes over all streams, so each per-stream log line reports a running
					// total.
					long lenKu = 0;
					int streamCount = 0;

					if (streams != null)
					{

						for (InputStream is : streams)
						{
							streamCount++;
							int availableRes;
							// available() is read once per stream and taken as the number of bytes
							// to send in the loop below.
							availableRes = is.available();
							// With allowNullPacketSend, an empty stream still yields one empty
							// block marked last. A code 3 reply here leaves the whole for loop
							// over the streams, not just this stream.
							if (availableRes == 0
								&& allowNullPacketSend)
							{
								if (!running.get())
								{
									throw new ReaderException(-1008);
								}

								byte[] dataKu =
								{};
								command = root.new_.PacketBuilder.buildDataBlock(dataKu,
									true);
								resp = exchange(command);
								if (resp.code == 3)
								{
									break;
								}
								if (resp.code != 6)
								{
									return resp;
								}
							}
							while (availableRes > 0)
							{
								if (!running.get())
								{
									throw new ReaderException(-1008);
								}

								// posledny paket moze byt kratsi
								int len = availableRes < dataPacketLength ?
										availableRes : dataPacketLength;
								byte[] data = new byte[len];
								int lengthLength = is.read(data, 0, len);
								if (len != lengthLength)
								{
									throw new ReaderException(-1000);
								}
								availableRes -= lengthLength;

								// A block is marked last when this stream is drained and either it
								// is the last stream (with allowNullPacketSend) or no later stream
								// has bytes. streamCount is already one past the current index, so
								// restEmpty starts at the next stream.
								command = root.new_.PacketBuilder.
									buildDataBlock(data,
										is.available() == 0
										&& (allowNullPacketSend ? streamCount == streams.length
											: restEmpty(streams, streamCount)));
								resp = exchange(command);
								// Code 3 ends only this stream's loop; the following streams are
								// still sent.
								if (resp.code == 3)
								{
									break;
								}
								if (resp.code != 6)
								{
									return resp;
								}
								lenKu += lengthLength;
							}
							logger.info("Written: " + lenKu + " bytes into CHDU from "
								+ streamCount + " input stream ");
						}
					}

					return resp;
				} catch (ReaderException ex)
				{
					ex.printStackTrace();
					throw ex;
				} catch (Exception ex)
				{
					// Other failures, such as stream IOExceptions, are wrapped with -9999, which
					// ReaderException names UNKNOWN_ERROR.
					throw new ReaderException(-9999, ex);
				}
			}

			return resp;
		} finally
		{
			lock.unlock();
		}
	}

	/**
	 * Prijmanie dat
	 */
	public final ReadResult receive(byte[] command, OutputStream outputStream)
		throws ReaderException
	{
		try
		{
			lock.lock();
			running.set(true);
			long length = 0;

			try
			{
				// The command goes out with no reply read here; every reply after it is read as a
				// data frame by readResponse. A send failure becomes -1001 (SEND_FAILED).
				socket.sendData(command);

			} catch (ReadException ex)
			{
				throw new ReaderException(-1001, ex);
			}

			try
			{
				// Reads frames until one reports error or etx without error; length accumulates
				// the data bytes written so far.
				do
				{
					if (!running.get())
					{
						throw new ReaderException(-1008);
					}

					ReadResult readRes = readResponse(outputStream);
					length += readRes.length;
					if (readRes.error)
					{
						return readRes;
					}

					if (readRes.etx
						&& !readRes.error)
					{
						return new ReadResult(length, false,
							true);
					}
				} while (true);

			} catch (ReaderException ex)
			{
				throw ex;
			} catch (Exception ex)
			{
				throw new ReaderException(-9999, ex);
			}
		} finally
		{
			lock.unlock();

			try
			{
				// The output stream is closed whether or not the transfer succeeded, so callers
				// cannot write to it afterwards.
				outputStream.close();
			} catch (IOException ignored)
			{
			}
		}
	}

	/**
	 * Odsielanie a prijmanie dat
	 */
	public final ReadResult sendAndReceive(byte[] command,
		InputStream inputStream, OutputStream outputStream)
		throws root.byte_.ReaderException
	{
		ReadResult readResult;
		try
		{
			lock.lock();
			WriteResult resp = exchange(command);
			// If the opening exchange fails, its two response fields are returned in a ReadResult and no
			// data is received.
			if (!resp.isSuccess())
			{
				return new ReadResult(
					(byte) resp.code,
					(byte) resp.errorCode.id,
					false, false);
			}

			try
			{
				// The whole input is read in one call and sent as a single block marked last; a
				// short read gives -1004 (SHORT_READ).
				byte[] data = new byte[inputStream.available()];
				int lengthLave = inputStream.read(data);
				if (lengthLave != data.length)
				{
					throw new ReaderException(-1004);
				}
				command = root.new_.PacketBuilder.buildDataBlock(data, true);

				readResult = receive(command, outputStream);

			} catch (IOException ex)
			{
				// This goes through the cause constructor, so getCode still returns 3.
				throw new ReaderException(3, ex);
			}
		} finally
		{
			lock.unlock();

			try
			{
				outputStream.close();
			} catch (IOException ignored)
			{
			}
		}

		return readResult;
	}

	/**
	 * Metoda posielajuca a aj prijmajuca data
	 */
	private WriteResult exchange(byte[] buffer)
		throws ReaderException
	{
		try
		{
			// One request gets one reply. An empty reply is -1002 (NO_RESPONSE), and a socket
			// ReadException is -1003 (RESPONSE_INVALID).
			this.socket.sendData(buffer);
			byte[] response = this.socket.receiveData();
			// ak sa prijala prazdna odpoved, throw exception
			if (response.length == 0)
			{
				throw new ReaderException(-1002);
			}

			return new WriteResult(response);

		} catch (ReadException ex)
		{
			throw new ReaderException(-1003, ex);
		}
	}

	/**
	 * Metoda, ktora prijma rozbalena a prichystane data z pristroja
	 *
	 * @param outputStream do ktoreho sa vystupne data zapisuju
	 */
	private ReadResult readResponse(OutputStream outputStream)
		throws ReaderException
	{
		ReadResult readRes = new ReadResult();
		boolean success = false;

		try
		{
			byte[] response = this.socket.receiveData();
			// ak sa prijala prazdna odpoved, throw exception
			if (response.length == 0)
			{
				throw new ReaderException(-1002);
			}

			// The result then carries the reply's second byte as its error code, and nothing is
			// written to the output stream.
			if (response[0] == NAK)
			{
				readRes = new ReadResult(
					response[0],
					response[1],
					false, true);
			} else if (response[0] != 0x3a
				|| response.length < 4)
			{
				throw new ReaderException(-1005);

			} else
			{
				// Frame layout as read below: 0x3a, length low byte, length high byte, data, one
				// skipped byte, then a terminator where 0x17 sets etb and 0x03 sets etx. Example:
				// 3a 02 00 41 42 xx 03 yields two data bytes with etx set.
				ByteArrayInputStream buffer = new ByteArrayInputStream(response);

				// prvy znak musi byt ':'
				if (buffer.read() != 0x3a)
				{
					throw new ReaderException(-1006);
				}
				// nacitaj dve dlzky
				int dataLen1 = buffer.read();
				int dataLen2 = buffer.read();

				if (dataLen1 < 0
					|| dataLen2 < 0)
				{
					throw new ReaderException(-1007);
				}

				// z dvoch dlzok vypocitaj dataLen
				int dataLen = ((dataLen2 & 0xff) << 8)
					| (dataLen1 & 0xff);

				// data od lenght kontrola
				if (dataLen > buffer.available())
				{
					throw new ReaderException(-1007);
				}

				byte[] data = new byte[dataLen];
				int len = buffer.read(data);
				if (len != data.length)
				{
					throw new ReaderException(-1007);
				}

				// preskoc bajt pred koncovym znakom
				buffer.read();

				int lastByte = buffer.read();

				boolean etb = lastByte == 0x17;
				boolean etx = lastByte == 0x03;

				// WRITE
				success = true;
				outputStream.write(data);
				outputStream.flush();

				readRes = new ReadResult(data.length, etb, etx);

			}

		} catch (ReadException ex)
		{
			throw new ReaderException(-1003, ex);

		} catch (IOException ex)
		{
			ex.printStackTrace();
			throw new ReaderException(3, ex);

		} finally
		{
			try
			{
				// The answer is picked here for every outcome, and a device NAK gets no answer at
				// all. Send errors in this block are dropped, so they cannot replace the result or
				// an exception already being thrown.
				if (success && !readRes.etx)
				{
					this.socket.sendData(ACK_COMMAND);
				} else if (success)
				{
					this.socket.sendData(EOT_COMMAND);
				} else if (!(readRes.error
					&& readRes.errorCode == NAK))
				{
					this.socket.sendData(NAK_COMMAND);
				}
			} catch (ReadException ignored)
			{
			}
		}

		return readRes;
	}

	private root.else_.SecureSessionClient getSocket()
	{
		return socket;
	}

	/**
	 * True when every stream from index from onward reports nothing available; when from equals
	 * streams.length it is true at once.
	 */
	private static boolean restEmpty(InputStream[] streams, int from)
		throws IOException
	{
		for (int i = from; i < streams.length; i++)
		{
			if (streams[i].available() > 0)
			{
				return false;
			}
		}
		return true;
	}
}
