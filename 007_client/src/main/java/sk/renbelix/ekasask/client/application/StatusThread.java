/*
 * Runs a background polling loop that keeps the communication client connected and pushes the
 * active device's status to the Controller. Each pass reconnects if needed, then ends the thread
 * when the active device is not among the configured devices. While the device window is open it
 * refreshes the data-storage state every pass and the device info on first opening or every ten
 * minutes. About once an hour it checks certificate validity and raises alerts or errors.
 * startThread launches the loop, stopThread ends it, and resetStatusCounter forces the next pass
 * to run the certificate check.
 */
package sk.renbelix.ekasask.client.application;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.client.packet.GetCertificateValidResponse;
import sk.renbelix.ekasask.client.packet.GetChduStateResponse;
import sk.renbelix.ekasask.client.packet.GetPpekkInfoResponse;
import sk.renbelix.ekasask.utils.Utility;

public class StatusThread implements Runnable
{

	private static final Logger	logger	= LoggerManager.getLogger(StatusThread.class.getName());

	private Controller			controller;
	private CommunicationClient	commClient;
	private Thread				thread		= null;
	private boolean				running		= false;
	private boolean				stopSignal	= false;
	/**
	 * Per-device cache of the last certificate expiry seen, keyed by device id, used to decide
	 * when the expiry check is redone.
	 */
	private Map<Integer, AuthValid>	authValids	= new HashMap<Integer, AuthValid>();
	/**
	 * Time of the last certificate check in epoch milliseconds; zero makes the next pass check at
	 * once.
	 */
	private long				lastCertInfoTime	= 0L;

	/**
	 * Instantiates a new status thread.
	 * 
	 * @param controller
	 *        the controller
	 * @param commClient
	 *        the comm client
	 */
	public StatusThread(Controller controller, CommunicationClient commClient)
	{
		this.controller = controller;
		this.commClient = commClient;
	}

	@Override
	public void run()
	{
		// stopThread busy-waits on this flag, so it must be true before the loop starts.
		running = true;
		stopSignal = false;

		// Zero makes the ten-minute device-info test pass on the next open-window pass.
		long lastPpekkInfo = 0;
		boolean lastIsPPEKKWindowOpened = false;
		try
		{
			while (!stopSignal)
			{
				try
				{
					// posielanie statusu komunikacneho modulu
					if (!commClient.isConnected())
					{
						commClient.connect();
						// After a reconnect, device info is fetched again as soon as the window is
						// open.
						lastPpekkInfo =0;
					}
	
					System.out.println("COMMCLIENT: "+commClient.isConnected());
	
					if (commClient.isConnected())
					{
						// zisti stav pripojenia eKasy
						if (!Utility
								.arrayContains(	controller.getConfiguration()
												.getDevices(), controller
												.getConfiguration()
												.getActiveDevice()))
						{
							// This early return skips the final reset, so running is cleared here
							// to let stopThread finish.
							running = false;
							return;
						}
						int ppekkId = controller.getConfiguration()
								.getActiveDevice();
	
						if (controller.isPPEKKWindowOpened())
						{
							System.out
									.println("STATUS_THREAD: getChduState("+ ppekkId+ ")   [Start]");
							GetChduStateResponse chduResponse = controller
									.getChduState(ppekkId);
							System.out
									.println("STATUS_THREAD: getChduState("+ ppekkId+ ")   [End]");
	
							String x = "";
							if (chduResponse.isConnected())
								x = Localization
										.getString("client.send.status.chdu_connection.connected");
							else
								x = Localization
										.getString("client.send.status.chdu_connection.disconnected");
	
							// prenesie nastavenia zo servera do panelu
							controller.setChduState(x, chduResponse
									.isTransmitted(), chduResponse
									.isReceived(), chduResponse
									.getTransactionId(), 
									chduResponse.isProxy());
	
							// servery stav
							controller.setAlert(chduResponse.getAlertAuth(),
									chduResponse.getAlertChduSpace(), chduResponse
											.getAlertChduExpiration());
	
							// Device info is fetched when the window has just opened, or when more
							// than 600000 ms (10 minutes) have passed: with lastPpekkInfo at 0,
							// the difference is the current time, so the fetch runs.
							if (!lastIsPPEKKWindowOpened
								                || (System
										.currentTimeMillis()
										- lastPpekkInfo > 1000 * 60 * 10))
							{
								GetPpekkInfoResponse response = controller
										.getPpekkInfo(ppekkId);
	
								// nastavi info o pokladni v panely (IP, MAC,
								// verzia, SW, firmware....)
								controller.storePpekkInfo(ppekkId, response);
								lastPpekkInfo = System.currentTimeMillis();
							}
						}
						// Saved after the block so that a closed-to-open change is seen on the
						// next pass.
						lastIsPPEKKWindowOpened = controller
								.isPPEKKWindowOpened();
	
						// zisti zivotnost certifikatu a ci existuje CHDU
						if (System.currentTimeMillis() - lastCertInfoTime > 1000 * 60 * 60)
						{
							// Stamped before the call, so if checkStatus throws, the next try
							// still waits an hour.
							lastCertInfoTime = System.currentTimeMillis();
							GetCertificateValidResponse status = controller
									.checkStatus(ppekkId);
	
							long errorCode = status.getErrorCode();
							if (errorCode == 0)
							{
								// nastavi connected
								controller.serverConnected(true);
	
								AuthValid oldAuthValid;
								if (authValids.containsKey(ppekkId))
								{
									oldAuthValid = authValids.get(ppekkId);
								} else
								{
									// The default lastValidTime of 0 is always older than an hour,
									// so a device's first successful check always takes the update
									// path.
									oldAuthValid = new AuthValid();
									oldAuthValid.validTo = new Date(0L);
									oldAuthValid.lastValidTime = 0L;
								}
	
								// The cache is refreshed and the expiry tested when the date
								// differs from the cached one or the cached entry is over an hour
								// old.
								if (!oldAuthValid.validTo
										.equals(status.getCertificateValid())
										|| (oldAuthValid.lastValidTime < System
												.currentTimeMillis()
												- 1000 * 60 * 60))
								{
									AuthValid authValid = new AuthValid();
									authValid.validTo = status
											.getCertificateValid();
									authValid.lastValidTime = System
											.currentTimeMillis();
									authValids.put(ppekkId, authValid);
	
									// porovnanie s aktualnym datumom
									Calendar today = Calendar.getInstance();
									Calendar valid = Calendar.getInstance();
									valid.setTime(authValid.validTo);
	
									// The alert fires when expiry falls within 30 days. For
									// example, on 20.05 the limit is 19.06, so a certificate valid
									// to 10.06 shows the alert with the date formatted as
									// dd.MM.yyyy.
									today.add(Calendar.DAY_OF_MONTH, 30);
									if (valid.before(today))
									{
										SimpleDateFormat sdf = new SimpleDateFormat(
												"dd.MM.yyyy");
										// zobrazi tooltip
										controller
												.showAlert(Localization
														.getString("client.message.status.certificate_valid_Date",
																new String[]
																{
																		"{DATUM}",
																		"{PPEKK_ID}" },
																new String[]
																{
																		sdf	.format(authValid.validTo),
																		""
																				+ ppekkId }));
									}
								}
							} else if (errorCode == 1)
							{
								controller.serverConnected(false);
							} else if (errorCode == 2)
							{
								controller.showError(Localization.getString(
										"client.send.error.no_chdu",
										new String[]
										{ "{PPEKK_ID}" }, new String[]
										{ "" + ppekkId }));
							} else if (errorCode == 3)
							{
								// The message key is built by appending the device's own error
								// code to a fixed prefix.
								controller.showError(Localization.getString(
										"client.send.error.ppekk_"+ status.getErrorCodeEkasa(),
										new String[]
										{ "{PPEKK_ID}" }, new String[]
										{ "" + ppekkId }));
							}
							// This also pushes the next ten-minute device-info refresh forward.
							lastPpekkInfo = System.currentTimeMillis();
						}
					} else
					{
						// nastavi disconnected
						controller.setChduState("", false, false, "", false);
					}
				} catch (Exception e)
				{
					// After a failed pass, the loop waits an extra second beyond the normal 100 ms
					// pause.
					logger.error(e.getMessage(), e);
					
					try
					{
						Thread.sleep(1000);
					} catch (Exception e1)
					{
					}
				}
				try
				{
					// An interrupt from stopThread ends this pause early, so the stop flag is seen
					// sooner.
					Thread.sleep(100);
				} catch (Exception e)
				{
					// do not mind this
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		running = false;
	}

	/**
	 * Holds a certificate expiry date and the time it was recorded.
	 */
	private class AuthValid
	{
		private Date	validTo;
		private long	lastValidTime;
	}

	/**
	 * Starts the status thread
	 */
	public synchronized void startThread()
	{
		// Each call creates and starts a new thread running this same instance.
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Stop the status thread
	 */
	public synchronized void stopThread()
	{
		// Sets the stop flag and interrupts the sleep, then polls every 5 ms until run clears
		// running.
		stopSignal = true;
		thread.interrupt();

		// wait until thread really stops
		while (running)
		{
			try
			{
				Thread.sleep(5);
			} catch (Exception e)
			{
			}
		}
	}

	public void resetStatusCounter()
	{
		// Zeroing the timestamp makes the next pass run the certificate check at once.
		lastCertInfoTime = 0L;
	}

}
