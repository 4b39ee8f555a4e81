package sk.renbelix.ekasask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.common.logs.Logger;
import sk.renbelix.common.logs.LoggerManager;
import sk.renbelix.ekasask.chdu.CHDUState;
import sk.renbelix.ekasask.chdu.byte_;
import sk.renbelix.ekasask.chdu.char_;
import sk.renbelix.ekasask.chdu.else_;
import sk.renbelix.ekasask.chdu.goto_;
import sk.renbelix.ekasask.enumeration.AUTHENTICATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_EXPIRATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_SPACE_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.EVENT_TYPE;
import sk.renbelix.ekasask.enumeration.PPEKK_STATE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.enumeration.RESEND_STATUS;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public final class PPEKK {
	// Logger
	public static Logger logger = LoggerManager.getLogger(PPEKK.class.getName());
	private static String do__4 = null;
	// Instances
	private static Map<Long, PPEKK> if__3 = new HashMap<Long, PPEKK>();

	// UUID
	private UUID for__3;
	// Id
	private long int__2;

	// PPEKK listeners
	private List<PPEKKListener> new__2 = new ArrayList<PPEKKListener>();
	// CHDU listeners
	private List<PPEKKChduListener> try__2 = new ArrayList<PPEKKChduListener>();

	// Transactions
	private root.const_.do_ byte__2;
	// CHDU
	private sk.renbelix.ekasask.chdu.do_ case__2;

	// Printer
	private AbstractPrinter char__2 = null;

	// SFS service
	private sk.renbelix.ekasask.sfs.if_ else__2;

	// CHDU configuration
	private sk.renbelix.chdu.parameter.if_ goto__2;
	// CHDU identity
	private String this__2 = "";

	// Initialized
	private boolean void__2 = false;
	// Current state
	private PPEKK_STATE catch_ = PPEKK_STATE.CHDU_NOT_READY;

	// Unsent indexes pending
	private boolean class_ = false;
	// Resend task
	private do_ const_ = new do_();
	// Alert data
	private byte_ final_ = null;
	// CHDU state
	private CHDUState float_ = new CHDUState();

	// Resend task
	final class do_ implements Runnable {
		// Resend status
		private RESEND_STATUS do__4;
		// Running
		private boolean if__3;
		// Owner
		private PPEKK for__3;

		private do_() {
			// Keeps a reference to the enclosing instance, whose alert data, state and CHDU the
			// task reads and updates.
			this.for__3 = PPEKK.this;
		}

		@Override
		public final void run() {
			// Runs until the running flag is cleared. Each pass does the daily alert check, builds
			// unsent indexes if requested, and resends at most one transaction. When the loop
			// ends, the status is always left at WAITING.
			while (this.if__3) {
				// Daily alert check
				if (this.for__3.final_ != null) {
					// The authentication result is reset to OK on every pass, so it is non-OK only
					// on the pass that actually ran the check. The space and expiration results
					// are never reset here, so they keep their last value between passes.
					byte_ alert = this.for__3.final_;
					alert.int__2 = AUTHENTICATION_ALERT_TYPE.OK;
					try {
						// Create format
						SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
						// Create object
						Date date = new Date();
						// --
						String dateString = format.format(date);
						// Check once a day
						if (!dateString.equals(alert.for__3)) {
							// Get CHDU configuration
							sk.renbelix.chdu.parameter.if_ chduConfiguration = alert.if__3
									.getChduConfiguration$5d57a62(alert.do__4);
							// Check configuration
							if (chduConfiguration != null) {
								// Get authentication data
								for_ authentication = chduConfiguration.for__3();
								// --
								if (authentication != null) {
									// Get printer device
									AbstractPrinter printer = alert.if__3.getPrinter();
									// --
									if (printer != null) {
										// Check authentication validity
										sk.renbelix.ekasask.utils.for_ authenticationCheck = new sk.renbelix.ekasask.utils.for_(
												authentication.if__3, authentication.do__4);
										// Check state
										if (!authenticationCheck.for__3) {
											// The authentication checks are exclusive and run in
											// this order: invalid, then already expired, then
											// expiring within 30 days. Only one authentication
											// message is printed per day.
											alert.int__2 = AUTHENTICATION_ALERT_TYPE.INVALID_ALERT;
											// Print buffer
											ByteArrayOutputStream buffer = new ByteArrayOutputStream();
											// Default esc sequence
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
											// Print message
											List<String> backlog = new ArrayList<String>();
											printer.splitText(backlog, Localization.getString("error.authentication.invalid"));
											for (String line : backlog) {
												buffer.write(line.getBytes(printer.getCharset()));
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
											}
											// Orez
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
											//
											synchronized (alert.if__3) {
												// Printing goes through the CHDU as an LPT record
												// rather than straight to the printer. The lock on
												// the owner object serializes this write with other
												// CHDU writes that synchronize on the same object.
												alert.if__3.getCHDU(alert.do__4).do__10(
														new sk.renbelix.ekasask.chdu.new_(
																sk.renbelix.ekasask.chdu.new_.do_.LPT,
																alert.if__3.getCHDU(alert.do__4).new__2(),
																buffer.toByteArray()));
											}
										} else if (date.after(authenticationCheck.do__4)) {
											alert.int__2 = AUTHENTICATION_ALERT_TYPE.END_ALERT;

											// Print buffer
											ByteArrayOutputStream buffer = new ByteArrayOutputStream();
											// Default esc sequence
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
											// Print message
											List<String> backlog = new ArrayList<String>();
											printer.splitText(backlog, Localization.getString("error.authentication.valid_date_end"));
											for (String line : backlog) {
												buffer.write(line.getBytes(printer.getCharset()));
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
											}
											// Align text
											buffer.write(Printer.alignText(printer, format.format(authenticationCheck.do__4),
													PRINT_ALIGNMENT.CENTER));
											// LF
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
											// Orez
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
											//
											synchronized (alert.if__3) {
												alert.if__3.getCHDU(alert.do__4).do__10(
														new sk.renbelix.ekasask.chdu.new_(
																sk.renbelix.ekasask.chdu.new_.do_.LPT,
																alert.if__3.getCHDU(alert.do__4).new__2(),
																buffer.toByteArray()));
											}
										} else {
											// Date
											Calendar calendarDate = Calendar.getInstance();
											// Near-end example: with today at 25 May and an end
											// date of 20 June, today plus 30 days is 24 June. That
											// is after the end date, so the near-end alert fires.
											calendarDate.setTime(date);
											// --
											Calendar calendarEndDate = Calendar.getInstance();
											calendarEndDate.setTime(authenticationCheck.do__4);
											// Add 30 days
											calendarDate.add(Calendar.DAY_OF_MONTH, 30);
											// Check
											if (calendarDate.after(calendarEndDate)) {
												alert.int__2 = AUTHENTICATION_ALERT_TYPE.NEAR_TO_END_ALERT;

												// Print buffer
												ByteArrayOutputStream buffer = new ByteArrayOutputStream();
												// Default esc sequence
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
												// Print message
												List<String> backlog = new ArrayList<String>();
												printer.splitText(backlog,
														Localization.getString("error.authentication.valid_date_near_end"));
												for (String line : backlog) {
													buffer.write(line.getBytes(printer.getCharset()));
													buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
												}
												// Align text
												buffer.write(Printer.alignText(printer, format.format(authenticationCheck.do__4),
														PRINT_ALIGNMENT.CENTER));
												// LF
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
												// Orez
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
												//
												synchronized (alert.if__3) {
													alert.if__3.getCHDU(alert.do__4).do__10(
															new sk.renbelix.ekasask.chdu.new_(
																	sk.renbelix.ekasask.chdu.new_.do_.LPT,
																	alert.if__3.getCHDU(alert.do__4).new__2(),
																	buffer.toByteArray()));
												}
											}
										}
										// --
										char_ space = alert.if__3.getCHDU(alert.do__4).do__20(char_.do_.DATA_STORAGE);
										// Check state
										if (space.if__3 == 0L) {
											// Zero free space in data storage means the storage is
											// full. This is checked before the 1% threshold, so a
											// full CHDU never also gets the near-end message.
											alert.new__2 = CHDU_SPACE_ALERT_TYPE.END_ALERT;

											// Print buffer
											ByteArrayOutputStream buffer = new ByteArrayOutputStream();
											// Default esc sequence
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
											// Print message
											List<String> backlog = new ArrayList<String>();
											printer.splitText(backlog, Localization.getString("error.chdu_space.full"));
											for (String line : backlog) {
												buffer.write(line.getBytes(printer.getCharset()));
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
											}
											// Orez
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
											//
											synchronized (alert.if__3) {
												alert.if__3.getCHDU(alert.do__4).do__10(
														new sk.renbelix.ekasask.chdu.new_(
																sk.renbelix.ekasask.chdu.new_.do_.LPT,
																alert.if__3.getCHDU(alert.do__4).new__2(),
																buffer.toByteArray()));
											}
										} else if (space.if__3 < (space.do__4 * 0.01d)) {
											// The threshold is 1% of total space. For example,
											// with a total of 1,000,000, a free value below 10,000
											// raises the near-end alert.
											alert.new__2 = CHDU_SPACE_ALERT_TYPE.NEAR_TO_END_ALERT;

											// Print buffer
											ByteArrayOutputStream buffer = new ByteArrayOutputStream();
											// Default esc sequence
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
											// Print message
											List<String> backlog = new ArrayList<String>();
											printer.splitText(backlog, Localization.getString("error.chdu_space.near_end"));
											for (String line : backlog) {
												buffer.write(line.getBytes(printer.getCharset()));
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
											}
											// Orez
											buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
											//
											synchronized (alert.if__3) {
												alert.if__3.getCHDU(alert.do__4).do__10(
														new sk.renbelix.ekasask.chdu.new_(
																sk.renbelix.ekasask.chdu.new_.do_.LPT,
																alert.if__3.getCHDU(alert.do__4).new__2(),
																buffer.toByteArray()));
											}
										}

										// Get CHDU expiration date
										Date lastKeyDate = alert.if__3.getChduState().getChduExpirationDate();
										// Check
										if (lastKeyDate != null) {
											// Create calendar
											Calendar chduNeedCheckingCalendar = Calendar.getInstance();
											// Expiration example: for an expiration date of 15
											// March, the alert fires on every daily check from 15
											// February onward.
											chduNeedCheckingCalendar.setTime(lastKeyDate);
											// Subtract 1 month
											chduNeedCheckingCalendar.add(Calendar.MONTH, -1);
											// Check
											if (chduNeedCheckingCalendar.getTime().before(new Date())) {
												alert.try__2 = CHDU_EXPIRATION_ALERT_TYPE.NEAR_TO_END_ALERT;

												// Print buffer
												ByteArrayOutputStream buffer = new ByteArrayOutputStream();
												// Default esc sequence
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
												// Print message
												List<String> backlog = new ArrayList<String>();
												printer.splitText(backlog, Localization.getString("error.chdu_space.near_end"));
												for (String line : backlog) {
													buffer.write(line.getBytes(printer.getCharset()));
													buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
												}
												// Orez
												buffer.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
												//
												synchronized (alert.if__3) {
													alert.if__3.getCHDU(alert.do__4).do__10(
															new sk.renbelix.ekasask.chdu.new_(
																	sk.renbelix.ekasask.chdu.new_.do_.LPT,
																	alert.if__3.getCHDU(alert.do__4).new__2(),
																	buffer.toByteArray()));
												}
											}
										}
										// --
										alert.for__3 = dateString;
									}
								}
							}
						}
					} catch (EKasaException e) {
					} catch (IOException e) {
					}
					// --
					this.for__3.float_.setLastAuthenticationAlertType(this.for__3.final_.int__2);
					// These values are copied into the CHDU state on every pass, even when the
					// daily check was skipped.
					this.for__3.float_.setLastChduSpaceAlertType(this.for__3.final_.new__2);
					this.for__3.float_.setLastChduExpirationAlertType(this.for__3.final_.try__2);
					// --
					if (this.for__3.final_.int__2 != AUTHENTICATION_ALERT_TYPE.OK) {
						try {
							// The authentication event is raised only when this pass set a non-OK
							// authentication result, so it fires at most once per day.
							PPEKK.access$300(this.for__3, this.for__3.for__3, this.for__3.final_.int__2);
						} catch (EKasaException e) {
						}
					}
					// The combined alert event fires if any of the three types is non-OK. Because
					// the space and expiration types persist, it can fire on every pass once
					// either of them has been set.
					if ((this.for__3.final_.int__2 != AUTHENTICATION_ALERT_TYPE.OK)
							|| (this.for__3.final_.new__2 != CHDU_SPACE_ALERT_TYPE.OK)
							|| (this.for__3.final_.try__2 != CHDU_EXPIRATION_ALERT_TYPE.OK)) {
						try {
							PPEKK.access$400(this.for__3, this.for__3.for__3, this.for__3.final_.int__2,
									this.for__3.final_.new__2, this.for__3.final_.try__2);
						} catch (EKasaException e) {
						}
					}
				}
				// Create unsent indexes
				if (this.for__3.class_) {
					try {
						// The request flag is cleared even when index creation throws. A failed
						// attempt is therefore not repeated until the flag is set again.
						this.for__3.byte__2();
					} catch (Exception e) {
						PPEKK.logger.fatal("Create unsended index to CHDU", e);
					}
					this.for__3.class_ = false;
				}
				// Running
				if (this.do__4 == RESEND_STATUS.RUNNING) {
					// Check state
					if (this.for__3.catch_ == PPEKK_STATE.CHDU_PPEKK_MISMATCH) {
						// Every not-ready condition stops resending by switching to WAITING.
						// Initialization is checked last, after all the state-specific cases.
						logger.warn("Command processing finished [ERROR:" + this.for__3.catch_.name());
						this.do__4 = RESEND_STATUS.WAITING;
					}
					// Identity code
					else if (this.for__3.this__2 == null) {
						logger.warn("Command processing finished [ERROR:" + this.for__3.catch_.name());
						this.do__4 = RESEND_STATUS.WAITING;
					}
					// Identity not initialized
					else if (this.for__3.catch_ == PPEKK_STATE.NOT_INITIALIZED_IDENTITY) {
						logger.warn("Command processing finished [ERROR:" + this.for__3.catch_.name());
						this.do__4 = RESEND_STATUS.WAITING;
					}
					// Authentication not initialized
					else if (this.for__3.catch_ == PPEKK_STATE.NOT_INITIALIZED_AUTHENTICATION) {
						logger.warn("Command processing finished [ERROR:" + this.for__3.catch_.name());
						this.do__4 = RESEND_STATUS.WAITING;
					}
					// Empty CHDU
					else if (this.for__3.catch_ == PPEKK_STATE.EMPTY_CHDU) {
						logger.warn("Command processing finished [ERROR:" + this.for__3.catch_.name());
						this.do__4 = RESEND_STATUS.WAITING;
					}
					// No CHDU or init error
					else if (this.for__3.catch_ == PPEKK_STATE.CHDU_NOT_READY) {
						logger.warn("Command processing finished [ERROR:" + this.for__3.catch_.name());
						this.do__4 = RESEND_STATUS.WAITING;
					}
					// --
					else if (!this.for__3.void__2) {
						logger.warn("Command processing finished [ERROR:" + this.for__3.catch_.name());
						this.do__4 = RESEND_STATUS.WAITING;
					} else {
						try {
							// Check unsent
							if (this.for__3.byte__2.byte__2() == null) {
								// New status
								root.const_.new_ status = null;
								// First transaction
								Iterator iterator = this.for__3.byte__2.do__4.keySet().iterator();
								// Only the first key of the transaction map is handled per pass.
								// Further transactions are sent on later passes for as long as the
								// status stays RUNNING.
								if (iterator.hasNext()) {
									Transaction.ID transactionId = (Transaction.ID) iterator.next();
									// Get map transaction data
									root.const_.do_.if_ transaction = this.for__3.byte__2.do__4.get(transactionId);
									// Check
									if (transaction.if__3 == null) {
										// The transaction data is read from the CHDU lazily and
										// cached in the map entry, so later passes reuse it
										// without reading again.
										transaction.if__3 = this.for__3.case__2.char__3(transactionId.format());
									}
									// Add status
									status = transaction.if__3;
								}
								// Check status
								if (status == null) {
									// No pending transaction means there is nothing to resend, so
									// the task waits.
									this.do__4 = RESEND_STATUS.WAITING;
								} else {
									//
									synchronized (this.for__3) {
										// Get transaction data
										goto_ request = new goto_(status);
										// New SFS transaction identifier
										String indexNumber = this.for__3.case__2.new__2();
										// Document send event
										this.for__3.invokeEventDocumentSend(this.for__3.for__3, indexNumber, status.case__2,
												request.goto__2, 0, true, request.try__2, null, EVENT_TYPE.START);
										// Send request
										sk.renbelix.ekasask.sfs.do_ eKasaReturn = this.for__3.else__2.do__6(this.for__3.for__3,
												indexNumber, request, status);
										// Create SFS response
										sk.renbelix.chdu.parameter.int_ sfsResponse = new sk.renbelix.chdu.parameter.int_(
												eKasaReturn.byte__2, eKasaReturn.do__4, eKasaReturn.case__2, eKasaReturn.new__2,
												eKasaReturn.char__2);
										// Add response to CHDU
										this.for__3.case__2.do__10(
												new sk.renbelix.ekasask.chdu.new_(
														sk.renbelix.ekasask.chdu.new_.do_.SFS_RESPONSE, indexNumber,
														sfsResponse.try__2()));
										// Return code / error code
										String pcd = String.valueOf(eKasaReturn.goto__2) + "/" + eKasaReturn.else__2;
										// Create SFS status
										else_ pendingTransaction = new else_(eKasaReturn.do__4, status.int__2,
												request.do__4.for__3, pcd);
										// Add status to CHDU
										this.for__3.case__2.do__10(new sk.renbelix.ekasask.chdu.new_(
												sk.renbelix.ekasask.chdu.new_.do_.SFS_STATUS, indexNumber,
												pendingTransaction.new__2()));
										// Create receipt info object
										PPEKKListener.ReceiptInfo receiptInfo = new PPEKKListener.ReceiptInfo(eKasaReturn.if__3,
												eKasaReturn.for__3, eKasaReturn.int__2, eKasaReturn.new__2, eKasaReturn.else__2,
												eKasaReturn.goto__2);
										// Check result
										if (eKasaReturn.do__4 != 0) {
											// Waiting for resend transactions
											this.do__4 = RESEND_STATUS.WAITING;
											// --
											this.for__3.invokeEventDocumentSend(this.for__3.for__3, indexNumber, status.case__2,
													request.goto__2, eKasaReturn.do__4, true, request.try__2, receiptInfo,
													EVENT_TYPE.ERROR);
											// A non-zero SFS result stops resending and starts the
											// next pass at once, skipping the 100 ms pause. The
											// SFS response and status records have already been
											// written to the CHDU before this point.
											continue;
										}
										// --
										this.for__3.invokeEventDocumentSend(this.for__3.for__3, indexNumber, status.case__2,
												request.goto__2, eKasaReturn.do__4, true, request.try__2, receiptInfo,
												EVENT_TYPE.END);
									}
								}
							} else {
								this.do__4 = RESEND_STATUS.WAITING;
							}
						} catch (EKasaException e) {
							// Log error
							logger.debug("PPEKK.ResendTransactionTask", e);
							// Errors raised while notifying listeners are only logged, so they
							// cannot end the loop. Any failure leaves the task in WAITING.
							try {
								// Invoke event
								PPEKK.access$1400(this.for__3, this.for__3.for__3, e);
							} catch (EKasaException ee) {
								// Log error
								logger.debug("PPEKK.ResendTransactionTask", ee);
							}
							// Waiting for resend transactions
							this.do__4 = RESEND_STATUS.WAITING;
						} catch (Exception e) {
							// Log error
							logger.debug("PPEKK.ResendTransactionTask", e);
							try {
								// Invoke event
								PPEKK.access$1400(this.for__3, this.for__3.for__3, new EKasaException(24L, e));
							} catch (EKasaException ee) {
								// Log error
								logger.debug("PPEKK.ResendTransactionTask", ee);
							}
							// Waiting for resend transactions
							this.do__4 = RESEND_STATUS.WAITING;
						}
					}
				}
				// Pause between iterations
				try {
					// This pause keeps the loop from spinning while it is idle or waiting. An
					// interruption here does not stop the loop; only the running flag does.
					Thread.sleep(100L);
				} catch (Exception e) {
				}
			}
			// Waiting for resend transactions
			this.do__4 = RESEND_STATUS.WAITING;
		}

	}

}
