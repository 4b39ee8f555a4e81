/*
 * Serves one client connection over a socket on its own thread, reading framed command packets and
 * running them against a device. The `run` loop takes bytes from an `AppDriverTcpIpClientBuffer`.
 * It answers XON probes, checks each FS…EOT BCC packet and splits it into device, command and
 * NUL-separated parameters. It then hands the packet to a worker thread that looks up the device's
 * `EKasa` and processes the resulting `FmCommand`. While the worker runs, `state` is WAITING, and
 * the command itself uses `readBlockData`/`sendData`/`sendOk`/`sendError` to exchange ':'-framed
 * data blocks on the same buffer and stream.
 */
package sk.renbelix.ekasask.fm.communication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.fm.Constant;
import sk.renbelix.ekasask.fm.Daemon;
import sk.renbelix.ekasask.fm.EKasa;
import sk.renbelix.ekasask.fm.FmCommand;
import sk.renbelix.ekasask.fm.interfaces.BlockOutInterface;
import sk.renbelix.ekasask.fm.util.Hex;

/**
 * Komunikuje s klientskou aplikaciou po TcpIp cez zadany socket
 * 
 */
public class AppDriverTcpIpClient extends AppCommunicationDriver implements Runnable {
	/** Pocet milisekund pre timeout socketu */
	private static final int TIMEOUT = 2;
	/**
	 * Control bytes of the wire protocol: FS opens a command packet, EOT closes it and also ends a
	 * dialogue, ACK/NAK answer a packet or block, ETB/ETX end a non-final/final data block, and
	 * XON/XOFF answer readiness probes.
	 */
	public static final byte NUL = 0x00;
	public static final byte ETX = 0x03;
	public static final byte EOT = 0x04;
	public static final byte ACK = 0x06;
	public static final byte XON = 0x11;
	public static final byte XOFF = 0x13;
	public static final byte NAK = 0x15;
	public static final byte ETB = 0x17;
	public static final byte FS = 0x1c;

	/**
	 * Start byte of every data block frame: ':' len-1 data ETB|ETX BCC.
	 */
	public static final byte BLOCK_BEGIN = ':';
	
	private static final Logger logger = LoggerManager.getLogger(AppDriverTcpIpClient.class.getName());

	private Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private AppDriverTcpIpClientBuffer buffer;

	public AppDriverTcpIpClient(Socket socket) throws Exception {
		this.socket = socket;
		// The 2 ms read timeout makes every buffer read return quickly, so the `run` loop and the
		// timeout loops in the buffer can poll instead of blocking on the socket.
		socket.setSoTimeout(TIMEOUT);
		inputStream = new BufferedInputStream(socket.getInputStream());
		outputStream = new BufferedOutputStream(socket.getOutputStream());
		// A single 300-byte buffer is shared by the `run` loop and the command thread, so both
		// read from the same byte stream.
		buffer = new AppDriverTcpIpClientBuffer(300, inputStream);
	}

	/**
	 * Vrati socket
	 * 
	 * @return
	 */
	public Socket getSocket() {
		return this.socket;
	}

	/**
	 * Consumes the next byte only when it is XON; any other byte stays in the buffer for the
	 * command currently running.
	 */
	private boolean takeNextXon() throws IOException {
		synchronized (buffer) {
			if (!buffer.isNextByte(XON))
				return false;
			buffer.getByte();
			return true;
		}
	}

	public void run() {
		running = true;
		stopSignal = false;
		int errorCount = 3;

		try {
			while (running) {
				// While a command thread is active, this loop only answers XON with XOFF as a busy
				// signal and leaves every other byte for that command.
				if(state == STATE.WAITING){
					if (takeNextXon()) {
						outputStream.write(new byte[]{XOFF});
						outputStream.flush();
					}else{						
						try {
							Thread.sleep(2);
						} catch (Exception e) {
						}
					}
				}else{
					final int d = buffer.getByte();
					if (d >= 0) {
						final byte b = (byte) d;
						// An XON received while idle is echoed back to tell the client a command
						// can be sent.
						if (b == XON) {
							outputStream.write(new byte[] { XON });
							outputStream.flush();
						} else if (b == FS) {
							// After FS has been consumed, this returns everything up to EOT plus
							// the following BCC byte, or an empty array after 3 s without EOT.
							final byte[] data = buffer.getPacket();
							logger.info("[TCPIP CLIENT SOCKET] DATA IN: "+Hex.toHexString(data));

							int l = data.length;

							// najmensi mozny paket je <zariadenie><prikaz>EOT BCC
							if (l < 4) {
								// An empty packet (getPacket timed out) also ends up here and is
								// answered with EOT.
								outputStream.write(new byte[] { EOT });
								outputStream.flush();
							} else {
								if (data[l - 2] == EOT) {
									// BCC is the XOR of FS and every byte up to and including EOT.
									// For device 1, command 0x10 and no parameters: 1C^01^10^04 =
									// 09, so the packet is 01 10 04 09.
									final byte bcc = calcBcc(data, l - 1, FS);

									if (bcc == data[data.length - 1]) {
										int index = 0;

										int pos = 2;

										// Up to 20 parameters are kept; further ones are still
										// counted in index but dropped when p is built.
										final String[] params = new String[20];

										final long deviceNumber = data[0] & 0xFFl;
										final byte cmd = data[1];

										// Parameters lie between the command byte and EOT,
										// separated by NUL. For 01 10 'a' 'b' 00 'c' 04 bcc the
										// loop stores "ab" here and the tail check below adds "c".
										for (int i = 2; i < l - 2; i++) {
											if (data[i] == NUL) {
												if (index < params.length)
													params[index] = new String(data, pos, i - pos, Constant.CHARSET);

												pos = i + 1;
												index++;
											}
										}
										
										// A trailing segment without a closing NUL is added only
										// if non-empty, so a NUL just before EOT yields no empty
										// last parameter.
										if (pos < l - 2) {
											if (index < params.length)
												params[index] = new String(data, pos, l - 2 - pos, Constant.CHARSET);
											index++;
										}

										final String[] p  = new String[Math.min(index, params.length)];
										System.arraycopy(params, 0, p, 0, p.length);
										
										// The command runs on its own thread so this loop keeps
										// answering XON probes with XOFF while the command talks
										// to the client.
										Thread t = new Thread(new Runnable() {											
											@Override
											public void run() {
												try {
													EKasa eKasa = Daemon.getInstance().getEKasa(deviceNumber);

													if (eKasa == null) {
														// No device is registered under the number in the
														// first packet byte.
														sendError((byte) -1);
													} else {
														synchronized (eKasa) {
															// Holding the EKasa lock serialises commands for one
															// device across all client connections.
															FmCommand command = eKasa.getCommand(AppDriverTcpIpClient.this, cmd, data, p);
															if (command == null) {
																// command byte not served
																sendError((byte) 96);
															} else {
																command.process();
															}
														}
													}
												} catch (IOException e) {
													logger.fatal("",e);
												}finally{
													// Returning to READY_TO_READ in finally lets the
													// loop read the next packet even when the command
													// throws.
													setState(STATE.READY_TO_READ);
												}
											}
										});
										// The state is set before the thread starts so the loop
										// stops consuming non-XON bytes before the command begins
										// reading its data blocks.
										setState(STATE.WAITING);
										t.start();										
									} else {
										// The counter is never reset on a good packet, so every
										// third BCC mismatch on this connection gets EOT and the
										// others get NAK 'A'.
										if (--errorCount == 0) {
											outputStream.write(new byte[] { EOT });
											logger.debug("[	DATA] UKONCENIE "+Hex.toHexString(new byte[]{EOT}));
											outputStream.flush();

											errorCount = 3;
										} else {
											sendError((byte) 'A');
										}
									}
								} else {
									outputStream.write(new byte[] { EOT });
									logger.debug("[	DATA] UKONCENIE "+Hex.toHexString(new byte[]{EOT}));
									outputStream.flush();
								}
							}
						} else {
							// Any byte other than XON or FS while idle is answered with EOT.
							outputStream.write(new byte[] { EOT });
							logger.debug("[	DATA] UKONCENIE "+Hex.toHexString(new byte[]{EOT}));
							outputStream.flush();
						}
					}	
				}
			}

		} catch (IOException e) {
			// The buffer throws an IOException with this message when the stream reaches
			// end-of-stream, so this branch covers a client that closed the connection.
			if (e.getMessage().contains("reset by peer")) {
				logger.info("[	SOCKET] Socket closed by server client");
			} else {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Lets a blocking stopDriver(false) return.
		stopSignal = true;
	}

	public void sendError(byte error) throws IOException {
		outputStream.write(new byte[]{NAK,error});
		logger.debug("[	DATA] UKONCENIE "+Hex.toHexString(new byte[]{NAK,error}));
		outputStream.flush();
	}

	public void sendOk() throws IOException {
		outputStream.write(new byte[]{ACK});
		logger.info("[	DATA] UKONCENIE "+Hex.toHexString(new byte[]{ACK}));
		outputStream.flush();		
	}

	/**
	 * Nacita blok dat
	 * 
	 * @param blockOut
	 *            spravca na spracovanie nacitaneho bloku
	 * @return true - posledny blok (s ETX) bol uspesne spracovany
	 * @throws IOException
	 */
	@Override
	public boolean readBlockData(BlockOutInterface blockOut) throws IOException {
		// Each rejected block (bad BCC or non-zero status) is answered with NAK. The third
		// rejection ends the transfer with EOT and a false result.
		int errorCount = 3;

		boolean rVal = false;

		while (true) {
			// If no ':' arrives within 3 s, the client is told EOT and the method returns false.
			if (!buffer.isNextByte(BLOCK_BEGIN, 3000)) {
				outputStream.write(new byte[] { EOT });
				outputStream.flush();
				errorCount = 3;
				break;
			}

			buffer.getByte(3000);
			// The length byte stores count minus one, so 0..255 means 1..256 data bytes. A
			// timed-out read returns -1, which gives 0 here and skips back to waiting for ':'.
			int length = buffer.getByte(3000) + 1;

			if (length > 0) {
				byte[] blockData = new byte[length];

				for (int i = 0; i < length; i++)
					blockData[i] = (byte) buffer.getByte(3000);

				byte endByte = (byte) buffer.getByte(3000);
				byte crc = (byte) buffer.getByte(3000);

				// The frame is rebuilt as received (':' , length byte, data, end byte) only to
				// compute its BCC.
				byte[] frame = new byte[3 + length];
				frame[0] = BLOCK_BEGIN;
				frame[1] = (byte) (length - 1);
				System.arraycopy(blockData, 0, frame, 2, length);
				frame[frame.length - 1] = endByte;

				// BCC is the XOR of every frame byte from ':' through the end byte, excluding the
				// BCC itself.
				byte bcc = calcBcc(frame, frame.length);

				if (bcc == crc) {
					if (endByte == ETB) {
						// The handler returns 0 to accept a block; any other value is sent back as
						// the NAK code.
						byte status = blockOut.block(blockData, false);

						if (status == 0) {
							errorCount = 3;

							sendOk();
						} else {
							if (--errorCount == 0) {
								outputStream.write(new byte[] { EOT });
								outputStream.flush();
								errorCount = 3;
								break;
							} else {
								sendError(status);
							}
						}
					} else if (endByte == ETX) {
						// ETX marks the final block. Its acceptance is the only path that returns
						// true.
						byte status = blockOut.block(blockData, true);

						if (status == 0) {
							errorCount = 3;
							rVal = true;

							sendOk();
							break;
						} else {
							if (--errorCount == 0) {
								outputStream.write(new byte[] { EOT });
								outputStream.flush();
								errorCount = 3;
								break;
							} else {
								sendError(status);
							}
						}
					} else {
						// A block with an unknown end byte gets no answer, and the method waits
						// for the next ':'.
						continue;
					}
				} else {
					if (--errorCount == 0) {
						outputStream.write(new byte[] { EOT });
						outputStream.flush();
						errorCount = 3;
						break;
					} else {
						sendError((byte) 'A');
					}
				}
			}
		}

		return rVal;
	}

	/**
	 * Posle data klientovi. Fyzicky rozposle data po 256 bajtoch
	 * 
	 * @param data
	 *            data na poslanie
	 * @param last
	 *            true - je to posledny datovy blok (s ETX), false - nie je to
	 *            posledny datovy blok
	 * @return true - posledny blok bol potvrdeny znakom ETX, inak false
	 * @throws IOException
	 */
	@Override
	public boolean sendData(byte[] data, boolean last) throws IOException {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int length = data.length;
		int pos = 0;

		while (pos < length) {
			baos.reset();

			baos.write(BLOCK_BEGIN);

			boolean etx = false;

			// Data is split into 256-byte blocks. For 600 bytes this gives 256 (ETB), 256 (ETB),
			// then 88 bytes with length byte 87 and ETX if last, else ETB. Exactly 256 remaining
			// bytes take the else branch with length byte 255.
			if (length - pos > 256) {
				baos.write(255);
				baos.write(data, pos, 256);

				pos += 256;

				baos.write(ETB);
			} else {
				int l = length - pos;

				baos.write((byte) (l - 1));
				baos.write(data, pos, l);

				pos += length;

				if (last) {
					etx = true;
					baos.write(ETX);
				} else {
					baos.write(ETB);
				}
			}

			final byte[] b = baos.toByteArray();
			byte bcc = calcBcc(b, b.length);
			// Each block is sent at most three times: a NAK triggers a resend, and any other
			// answer or a timeout leaves the loop.
			int answer = XON;
			int counter = 3;

			while (true && counter > 0) {
				outputStream.write(b);
				outputStream.write(bcc);
				logger.debug("[	DATA] DATA BLOCK SEND "+Hex.toHexString(b));
				logger.debug("[	DATA] DATA BLOCK SEND "+Hex.toHexString(new byte[]{bcc}));
				outputStream.flush();

				// The client has 3 s to answer. XON probes during that time are answered with XOFF
				// and ignored, and on timeout answer stays -1.
				final long deadline = System.currentTimeMillis() + 3000;
				do {
					answer = buffer.getByte();

					if (answer >= 0) {
						if (answer == XON) {
							outputStream.write(XOFF);
							outputStream.flush();
							answer = -1;
						} else {
							break;
						}
					} else {
						try {
							Thread.sleep(2);
						} catch (Exception e) {
						}
					}
				} while (System.currentTimeMillis() < deadline);

				if (answer == NAK)
					counter--;
				else
					break;
			}

			// ACK moves on to the next block. After the final ETX block, only an ETX answer makes
			// the method return true. Every other outcome sends EOT and returns false.
			if (answer == ACK) {
				// blok potvrdeny, pokracuje sa dalsim blokom
			} else if (answer == NAK) {
				outputStream.write(EOT);
				outputStream.flush();
				return false;
			} else if (etx && answer == ETX) {
				return true;
			} else if (answer == EOT) {
				outputStream.write(EOT);
				outputStream.flush();
				return false;
			} else {
				outputStream.write(EOT);
				outputStream.flush();
				return false;
			}
		}

		// Reached when every block was answered with ACK, including the last one. The dialogue is
		// closed with EOT and the method reports false.
		outputStream.write(EOT);
		outputStream.flush();
		return false;
	}

}
