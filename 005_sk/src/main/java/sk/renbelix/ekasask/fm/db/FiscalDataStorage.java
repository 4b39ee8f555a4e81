/*
 * Persists and reads back fiscal memory state through an SQLiteDatabase wrapper: payment methods,
 * VAT turnovers, discount and negative turnovers, receipt rounding, global data, the stored
 * paragon, and a journal of issued documents. A caller must call open first, because every query
 * goes through the database field that open assigns. Writes can be grouped between
 * beginTransaction and endTransaction. Journal rows are inserted unconfirmed by
 * createJournalEntry, later updated by saveJournalEntry and flagged by confirmJournalEntry, each
 * matched by the command UUID. The export methods read journal rows back by date range, identifier
 * or PCD number, summing recap strings or writing print and binary blobs to files.
 */
package sk.renbelix.ekasask.fm.db;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import sk.renbelix.ekasask.command.AbstractCommand;
import sk.renbelix.ekasask.command.PaymentOfClaim;
import sk.renbelix.ekasask.command.Receipt;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.fm.FmFiscalMemory;
import sk.renbelix.ekasask.fm.common.FmStoreToDbException;
import sk.renbelix.ekasask.fm.data.DiscountTurnover;
import sk.renbelix.ekasask.fm.data.NegativeTurnover;
import sk.renbelix.ekasask.fm.data.ParagonModel;
import sk.renbelix.ekasask.fm.data.PaymentMethod;
import sk.renbelix.ekasask.fm.data.RecapData;
import sk.renbelix.ekasask.fm.data.ReceiptRound;
import sk.renbelix.ekasask.fm.data.Turnover;
import sk.renbelix.ekasask.fm.db.enums.DB;
import sk.renbelix.ekasask.fm.db.enums.RowPrefix;
import sk.renbelix.ekasask.fm.db.enums.Rows;
import sk.renbelix.ekasask.fm.db.enums.Tables;
import sk.renbelix.ekasask.fm.db.helpers.ContentValues;
import sk.renbelix.ekasask.fm.db.helpers.Cursor;
import sk.renbelix.ekasask.fm.db.helpers.SQLiteDatabase;
import sk.renbelix.ekasask.fm.db.holder.DbFmData;
import sk.renbelix.ekasask.fm.db.holder.DbFmState;
import sk.renbelix.ekasask.fm.enums.ParagonType;
import sk.renbelix.ekasask.fm.util.SerializationUtility;

/**
 * Storage manager
 */
public class FiscalDataStorage {

	/**
	 * Set only by open; no other method checks it for null, so any call made before open fails
	 * with NullPointerException.
	 */
	private SQLiteDatabase database;
	private FmDBHelper dbHelper;
	/**
	 * Created timestamps are stored as text in this pattern. Its fields run from largest to
	 * smallest and are zero padded, so text order matches time order. That is what lets the
	 * BETWEEN, greater-than and ORDER BY filters on Created in the export methods work on plain
	 * strings.
	 */
	private String createFormat = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Changed only by beginTransaction and endTransaction here, so it reflects just the
	 * transactions opened through this class.
	 */
	private boolean transactionActive = false;

	public FiscalDataStorage(long deviceId) {
		// The long is narrowed to int, so ids above Integer.MAX_VALUE wrap around; for example,
		// 4294967297 becomes 1.
		dbHelper = new FmDBHelper((int) deviceId);
	}

	public FiscalDataStorage(String dbName) {
		dbHelper = new FmDBHelper(dbName);
	}

	/**
	 * Escapes single quotes for use inside a quoted SQL literal.
	 */
	private static String escapeSql(String value) {
		// Doubling each quote keeps a value inside the surrounding quotes of a SQL literal, so a'b
		// becomes a''b. A null input returns null, which string concatenation then writes into the
		// filter as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	public boolean open() {
		if (dbHelper != null) {
			// Returns true whenever a helper exists, without checking the returned handle. Use
			// isDbOK to confirm the database is actually open.
			database = dbHelper.getWritableDatabase();
			return true;
		}
		return false;
	}

	public boolean isDbOK() {
		if (database == null) {
			return false;
		}
		// Reports false both before open and after the handle reports itself closed. Note that
		// close does not reset the field to null.
		return database.isOpen();
	}

	public void beginTransaction() {
		database.beginTransaction();
		// The flag is set only after the helper call returns, so a failing beginTransaction leaves
		// it false.
		transactionActive = true;
	}

	public void succes() {
		database.success();
	}

	public void endTransaction() {
		// The flag is cleared only if endTransaction returns normally.
		database.endTransaction();
		transactionActive = false;
	}

	public void close() {
		// Closes through the helper and leaves the database field in place, so isDbOK then depends
		// on what isOpen reports.
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	public boolean isTransactionActive() {
		return transactionActive;
	}

	public PaymentMethod getPaymentMethod(FmFiscalMemory fm, int ID)
			throws FmStoreToDbException {
		Cursor cursor = null;
		try {
			// The column order here fixes the cursor indexes used below. Indexes 0 to 3 hold the
			// definition, 4 to 11 hold the local and global totals for payments, exchange,
			// deposits and withdrawals, and 12 to 17 hold the matching counters.
			String[] columns = new String[] { Rows.FmId.row(),
					Rows.PaymentName.row(),
					Rows.PaymentMinCurrency.row(),
					Rows.PaymentOverpay.row(),
					Rows.Total.fullPrefixRow(RowPrefix.local),
					Rows.Total.fullPrefixRow(RowPrefix.global),
					Rows.Total.fullPrefixRow(RowPrefix.exchange,
							RowPrefix.local),
					Rows.Total.fullPrefixRow(RowPrefix.exchange,
							RowPrefix.global),
					Rows.Total.fullPrefixRow(RowPrefix.deposite,
							RowPrefix.local),
					Rows.Total.fullPrefixRow(RowPrefix.deposite,
							RowPrefix.global),
					Rows.Total.fullPrefixRow(RowPrefix.withdraw,
							RowPrefix.local),
					Rows.Total.fullPrefixRow(RowPrefix.withdraw,
							RowPrefix.global),
					Rows.Counter.fullPrefixRow(RowPrefix.local),
					Rows.Counter.fullPrefixRow(RowPrefix.global),
					Rows.Counter.fullPrefixRow(RowPrefix.deposite,
							RowPrefix.local),
					Rows.Counter.fullPrefixRow(RowPrefix.deposite,
							RowPrefix.global),
					Rows.Counter.fullPrefixRow(RowPrefix.withdraw,
							RowPrefix.local),
					Rows.Counter.fullPrefixRow(RowPrefix.withdraw,
							RowPrefix.global) };

			// ID is an int, so concatenating it straight into the filter yields a plain numeric
			// comparison.
			cursor = database.query(Tables.fmPayments.table(), columns,
					Rows.FmId.row() + "=" + ID, null, null, null, null);

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					// Overpay is stored as 1 or 0 by savePaymentDefinition and read back as true
					// for any non-zero value. A null amount column makes the BigDecimal
					// constructor throw NullPointerException, which the SQLException catch does
					// not wrap.
					return new PaymentMethod.Builder(fm)
							.setFmId(cursor.getInt(0))
							.setName(cursor.getString(1))
							.setMinCurrency(cursor.getString(2))
							.setOverpay(cursor.getInt(3) != 0)
							.setLocalTurnover(new BigDecimal(cursor.getString(4)))
							.setGlobalTurnover(new BigDecimal(cursor.getString(5)))
							.setExchangeLocalTurnover(new BigDecimal(cursor.getString(6)))
							.setExchangeGlobalTurnover(new BigDecimal(cursor.getString(7)))
							.setLocalDeposite(new BigDecimal(cursor.getString(8)))
							.setGlobalDeposite(new BigDecimal(cursor.getString(9)))
							.setLocalWithdraw(new BigDecimal(cursor.getString(10)))
							.setGlobalWithdraw(new BigDecimal(cursor.getString(11)))
							.setLocalPaymentCounter(cursor.getInt(12))
							.setPaymentCounter(cursor.getInt(13))
							.setLocalDepositeCounter(cursor.getInt(14))
							.setDepositeCounter(cursor.getInt(15))
							.setLocalWithdrawCounter(cursor.getInt(16))
							.setWithdrawCounter(cursor.getInt(17)).build();
				}
				// Both the empty result and the past-the-end case raise SQLException, so the catch
				// below turns each into an FmStoreToDbException.
				throw new SQLException("No data");
			}
			throw new SQLException("No data");
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public char getParagonType(UUID uuid) throws FmStoreToDbException {
		Cursor cursor = null;
		try {
			// Reads the type character that createJournalEntry stored for this UUID. Only the
			// first matching row is used, and a null uuid throws NullPointerException before the
			// query runs.
			cursor = database.query(Tables.fmJournal.table(),
					new String[] { Rows.ReceiptType.row() },
					Rows.UUID.row() + "='" + uuid.toString() + "'", null, null,
					null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				return cursor.getChar(0);
			} else {
				throw new SQLException("No data");
			}
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		}
	}

	public long appendReceiptTotal(BigDecimal summatedTotal)
			throws SQLException {
		return 0;
	}

	/**
	 * Updates the row created for this UUID, setting the status, the PCD parts, UID and
	 * transaction id. It returns whatever database.update reports and leaves OKP, PKP, QR code,
	 * print and the old numbers as they were.
	 */
	public long saveJournalEntry(UUID uuid, int status,
			Integer pokPCDMonth, Integer pokPCDYear, Integer pokPCDNum,
			String uid, String transactionID) throws SQLException {
		ContentValues cv = new ContentValues();
		cv.put(Rows.Status.row(), status);
		cv.put(Rows.PCD_MONTH.row(), pokPCDMonth);
		cv.put(Rows.PCD_YEAR.row(), pokPCDYear);
		cv.put(Rows.PCD_NUMERICAL.row(), pokPCDNum);
		cv.put(Rows.UID.row(), uid);
		cv.put(Rows.transactionId.row(), transactionID);
		return database.update(Tables.fmJournal.table(), cv,
				Rows.UUID.row() + "='" + uuid.toString() + "'");
	}

	/**
	 * Full form of the update. Besides the fields of the short form, it stores OKP, PKP, QR code,
	 * the print blob and the receipt and report numbers, which exportJournal later uses for
	 * lookups and file output.
	 */
	public long saveJournalEntry(UUID uuid, int status,
			Integer pokPCDMonth, Integer pokPCDYear, Integer pokPCDNum,
			String uid, String okp, String pkp, String qrCode, byte[] print,
			int oldReceiptNumber, int oldReportNumber, String transactionID)
			throws SQLException {
		ContentValues cv = new ContentValues();
		cv.put(Rows.Status.row(), status);
		cv.put(Rows.PCD_MONTH.row(), pokPCDMonth);
		cv.put(Rows.PCD_YEAR.row(), pokPCDYear);
		cv.put(Rows.PCD_NUMERICAL.row(), pokPCDNum);
		cv.put(Rows.UID.row(), uid);
		cv.put(Rows.OKP.row(), okp);
		cv.put(Rows.PKP.row(), pkp);
		cv.put(Rows.QR_CODE.row(), qrCode);
		cv.put(Rows.Print.row(), print);
		cv.put(Rows.fmReceiptNumber.row(), oldReceiptNumber);
		cv.put(Rows.fmReportNumber.row(), oldReportNumber);
		cv.put(Rows.transactionId.row(), transactionID);
		return database.update(Tables.fmJournal.table(), cv,
				Rows.UUID.row() + "='" + uuid.toString() + "'");
	}

	public long createJournalEntry(FmFiscalMemory fiscalMemory,
			AbstractCommand command, Date now, byte[] bin, char type,
			BigDecimal round, String customTransactionID, String paymentRecap)
			throws SQLException {
		ContentValues cv = new ContentValues();
		// A new formatter is built on each call because SimpleDateFormat is not thread safe. The
		// text it produces is what the date-range exports compare against.
		cv.put(Rows.Created.row(),
				new SimpleDateFormat(createFormat).format(now));
		cv.put(Rows.UUID.row(), command.getUUID().toString());
		cv.put(Rows.Binary.row(), bin);
		// Rows start unconfirmed; confirmJournalEntry later sets this to 1 for the same UUID.
		cv.put(Rows.Confirmed.row(), 0);
		cv.put(Rows.ReceiptType.row(), type);
		cv.put(Rows.customTransactionId.row(), customTransactionID);
		// The round is stored as text, so a null round throws NullPointerException before anything
		// is inserted. The interval exports add up this column for rows whose type is not N.
		cv.put(Rows.round.row(), round.toString());
		// A Receipt records the current VAT turnovers. A PaymentOfClaim records a zeroed VAT recap
		// with the caller's payment recap. Any other command stores zeros for both, and its
		// payment recap has ten fields, matching the ten payment positions that exportIntervalData
		// adds up.
		if (command instanceof Receipt) {
			cv.put(Rows.recapitulation.row(), generateRecap(fiscalMemory));
			cv.put(Rows.paymentRecapitulation.row(), paymentRecap);
		} else if (command instanceof PaymentOfClaim) {
			cv.put(Rows.recapitulation.row(),
					"A:0;0;0;0|B:0;0;0;0|C:0;0;0;0|D:0;0;0;0|E:0;0;0;0|F:0;0;0;0|G:0;0;0;0|H:0;0;0;0|X:0;0;0;0;");
			cv.put(Rows.paymentRecapitulation.row(), paymentRecap);
		} else {
			cv.put(Rows.recapitulation.row(),
					"A:0;0;0;0|B:0;0;0;0|C:0;0;0;0|D:0;0;0;0|E:0;0;0;0|F:0;0;0;0|G:0;0;0;0|H:0;0;0;0|X:0;0;0;0;");
			cv.put(Rows.paymentRecapitulation.row(), "0;0;0;0;0;0;0;0;0;0");
		}
		// insertOrThrow surfaces a failed insert as an exception rather than a return value, so
		// callers do not need to check the returned id.
		return database.insertOrThrow(Tables.fmJournal.table(), null, cv);
	}

	/**
	 * Builds one entry per VAT level in the form key:rate;localTotal;localVat;localBase. For
	 * example, level A with rate 20, total 12.00, VAT 2.00 and base 10.00 gives
	 * A:20;12.00;2.00;10.00|. Every key except X is followed by a bar, and X is followed by a
	 * semicolon. The entry order is whatever order getVats iterates in.
	 */
	private String generateRecap(FmFiscalMemory fiscalMemory) {
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<Character, Turnover> entry : fiscalMemory.getVats()
				.entrySet()) {
			builder.append(entry.getKey()).append(":");
			builder.append(entry.getValue().getVat()).append(";");
			builder.append(entry.getValue().getLocalTotal()).append(";");
			builder.append(entry.getValue().getLocalVat()).append(";");
			if (entry.getKey() != 'X') {
				builder.append(entry.getValue().getLocalBase()).append("|");
			} else {
				builder.append(entry.getValue().getLocalBase()).append(";");
			}
		}
		return builder.toString();
	}

	public long confirmJournalEntry(UUID uuid) throws SQLException {
		ContentValues cv = new ContentValues();
		// Only the Confirmed flag changes; every other journal column keeps its value.
		cv.put(Rows.Confirmed.row(), 1);
		return database.update(Tables.fmJournal.table(), cv,
				Rows.UUID.row() + "='" + uuid.toString() + "'");
	}

	/**
	 * Update table fm_payments row in DB<br>
	 * TableName: fm_payments
	 * 
	 * @param fmId
	 * @param paymentName
	 * @param minCurrency
	 * @param overpay
	 * @throws SQLException
	 */
	public void savePaymentDefinition(int fmId, String paymentName,
			BigDecimal minCurrency, boolean overpay) throws SQLException {
		try {
			// minCurrency is stored as its decimal string, so a null value throws
			// NullPointerException. getPaymentMethod reads this column back with getString.
			ContentValues cv = new ContentValues();
			cv.put(Rows.PaymentName.row(), paymentName);
			cv.put(Rows.PaymentMinCurrency.row(), minCurrency.toString());
			cv.put(Rows.PaymentOverpay.row(), overpay ? 1 : 0);
			// The row is matched by the numeric fm id and must already exist, since this method
			// only updates and never inserts.
			long id = database.update(Tables.fmPayments.table(), cv, Rows.FmId
					.row()
					+ "=" + fmId);
			// A -1 result is turned into SQLException; any other result, including zero rows
			// changed, passes without error.
			if (id == -1) {
				throw new SQLException("No update");
			}
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Save global TOTALS & counters
	 * 
	 * @param table
	 * @param cv
	 * @throws SQLException
	 */
	public void saveData(String table, ContentValues cv) throws SQLException {
		// Passes a null condition through to the three-argument form, so which rows are hit
		// depends on how the helper's update treats a null filter.
		saveData(table, cv, null);
	}

	/**
	 * Save global TOTALS & counters
	 * 
	 * @param table
	 * @param cv
	 * @param condition
	 * @throws SQLException
	 */
	public void saveData(String table, ContentValues cv, String condition)
			throws SQLException {
		try {
			// As in savePaymentDefinition, only a -1 result counts as failure.
			long id = database.update(table, cv, condition);
			if (id == -1) {
				throw new SQLException("No update");
			}
		} catch (SQLException e) {
			throw e;
		}
	}

	/**
	 * Get fiscal memory global data
	 * 
	 * @return dataset
	 * @throws FmStoreToDbException
	 */
	public DbFmData loadData() throws FmStoreToDbException {
		Cursor cursor = null;
		DbFmData data = new DbFmData();
		try {
			// No column list is given, so the cursor returns every column of the data table in
			// table order. Each index read below therefore depends on that column order, and
			// adding or reordering columns shifts them. Only the first row is read.
			cursor = database.query(Tables.fmData.table(), null, null, null,
					null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				data.setActualRow(cursor.getInt(0));
				data.setPassword(cursor.getString(1));
				data.setPrinterType(cursor.getInt(2));
				data.setPrinterBaud(cursor.getInt(3));
				data.setAdditionalHeader(cursor.getString(4));
				data.setAdditionalFooter(cursor.getString(5));
				// The header column is stored as one text of six newline-ended lines; a null
				// value throws NullPointerException here.
				data.setHeader(java.util.Arrays.copyOf(cursor.getString(6).split("\\n", -1), 6));
				// The grand total and receipt total are stored as text and parsed exactly. A null
				// in either throws NullPointerException, which is not wrapped.
				data.setGT(new BigDecimal(cursor.getString(7)));
				data.setReportNumber(cursor.getInt(8));
				data.setReceiptNumber(cursor.getInt(9));
				data.setPreline(cursor.getString(10));
				data.setPostline(cursor.getString(11));
				data.setReceiptNumberSFS(cursor.getString(12));
				data.setUID(cursor.getString(13));
				data.setOKP(cursor.getString(14));
				data.setReceiptTotal(new BigDecimal(cursor.getString(15)));
				try {
					// Any failure reading this column, not only SQLException, falls back to 0.
					data.setLastPPEKKError(cursor.getInt(16));
				} catch (Exception e) {
					data.setLastPPEKKError(0);
				}
				try {
					data.setLastDbError(cursor.getInt(17));
				} catch (Exception e) {
					data.setLastDbError(0);
				}
				data.setCharCount(cursor.getInt(18));
				// Both barcode settings are stored by enum constant name. An unknown name throws
				// IllegalArgumentException, and a null throws NullPointerException.
				data.setTextPos(BARCODE_TEXT_POSITION.valueOf(cursor
						.getString(19)));
				data.setTextFont(BARCODE_FONT_SIZE.valueOf(cursor.getString(20)));
				data.setBarcodeH(cursor.getInt(21));
				data.setBarcodeW(cursor.getInt(22));
				// Shift and report dates are stored as date only, and any failure to parse them,
				// including a null column, leaves the date null.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					data.setLastShiftDate(sdf.parse(cursor.getString(24)));
				} catch (Exception e) {
					data.setLastShiftDate(null);
				}
				try {
					data.setLastReportDate(sdf.parse(cursor.getString(25)));
				} catch (Exception e) {
					data.setLastReportDate(null);
				}
				try {
					// An absent or malformed UUID string leaves the last receipt UUID null instead
					// of failing the whole load.
					data.setLastReceiptUUID(UUID.fromString(cursor.getString(31)));
				} catch (Exception e) {
					data.setLastReceiptUUID(null);
				}
				data.setQR(cursor.getString(32));
				data.setPKP(cursor.getString(33));
				data.setTransactionID(cursor.getString(34));
				data.setEmailDirectory(cursor.getString(35));
				data.setJournalZFlag(cursor.getString(36));
				data.setLastSFSError(cursor.getInt(37));
				data.setDisplayType(cursor.getInt(38));
				data.setLicence(cursor.getString(39));
				data.setSuperFooter(cursor.getString(40));
			}
			// Closed early because the variable is reused for the second query; the finally block
			// then closes the second cursor.
			cursor.close();
			// Invoice totals and counters, the combined deposit and withdraw counter, and invalid
			// receipt totals are kept in the globals table rather than the data table, so a second
			// query fills them in.
			String[] columns = new String[] {
					Rows.Total.fullPrefixRow(RowPrefix.invoice),
					Rows.Counter.fullPrefixRow(RowPrefix.invoice),
					Rows.Counter.fullPrefixRow(RowPrefix.deposite,
							RowPrefix.withdraw),
					Rows.Total.fullPrefixRow(RowPrefix.invalidReceipt),
					Rows.Counter.fullPrefixRow(RowPrefix.invalidReceipt),
					Rows.Total.fullPrefixRow(RowPrefix.invoice, RowPrefix.local) };
			cursor = database.query(Tables.fmGlobals.table(), columns, null,
					null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				data.setInvoiceTurnover(new BigDecimal(cursor.getString(0)));
				data.setInvoiceCounter(cursor.getInt(1));
				data.setDepositeWithdrawCount(cursor.getInt(2));
				data.setInvalidReceiptTotal(new BigDecimal(cursor.getString(3)));
				data.setInvalidReceiptCount(cursor.getInt(4));
				data.setLocalInvoiceTurnover(new BigDecimal(cursor.getString(5)));
			}
			// If either table has no rows, the matching fields keep whatever DbFmData holds after
			// construction; no error is raised.
			return data;
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Load Fm Settings
	 * 
	 * @return Settings object
	 * @throws FmStoreToDbException
	 */
	public DbFmState loadFmState() throws FmStoreToDbException {
		Cursor cursor = null;
		try {
			// Six state columns are read from the first row of the states table, in this order.
			String[] columns = new String[] { Rows.fmState.row(),
					Rows.fmGPVatPayer.row(), Rows.fmGPSafeMode.row(),
					Rows.fmException48.row(),
					Rows.fmGPDepositeOverhaul.row(), Rows.fmGPAutoCut.row() };
			cursor = database.query(Tables.fmStates.table(), columns, null,
					null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					// The second and sixth arguments are true when the stored value is 0, and the
					// other flags are true for any non-zero value, so a stored 1 means opposite
					// things depending on the column.
					return new DbFmState(cursor.getInt(0),
							cursor.getInt(1) == 0, cursor.getInt(2) != 0,
							cursor.getInt(3) != 0, cursor.getInt(4) != 0,
							cursor.getInt(5) == 0);
				}
			}
			throw new SQLException("No data");
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Load paragon
	 * 
	 * @return ParagonModel object
	 * @throws FmStoreToDbException
	 */
	public ParagonModel loadParagon() throws FmStoreToDbException {
		Cursor cursor = null;
		try {
			String[] columns = new String[] { Rows.fmParagon.row() };
			// The paragon is kept as a single serialized text column on the data table's first
			// row.
			cursor = database.query(Tables.fmData.table(), columns, null, null,
					null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					String s = cursor.getString(0);
					// A null column means no paragon is stored and is returned as null rather than
					// as an error.
					if (s == null) {
						return null;
					} else {
						// A stored object of another class throws ClassCastException here, which
						// none of the catch clauses wrap.
						return (ParagonModel) SerializationUtility.fromString(s);
					}
				}
			}
			throw new SQLException("No data");
		} catch (IOException e) {
			throw new FmStoreToDbException(e);
		} catch (ClassNotFoundException e) {
			throw new FmStoreToDbException(e);
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Load Paragon Round informations
	 * 
	 * @param fm
	 * @return receipt round data
	 * @throws FmStoreToDbException
	 */
	public ReceiptRound loadReceiptRound(FmFiscalMemory fm)
			throws FmStoreToDbException {
		Cursor cursor = null;
		try {
			// The rounding total, the negative and positive rounding sums and their counts all
			// come from the data table's first row.
			String[] columns = new String[] { Rows.fmReceiptRound.row(),
					Rows.fmReceiptRoundNegative.row(),
					Rows.fmReceiptRoundNegativeCount.row(),
					Rows.fmReceiptRoundPositive.row(),
					Rows.fmReceiptRoundPositiveCount.row() };
			cursor = database.query(Tables.fmData.table(), columns, null, null,
					null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					return new ReceiptRound.Builder(fm)
							.setRound(new BigDecimal(cursor.getString(0)))
							.setNegativeRound(
									new BigDecimal(cursor.getString(1)))
							.setNegativeRoundCount(cursor.getInt(2))
							.setPositiveRound(
									new BigDecimal(cursor.getString(3)))
							.setPositiveRoundCount(cursor.getInt(4)).build();
				}
			}
			// Unlike getPaymentMethod, this raises FmStoreToDbException directly when there is no
			// row.
			throw new FmStoreToDbException("No data");
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Load Discount Turnover information
	 * 
	 * @param fm
	 * @param global
	 * @param percent
	 * @return discount turnover data
	 * @throws FmStoreToDbException
	 */
	public DiscountTurnover loadDiscountTurnover(FmFiscalMemory fm,
			boolean global, boolean percent) throws FmStoreToDbException {
		Cursor cursor = null;
		try {
			// The two flags pick one of four column sets. For example, global false and percent
			// true reads the percent-based local discount and surcharge columns. Each name is
			// built from the type prefix, then the percent or value prefix, then the local or
			// global prefix.
			RowPrefix globalPrefix = global ? RowPrefix.global
					: RowPrefix.local;
			RowPrefix percentPrefix = percent ? RowPrefix.percent
					: RowPrefix.value;
			// Total and counter columns alternate, so even indexes are amounts and odd indexes are
			// counts for item discount, item surcharge, subtotal discount and subtotal surcharge,
			// in that order.
			String[] columns = new String[] {
					Rows.Total.fullPrefixRow(RowPrefix.discount,
							percentPrefix, globalPrefix),
					Rows.Counter.fullPrefixRow(RowPrefix.discount,
							percentPrefix, globalPrefix),

					Rows.Total.fullPrefixRow(RowPrefix.surcharge,
							percentPrefix, globalPrefix),
					Rows.Counter.fullPrefixRow(RowPrefix.surcharge,
							percentPrefix, globalPrefix),

					Rows.Total.fullPrefixRow(RowPrefix.subtotalDiscount,
							percentPrefix, globalPrefix),
					Rows.Counter.fullPrefixRow(RowPrefix.subtotalDiscount,
							percentPrefix, globalPrefix),

					Rows.Total.fullPrefixRow(RowPrefix.subtotalSurcharge,
							percentPrefix, globalPrefix),
					Rows.Counter.fullPrefixRow(RowPrefix.subtotalSurcharge,
							percentPrefix, globalPrefix) };
			cursor = database.query(Tables.fmGlobals.table(), columns, null,
					null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					return new DiscountTurnover.Builder(fm, global, percent)
							.setDiscountItem(new BigDecimal(cursor.getString(0)))
							.setDiscountItemCounter(cursor.getInt(1))
							.setSurchargeItem(
									new BigDecimal(cursor.getString(2)))
							.setSurchargeItemCounter(cursor.getInt(3))
							.setDiscountSubtotal(
									new BigDecimal(cursor.getString(4)))
							.setDiscountSubtotalCounter(cursor.getInt(5))
							.setSurchargeSubtotal(
									new BigDecimal(cursor.getString(6)))
							.setSurchargeSubtotalCounter(cursor.getInt(7))
							.build();
				}
			}
			throw new FmStoreToDbException("No data");
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Load negative turnover informations
	 * 
	 * @param fm
	 * @param global
	 * @return negativ turnover data
	 * @throws FmStoreToDbException
	 */
	public NegativeTurnover loadNegativeTurnover(FmFiscalMemory fm,
			boolean global) throws FmStoreToDbException {
		Cursor cursor = null;
		try {
			RowPrefix globalPrefix = global ? RowPrefix.global
					: RowPrefix.local;
			// Six pairs of total and counter columns, for void, return, negative, destroyed, round
			// and package items, all using the same local or global prefix.
			String[] columns = new String[] {
					Rows.Total.fullPrefixRow(RowPrefix.itemVoid, globalPrefix),
					Rows.Counter.fullPrefixRow(RowPrefix.itemVoid, globalPrefix),
					Rows.Total.fullPrefixRow(RowPrefix.itemReturn, globalPrefix),
					Rows.Counter.fullPrefixRow(RowPrefix.itemReturn,
							globalPrefix),
					Rows.Total.fullPrefixRow(RowPrefix.itemNegative,
							globalPrefix),
					Rows.Counter.fullPrefixRow(RowPrefix.itemNegative,
							globalPrefix),
					Rows.Total.fullPrefixRow(RowPrefix.itemDestroy,
							globalPrefix),
					Rows.Counter.fullPrefixRow(RowPrefix.itemDestroy,
							globalPrefix),
					Rows.Total.fullPrefixRow(RowPrefix.round, globalPrefix),
					Rows.Counter.fullPrefixRow(RowPrefix.round, globalPrefix),
					Rows.Total.fullPrefixRow(RowPrefix.itemPackage,
							globalPrefix),
					Rows.Counter.fullPrefixRow(RowPrefix.itemPackage,
							globalPrefix) };
			cursor = database.query(Tables.fmGlobals.table(), columns, null,
					null, null, null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					return new NegativeTurnover.Builder(fm, global)
							.setVoidValue(new BigDecimal(cursor.getString(0)))
							.setVoidCount(cursor.getInt(1))
							.setReturnValue(new BigDecimal(cursor.getString(2)))
							.setReturnCount(cursor.getInt(3))
							.setNegativeValue(
									new BigDecimal(cursor.getString(4)))
							.setNegativeCount(cursor.getInt(5))
							.setDestroyedValue(
									new BigDecimal(cursor.getString(6)))
							.setDestroyedCount(cursor.getInt(7))
							.setRoundValue(new BigDecimal(cursor.getString(8)))
							.setRoundCount(cursor.getInt(9))
							.setPackageValue(
									new BigDecimal(cursor.getString(10)))
							.setPackageCount(cursor.getInt(11)).build();
				}
			}
			throw new FmStoreToDbException("No data");
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Load VAT Turnover information
	 * 
	 * @param fm
	 * @param vatLevelName
	 * @return Vat turnover data
	 * @throws FmStoreToDbException
	 */
	public Turnover loadVatTurnover(FmFiscalMemory fm, char vatLevelName)
			throws FmStoreToDbException {
		Cursor cursor = null;
		try {
			// Columns are listed as base, VAT, total for local and then for global.
			String[] columns = new String[] { Rows.VATValue.row(),
					Rows.VATType.row(), Rows.Base.fullPrefixRow(RowPrefix.local),
					Rows.VAT.fullPrefixRow(RowPrefix.local),
					Rows.Total.fullPrefixRow(RowPrefix.local),
					Rows.Base.fullPrefixRow(RowPrefix.global),
					Rows.VAT.fullPrefixRow(RowPrefix.global),
					Rows.Total.fullPrefixRow(RowPrefix.global) };
			// vatLevelName is a single character placed inside quotes to match the level's id
			// column.
			cursor = database.query(Tables.fmVats.table(), columns,
					Rows.IdChar.row() + "='" + vatLevelName + "'", null, null,
					null, null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					// setLocals and setGlobals receive their values in the order total, VAT, base,
					// which is why the indexes run backwards: 4, 3, 2 and 7, 6, 5.
					return new Turnover.Builder(fm, vatLevelName)
							.setVat(cursor.getInt(0))
							.setVatType(VAT_TYPE.getVatType(cursor.getString(1)))
							.setLocals(new BigDecimal(cursor.getString(4)),
									new BigDecimal(cursor.getString(3)),
									new BigDecimal(cursor.getString(2)))
							.setGlobals(new BigDecimal(cursor.getString(7)),
									new BigDecimal(cursor.getString(6)),
									new BigDecimal(cursor.getString(5)))
							.build();
				}
			}
			throw new FmStoreToDbException("No data");
		} catch (SQLException e) {
			throw new FmStoreToDbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Export recap
	 */
	public RecapData exportNewIntervalData(String fromDate, String toDate)
			throws SQLException {
		RecapData data = new RecapData();
		String[] columns = new String[] { Rows.recapitulation.row(),
				Rows.paymentRecapitulation.row() };
		// Collects the VAT and payment recap strings of every journal row whose Created text falls
		// in the inclusive range. Dates must use the createFormat text layout for the comparison
		// to match.
		Cursor cursor = database.query(Tables.fmJournal.table(), columns,
				Rows.Created.row() + " BETWEEN '" + escapeSql(fromDate) + "' AND '"
						+ escapeSql(toDate) + "'", null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				data.addVatData(cursor.getString(0));
				data.addPaymentData(cursor.getString(1));
				cursor.moveToNext();
			}
		}
		columns = new String[] { "SUM(" + Rows.round.row() + ")" };
		// Journal rows of type N are left out of the rounding sum.
		cursor = database.query(Tables.fmJournal.table(), columns, Rows.ReceiptType.row()+" != 'N' AND "
				+ Rows.Created.row() + " BETWEEN '"
				+ escapeSql(fromDate) + "' AND '" + escapeSql(toDate) + "'", null, null, null, null);
		if (cursor != null && cursor.getCount() == 1) {
			cursor.moveToFirst();
			// SUM over no rows gives null, which becomes 0.00. Otherwise the double is rounded to
			// cents, so a sum of 0.30000000000000004 becomes 0.30.
			data.addRoundData(new BigDecimal(cursor.getDouble(0) != null ? cursor.getDouble(0).toString() : "0.00").setScale(2, RoundingMode.HALF_UP));
		}
		if (cursor != null) {
			cursor.close();
		}
		return data;
	}

	/**
	 * Export journal
	 * 
	 * @param fromDate
	 * @param toDate
	 * @return
	 * @throws SQLException
	 */
	public BigDecimal[] exportIntervalData(String fromDate, String toDate)
			throws SQLException {
		// Twenty running totals. Indexes 0 to 8 take the first nine recap fields, index 9 takes
		// the rounding sum, and indexes 10 to 19 take the ten payment recap fields.
		BigDecimal[] recapData = new BigDecimal[] { BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
				BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO,
				BigDecimal.ZERO };
		String[] columns = new String[] { Rows.recapitulation.row(),
				Rows.paymentRecapitulation.row() };
		Cursor cursor = database.query(Tables.fmJournal.table(), columns,
				Rows.Created.row() + " BETWEEN '" + escapeSql(fromDate) + "' AND '"
						+ escapeSql(toDate) + "'", null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Both stored strings are split on semicolons, and each position is parsed as a
				// BigDecimal and added to its running total. A field that is not a plain number
				// throws NumberFormatException, which escapes the method.
				String[] dbData = cursor.getString(0).split(";");
				String[] p_dbData = cursor.getString(1).split(";");
				recapData[0] = recapData[0].add(new BigDecimal(dbData[0]));
				recapData[1] = recapData[1].add(new BigDecimal(dbData[1]));
				recapData[2] = recapData[2].add(new BigDecimal(dbData[2]));
				recapData[3] = recapData[3].add(new BigDecimal(dbData[3]));
				recapData[4] = recapData[4].add(new BigDecimal(dbData[4]));
				recapData[5] = recapData[5].add(new BigDecimal(dbData[5]));
				recapData[6] = recapData[6].add(new BigDecimal(dbData[6]));
				recapData[7] = recapData[7].add(new BigDecimal(dbData[7]));
				recapData[8] = recapData[8].add(new BigDecimal(dbData[8]));
				// payment recapitulation goes to indexes 10 - 19
				recapData[10] = recapData[10].add(new BigDecimal(p_dbData[0]));
				recapData[11] = recapData[11].add(new BigDecimal(p_dbData[1]));
				recapData[12] = recapData[12].add(new BigDecimal(p_dbData[2]));
				recapData[13] = recapData[13].add(new BigDecimal(p_dbData[3]));
				recapData[14] = recapData[14].add(new BigDecimal(p_dbData[4]));
				recapData[15] = recapData[15].add(new BigDecimal(p_dbData[5]));
				recapData[16] = recapData[16].add(new BigDecimal(p_dbData[6]));
				recapData[17] = recapData[17].add(new BigDecimal(p_dbData[7]));
				recapData[18] = recapData[18].add(new BigDecimal(p_dbData[8]));
				recapData[19] = recapData[19].add(new BigDecimal(p_dbData[9]));
				cursor.moveToNext();
			}
		}
		columns = new String[] { "SUM(" + Rows.round.row() + ")" };
		// Uses the same rounding sum as exportNewIntervalData, excluding type N rows.
		cursor = database.query(Tables.fmJournal.table(), columns, Rows.ReceiptType.row()+" != 'N' AND "
				+ Rows.Created.row() + " BETWEEN '"
				+ escapeSql(fromDate) + "' AND '" + escapeSql(toDate) + "'", null, null, null, null);
		if (cursor != null && cursor.getCount() == 1) {
			cursor.moveToFirst();
			// round total
			recapData[9] = new BigDecimal(cursor.getDouble(0) != null ? cursor
					.getDouble(0).toString() : "0.00").setScale(2,
					RoundingMode.HALF_UP);
		}
		if (cursor != null) {
			cursor.close();
		}
		return recapData;
	}

	/**
	 * Export Paragon IDs
	 * 
	 * @param exportType
	 * @param dbValue
	 * @return
	 * @throws SQLException
	 */
	public String exportParagonIDs(int exportType, String dbValue)
			throws SQLException {
		String[] columns = new String[] { Rows.transactionId.row(),
				Rows.customTransactionId.row(), Rows.QR_CODE.row(),
				Rows.UID.row() };
		Cursor cursor = null;
		// 0 takes the most recent row that has a non-empty QR code. 1 to 3 look up the transaction
		// id, custom transaction id or UID. 4 decodes a PCD value. Any other exportType leaves
		// cursor null, so the getCount call below throws NullPointerException.
		switch (exportType) {
		case 0:
			cursor = database.query(Tables.fmJournal.table(), columns,
					Rows.QR_CODE.row() + " != ''", null, null, Rows.Created
							.row()
							+ " DESC", "1");
			break;
		case 1:
			cursor = database.query(Tables.fmJournal.table(), columns,
					Rows.transactionId.row() + " = '" + escapeSql(dbValue) + "'", null,
					null, null, null);
			break;
		case 2:
			cursor = database.query(Tables.fmJournal.table(), columns,
					Rows.customTransactionId.row() + " = '" + escapeSql(dbValue) + "'",
					null, null, null, null);
			break;
		case 3:
			cursor = database.query(Tables.fmJournal.table(), columns,
					Rows.UID.row() + " = '" + escapeSql(dbValue) + "'", null, null, null,
					null);
			break;
		case 4:
			// dbValue is read as four year digits, two month digits and then the sequence number.
			// For example, 12340300042 matches year 1234, month 3 and number 42. Shorter input
			// throws StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
			cursor = database.query(Tables.fmJournal.table(), columns,
					Rows.PCD_YEAR.row() + "="
							+ Integer.parseInt(dbValue.substring(0, 4)) + " AND "
							+ Rows.PCD_MONTH.row() + "="
							+ Integer.parseInt(dbValue.substring(4, 6)) + " AND "
							+ Rows.PCD_NUMERICAL.row() + "="
							+ Integer.parseInt(dbValue.substring(6)), null, null,
					null, null);
			break;
		}
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Only the first matching row is returned, joined as transaction id;custom id;QR
			// code;UID.
			return cursor.getString(0) + ";" + cursor.getString(1) + ";"
					+ cursor.getString(2) + ";" + cursor.getString(3);
		}
		throw new SQLException("No data");
	}

	public String exportParagonIDs2(int exportType, String dbValue)
			throws SQLException {
		// Same lookups as exportParagonIDs, but this form returns the PCD parts, UID, OKP, PKP and
		// transaction id.
		String[] columns = new String[] { Rows.PCD_YEAR.row(),
				Rows.PCD_MONTH.row(), Rows.PCD_NUMERICAL.row(),
				Rows.UID.row(), Rows.OKP.row(), Rows.PKP.row(),
				Rows.transactionId.row() };
		Cursor cursor = null;
		switch (exportType) {
		case 0:
			cursor = database.query(Tables.fmJournal.table(), columns,
					Rows.QR_CODE.row() + " != ''", null, null, Rows.Created
							.row()
							+ " DESC", "1");
			break;
		case 1:
			cursor = database.query(Tables.fmJournal.table(), columns,
					Rows.transactionId.row() + " = '" + escapeSql(dbValue) + "'", null,
					null, null, null);
			break;
		case 2:
			cursor = database.query(Tables.fmJournal.table(), columns,
					Rows.customTransactionId.row() + " = '" + escapeSql(dbValue) + "'",
					null, null, null, null);
			break;
		case 3:
			cursor = database.query(Tables.fmJournal.table(), columns,
					Rows.UID.row() + " = '" + escapeSql(dbValue) + "'", null, null, null,
					null);
			break;
		case 4:
			cursor = database.query(Tables.fmJournal.table(), columns,
					Rows.PCD_YEAR.row() + "="
							+ Integer.parseInt(dbValue.substring(0, 4)) + " AND "
							+ Rows.PCD_MONTH.row() + "="
							+ Integer.parseInt(dbValue.substring(4, 6)) + " AND "
							+ Rows.PCD_NUMERICAL.row() + "="
							+ Integer.parseInt(dbValue.substring(6)), null, null,
					null, null);
			break;
		}
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Rebuilds the PCD in the layout that case 4 parses: the year, then the month
			// zero-padded to two digits, then the number zero-padded to five. Year 1234, month 3
			// and number 42 give 12340300042.
			return cursor.getInt(0)
					+ String.format("%2s", cursor.getInt(1)).replaceAll(" ",
							"0")
					+ String.format("%5s", cursor.getInt(2)).replaceAll(" ",
							"0") + ";" + cursor.getString(3) + ";"
					+ cursor.getString(4) + ";" + cursor.getString(5) + ";"
					+ cursor.getString(6);
		}
		throw new SQLException("No data");
	}

	/**
	 * Export journal
	 * 
	 * @param paragonType
	 * @param fromDate
	 * @param toDate
	 * @param path
	 * @param filename
	 * @return print
	 * @throws SQLException
	 * @throws IOException
	 */
	public byte[] exportJournal(ParagonType paragonType, String fromDate,
			String toDate, String path, String filename) throws SQLException,
			IOException {
		String[] columns = new String[] { Rows.Print.row(), Rows.Binary.row() };
		byte[] print;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Cursor cursor = null;
		// A null paragonType or ParagonType.all skips the type filter, so every row in the date
		// range is exported.
		if (paragonType != null && paragonType != ParagonType.all) {
			cursor = database.query(Tables.fmJournal.table(), columns,
					Rows.ReceiptType.row() + " = '" + paragonType.getType()
							+ "' AND " + Rows.Created.row() + " BETWEEN '"
							+ escapeSql(fromDate) + "' AND '" + escapeSql(toDate) + "'", null, null,
					null, null);
		} else {
			cursor = database.query(Tables.fmJournal.table(), columns,
					Rows.Created.row() + " BETWEEN '" + escapeSql(fromDate) + "' AND '"
							+ escapeSql(toDate) + "'", null, null, null, null);
		}
		if (cursor != null && cursor.getCount() > 0) {
			OutputStream fosPrint = null;
			OutputStream fosBinary = null;
			try {
				cursor.moveToFirst();
				baos.reset();
				// With both path and filename set, the print and binary blobs of every row are
				// appended to two files and the prints are also collected in memory. Otherwise
				// only the prints are collected.
				if (path != null && filename != null) {
					File file = new File(path);
					if (!file.exists()) {
						file.mkdirs();
					}
					fosPrint = new BufferedOutputStream(new FileOutputStream(
							path + "/" + filename + ".print"));
					fosBinary = new BufferedOutputStream(new FileOutputStream(
							path + "/" + filename + ".binary"));
					while (!cursor.isAfterLast()) {
						fosPrint.write(cursor.getBlob(0));
						baos.write(cursor.getBlob(0));
						fosBinary.write(cursor.getBlob(1));
						cursor.moveToNext();
					}
				} else {
					// If reading a row fails here, the cursor moves once and the loop is not
					// re-entered, so the prints gathered so far are returned.
					try {
						while (!cursor.isAfterLast()) {
							baos.write(cursor.getBlob(0));
							cursor.moveToNext();
						}
					} catch (Exception e) {
						cursor.moveToNext();
					}
				}
				// The returned bytes are all print blobs of the matching rows, concatenated in
				// cursor order.
				print = baos.toByteArray();
				return print;
			} catch (IOException e) {
				// File errors are rethrown as SQLException carrying only the message, so callers
				// see a single exception type.
				throw new SQLException(e.getMessage());
			} finally {
				if (fosPrint != null) {
					fosPrint.close();
				}
				if (fosBinary != null) {
					fosBinary.close();
				}
				baos.close();
			}
		}
		// Reached only when the query returned no rows.
		throw new SQLException("No data");
	}

	/**
	 * Export Z journal
	 * 
	 * @param flagDate
	 * @param path
	 * @param filename
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	public String exportJournalZ(String flagDate, String path, String filename)
			throws SQLException, IOException {
		String[] columns = new String[] { Rows.Print.row(), Rows.Binary.row(),
				Rows.Created.row() };
		Cursor cursor = null;
		boolean exportFinished = false;
		OutputStream fosPrint = null;
		OutputStream fosBinary = null;
		// Returned unchanged if no rows are newer than flagDate, so a caller can pass the result
		// back as the next flag date.
		String dbFlagDate = flagDate;
		int offset = 0;
		// The directory and both output files are created before any query runs, so the files
		// exist even when nothing is exported.
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		try {
			fosPrint = new BufferedOutputStream(new FileOutputStream(path + "/"
					+ filename + ".print"));
			fosBinary = new BufferedOutputStream(new FileOutputStream(path
					+ "/" + filename + ".binary"));
			// Pages through the journal 50 rows per query, over rows created strictly after the
			// given flag date, using an offset until a query returns nothing.
			while (exportFinished == false) {
				// Rows are ordered by created time and row id, so pages neither skip nor repeat
				// rows and the last created value is the newest.
				cursor = database.query(Tables.fmJournal.table(), columns,
						Rows.Created.row() + " > '" + escapeSql(flagDate) + "'", null,
						null, Rows.Created.row() + " ASC, rowid ASC", offset + ",50");
				// With 120 newer rows, the pages start at offsets 0, 50 and 100, and the fourth
				// query at offset 120 returns nothing, which ends the loop.
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						fosPrint.write(cursor.getBlob(0));
						fosBinary.write(cursor.getBlob(1));
						// Keeps this row's created value and advances the offset; the final value
						// is returned to the caller as the new flag date.
						dbFlagDate = cursor.getString(2);
						offset++;
						cursor.moveToNext();
					}
				} else {
					exportFinished = true;
				}
			}
		} catch (IOException e) {
			// As in exportJournal, an IOException reaches the caller as SQLException with its
			// message.
			throw new SQLException(e.getMessage());
		} finally {
			if (fosPrint != null) {
				fosPrint.close();
			}
			if (fosBinary != null) {
				fosBinary.close();
			}
		}
		return dbFlagDate;
	}

	/**
	 * Export journal
	 * 
	 * @param type
	 * @param dbValue
	 * @param path
	 * @param filename
	 * @return
	 * @throws SQLException
	 * @throws IOException
	 */
	public byte[] exportJournal(DB type, String dbValue, String path,
			String filename) throws SQLException, IOException,
			NumberFormatException {
		// A null lookup value is rejected before any query is built.
		if (dbValue == null) {
			throw new SQLException("No data");
		}
		Cursor cursor = null;
		String[] columns = new String[] { Rows.Print.row(), Rows.Binary.row() };
		byte[] print = new byte[] { 0x20 };
		OutputStream output = null;
		String where = "";
		switch (type) {
		case uuid:
			where = Rows.UUID.row() + "='" + escapeSql(dbValue) + "'";
			break;
		// Same four-digit year, two-digit month and numeric-remainder layout as case 4 in
		// exportParagonIDs.
		case pcd:
			where = Rows.PCD_YEAR.row() + "="
					+ Integer.parseInt(dbValue.substring(0, 4)) + " AND "
					+ Rows.PCD_MONTH.row() + "="
					+ Integer.parseInt(dbValue.substring(4, 6)) + " AND "
					+ Rows.PCD_NUMERICAL.row() + "="
					+ Integer.parseInt(dbValue.substring(6));
			break;
		case okp:
			where = Rows.OKP.row() + "='" + escapeSql(dbValue) + "'";
			break;
		case uid:
			where = Rows.UID.row() + "='" + escapeSql(dbValue) + "'";
			break;
		// The old number is split into a five-digit report number followed by a five-digit receipt
		// number. For example, 0001200345 matches report 12 and receipt 345.
		case oldPcd:
			where = Rows.fmReceiptNumber.row()
					+ "="
					+ Integer.parseInt(dbValue.substring(5, 10))
					+ " AND "
					+ Rows.fmReportNumber.row()
					+ "="
					+ Integer.parseInt(dbValue.substring(0, 5));
			break;
		default:
			break;
		}
		cursor = database.query(Tables.fmJournal.table(), columns, where, null,
				null, null, null);
		// Only the first matching row is used, even if several match.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			if (path == null || filename == null) {
				// Without a full output location, the print blob is returned directly and no files
				// are written.
				return cursor.getBlob(0);
			}
			try {
				File file = new File(path);
				if (!file.exists()) {
					file.mkdirs();
				}
				output = new BufferedOutputStream(new FileOutputStream(path
						+ "/" + filename + ".print"));
				print = cursor.getBlob(0);
				output.write(print);
				// Each stream is closed right after its write; the finally block closes the last
				// stream again, or the one that was open when a write failed.
				output.close();
				output = new BufferedOutputStream(new FileOutputStream(path
						+ "/" + filename + ".binary"));
				byte[] binary = cursor.getBlob(1);
				output.write(binary);
				output.close();
			} finally {
				if (output != null) {
					output.close();
				}
			}
			cursor.close();
		}
		// With no matching row, the method returns the one-byte array assigned at the start rather
		// than throwing.
		return print;
	}

	/**
	 * Check if a transaction number is already used
	 * 
	 * @param transactionId
	 * @return true if used, false if not
	 * @throws SQLException
	 */
	public boolean isTransactionInUse(String transactionId) throws SQLException {
		// The lookup checks the custom transaction id column, the one createJournalEntry fills
		// from its customTransactionID argument, not the transaction id column.
		Cursor cursor = database.query(Tables.fmJournal.table(),
				new String[] { Rows.customTransactionId.row() },
				Rows.customTransactionId.row() + " = '" + escapeSql(transactionId) + "'",
				null, null, null, null);
		// Any matching row counts as in use, and the cursor is closed on both paths.
		if (cursor.getCount() > 0) {
			cursor.close();			
			return true;
		}
		cursor.close();
		return false;
	}

}
