package root.const_;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import sk.renbelix.chdu.parameter.Transaction;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKKAuthentication;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.PPEKKIdentity;
import sk.renbelix.ekasask.chdu.ChduConnection;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationData;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationPassword;
import sk.renbelix.ekasask.command.setup.SetupItemIdentityData;
import sk.renbelix.ekasask.command.setup.SetupItemInterface;

/**
 * Local store of one PPEKK instance: the settings applied by setup commands (configuration,
 * identity, authentication) and the receipt numbers, kept in a file of the data directory, and
 * the transaction states read from the CHDU (unsent and errored documents), kept in memory and
 * rebuilt by the CHDU synchronization. Member names are the ones the core code uses.
 */
public final class TransactionDatabase {

    /** eKasa status of a document that has no answer yet. */
    public static final int STATUS_NOT_SENT = -999999;
    /** Unsent documents older than this are reported as timed out. */
    private static final long TIMEOUT_MILLIS = 48L * 60L * 60L * 1000L;

    /**
     * A transaction waiting for the eKasa answer (or needing a correction): its id and, once read,
     * its status from the CHDU.
     */
    public static final class Entry {
        public String transactionId;
        public ReceiptData transactionStatus;

        public Entry(String transactionId, ReceiptData status) {
            this.transactionId = transactionId;
            this.transactionStatus = status;
        }
    }

    /** Unsent transactions, oldest first. */
    public Map<Transaction.ID, Entry> unsent = new TreeMap<Transaction.ID, Entry>();
    /** Last receipt number of each month (yyyyMM). */
    public Map<String, Long> receiptNumbers = new HashMap<String, Long>();
    /** Current configuration, authentication and identity. */
    public PPEKKConfiguration currentConfiguration;
    public PPEKKAuthentication currentAuthentication;
    public PPEKKIdentity currentIdentity;

    private final File file;
    private final Map<String, String> settings = new TreeMap<String, String>();
    private final TreeMap<Transaction.ID, PendingTransaction> transactions = new TreeMap<Transaction.ID, PendingTransaction>();
    private final TreeMap<Transaction.ID, Entry> errored = new TreeMap<Transaction.ID, Entry>();
    private String syncSerialNumber = null;
    private String syncTransactionId = null;

    /**
     * Opens (or creates) the store of a PPEKK instance in the data directory.
     */
    public TransactionDatabase(File dataDirectory, long id) throws EKasaException {
        // an empty data directory (the desktop platform's) is the working directory
        this.file = new File(dataDirectory.getAbsoluteFile(), "ppekk_" + id + ".ini");
        // Without a file, settings and receipt numbers start empty, and load still builds the
        // current objects from them.
        if (file.exists()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_DATABASE, e);
            }
            // Keys with neither prefix are ignored. Both prefixes are 8 characters long, so
            // "receipt.202401" gives the month "202401".
            for (String key : properties.stringPropertyNames()) {
                if (key.startsWith("setting.")) {
                    settings.put(key.substring(8), properties.getProperty(key));
                } else if (key.startsWith("receipt.")) {
                    receiptNumbers.put(key.substring(8), Long.valueOf(properties.getProperty(key)));
                }
            }
        }
        load();
    }

    /**
     * Rebuilds all three current objects from settings. Every setter calls save and then load, so
     * the objects are replaced only after the file has been written.
     */
    private void load() {
        // Every stored setting is passed on, including the authentication and identity keys.
        PPEKKConfiguration configuration = new PPEKKConfiguration();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            configuration.setValue(e.getKey(), e.getValue());
        }
        currentConfiguration = configuration;
        currentAuthentication = PPEKKAuthentication.of(settings.get(SetupItemAuthenticationData.DB_NAME), settings.get(SetupItemAuthenticationPassword.DB_NAME));
        currentIdentity = PPEKKIdentity.of(settings.get(SetupItemIdentityData.DB_NAME));
    }

    /**
     * Rewrites the whole file each time, with all settings and all receipt numbers.
     */
    private synchronized void save() throws EKasaException {
        Properties properties = new Properties();
        for (Map.Entry<String, String> e : settings.entrySet()) {
            properties.setProperty("setting." + e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Long> e : receiptNumbers.entrySet()) {
            properties.setProperty("receipt." + e.getKey(), String.valueOf(e.getValue()));
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "PPEKK");
        } catch (IOException e) {
            throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_DATABASE, e);
        }
    }

    /** Stores one setup item. */
    public synchronized void storeSetupItem(SetupItemInterface item) throws EKasaException {
        // A null value removes the key, so it is absent from the file rather than stored empty.
        if (item.getInternalValue() == null) {
            settings.remove(item.getDbName());
        } else {
            settings.put(item.getDbName(), item.getInternalValue());
        }
        save();
        load();
    }

    /** @return the current configuration */
    public synchronized PPEKKConfiguration getConfiguration() {
        return currentConfiguration;
    }

    /** @return a copy of the current configuration that later changes do not touch */
    public synchronized PPEKKConfiguration getConfigurationCopy() {
        // The copy is made with the current connection string.
        return PPEKKConfiguration.copyWithConnectionString(currentConfiguration, currentConfiguration.chduConnectionString);
    }

    /** @return the current authentication */
    public synchronized PPEKKAuthentication getAuthentication() {
        return currentAuthentication;
    }

    /** @return the current identity */
    public synchronized PPEKKIdentity getIdentity() {
        return currentIdentity;
    }

    /** Replaces the stored configuration. */
    public synchronized void setConfiguration(PPEKKConfiguration configuration) throws EKasaException {
        // Drops every key except the two authentication keys and the identity key. Configuration
        // keys missing from the new configuration are therefore gone, while authentication and
        // identity survive.
        settings.keySet().removeIf(k -> isConfigurationKey(k));
        settings.putAll(configuration.getValues());
        save();
        load();
    }

    private static boolean isConfigurationKey(String key) {
        return !key.equals(SetupItemAuthenticationData.DB_NAME) && !key.equals(SetupItemAuthenticationPassword.DB_NAME)
                && !key.equals(SetupItemIdentityData.DB_NAME);
    }

    /** Replaces the stored authentication. */
    public synchronized void setAuthentication(PPEKKAuthentication authentication) throws EKasaException {
        // Both keys are removed first, so a null authentication, or a null part of it, clears the
        // stored value.
        settings.remove(SetupItemAuthenticationData.DB_NAME);
        settings.remove(SetupItemAuthenticationPassword.DB_NAME);
        if (authentication != null && authentication.authData != null) {
            settings.put(SetupItemAuthenticationData.DB_NAME, authentication.authData.getXml());
        }
        if (authentication != null && authentication.authenticationPassword != null) {
            settings.put(SetupItemAuthenticationPassword.DB_NAME, authentication.authenticationPassword);
        }
        save();
        load();
    }

    /** Replaces the stored identity. */
    public synchronized void setIdentity(PPEKKIdentity identity) throws EKasaException {
        // Removed first, so a null identity or null idData clears the stored identity.
        settings.remove(SetupItemIdentityData.DB_NAME);
        if (identity != null && identity.idData != null) {
            settings.put(SetupItemIdentityData.DB_NAME, identity.idData.getXml());
        }
        save();
        load();
    }

    /** Sets the last receipt number of a month (yyyyMM). */
    public synchronized void setLastReceiptNumber(String month, long number) throws EKasaException {
        // Only receipt numbers change, so no load is needed.
        receiptNumbers.put(month, number);
        save();
    }

    /** @return the receipt number index (last number of each month) */
    public synchronized Map<String, Long> getReceiptNumbers() {
        // Returns a copy, so callers cannot change the index without it being saved.
        return new HashMap<String, Long>(receiptNumbers);
    }

    /** Forgets the transaction states before they are read again from the CHDU. */
    public synchronized void clearTransactionStates() {
        transactions.clear();
        unsent.clear();
        errored.clear();
        syncSerialNumber = null;
        syncTransactionId = null;
    }

    /** Remembers the CHDU and its last transaction the store is synchronized with. */
    public synchronized void markSynchronized(String serialNumber, String transactionId) {
        syncSerialNumber = serialNumber;
        syncTransactionId = transactionId;
    }

    /**
     * @return true when the store is synchronized with this CHDU up to this transaction
     */
    public synchronized boolean isSynchronized(String serialNumber, String transactionId) {
        // A null or empty serial number never counts as synchronized. After clearTransactionStates
        // both stored values are null, so this returns false until markSynchronized runs.
        return serialNumber != null && !serialNumber.isEmpty() && serialNumber.equals(syncSerialNumber)
                && transactionId != null && transactionId.equals(syncTransactionId);
    }

    /** Takes over the state of one transaction read from the CHDU. */
    public synchronized void addTransaction(PendingTransaction transaction) {
        // Every transaction read from the CHDU is kept here, sent ones included.
        // getTransactionToCorrect relies on its last key.
        Transaction.ID id = transaction.getTransactionId();
        transactions.put(id, transaction);
        String tid = id.format();
        update(id, tid, transaction.getStatus(), transaction.getTransactionStatus());
    }

    /**
     * STATUS_NOT_SENT puts the id in unsent and takes it out of errored. Status 0 takes it out of
     * both. Any other status moves it to errored and replaces an earlier entry.
     */
    private void update(Transaction.ID id, String tid, int status, ReceiptData data) {
        if (status == STATUS_NOT_SENT) {
            Entry entry = unsent.get(id);
            if (entry == null) {
                unsent.put(id, new Entry(tid, data));
            } else if (data != null) {
                entry.transactionStatus = data;
            }
            errored.remove(id);
        } else {
            unsent.remove(id);
            if (status != 0) {
                errored.put(id, new Entry(tid, data));
            } else {
                errored.remove(id);
            }
        }
    }

    /** Takes over the states of transactions after an eKasa answer. */
    public synchronized void updateStatuses(ReceiptData[] statuses) {
        // Entries without data or without an id are skipped. These ids are not added to
        // transactions, so getTransactionToCorrect only considers transactions read from the CHDU.
        for (ReceiptData data : statuses) {
            if (data == null || data.getTransactionId() == null) {
                continue;
            }
            Transaction.ID id = new Transaction.ID(data.getTransactionId());
            update(id, data.getTransactionId(), data.getStatus(), data);
        }
    }

    /** @return the number of unsent transactions */
    public synchronized int getUnsentCount() {
        return unsent.size();
    }

    /** @return ids of the transactions the eKasa server answered with an error */
    public synchronized List<String> getErroredTransactionIds() {
        List<String> list = new ArrayList<String>();
        for (Entry entry : errored.values()) {
            list.add(entry.transactionId);
        }
        return list;
    }

    /** @return ids of unsent transactions created more than 48 hours ago */
    public synchronized List<String> getTimedOutTransactionIds() {
        List<String> list = new ArrayList<String>();
        // The limit is now minus 172,800,000 ms. Entries with an unknown status or creation date
        // are never reported.
        long limit = System.currentTimeMillis() - TIMEOUT_MILLIS;
        for (Entry entry : unsent.values()) {
            if (entry.transactionStatus != null && entry.transactionStatus.getCreationDate() != null && entry.transactionStatus.getCreationDate().getTime() < limit) {
                list.add(entry.transactionId);
            }
        }
        return list;
    }

    /**
     * @return the last transaction when the eKasa server refused it, so a correction is needed;
     * null otherwise
     */
    public synchronized Entry getTransactionToCorrect() {
        // Only the newest transaction read from the CHDU is checked. If an earlier one is errored
        // but the newest is not, the result is null.
        if (transactions.isEmpty() || errored.isEmpty()) {
            return null;
        }
        Transaction.ID last = transactions.lastKey();
        return errored.get(last);
    }

    /** Passes the unsent transactions in the filter to the listener (report of unsent documents). */
    public void reportUnsent(ChduConnection chdu, String serialNumber, boolean cache, Date dateFrom, Date dateTo,
            String numberFrom, String numberTo, StatusListener listener) throws EKasaException {
        // The entries are copied under the lock, and the CHDU reads in walk then run without
        // holding it.
        walk(chdu, snapshot(unsent), cache, dateFrom, dateTo, numberFrom, numberTo, listener);
    }

    /** Passes the errored transactions in the filter to the listener (report of refused documents). */
    public void reportErrored(ChduConnection chdu, String serialNumber, boolean cache, Date dateFrom, Date dateTo,
            String numberFrom, String numberTo, StatusListener listener) throws EKasaException {
        walk(chdu, snapshot(errored), cache, dateFrom, dateTo, numberFrom, numberTo, listener);
    }

    /** Passes the unsent transactions to the listener (index of the CHDU). */
    public void indexUnsent(ChduConnection chdu, boolean cache, Date dateFrom, Date dateTo, String numberFrom,
            String numberTo, StatusListener listener) throws EKasaException {
        walk(chdu, snapshot(unsent), cache, dateFrom, dateTo, numberFrom, numberTo, listener);
    }

    /** Passes the errored transactions to the listener (index of the CHDU). */
    public void indexErrored(ChduConnection chdu, boolean cache, Date dateFrom, Date dateTo, String numberFrom,
            String numberTo, StatusListener listener) throws EKasaException {
        walk(chdu, snapshot(errored), cache, dateFrom, dateTo, numberFrom, numberTo, listener);
    }

    /**
     * Only the list is new. The Entry objects are shared, so caching in walk changes the stored
     * entries.
     */
    private synchronized List<Entry> snapshot(Map<Transaction.ID, Entry> map) {
        return new ArrayList<Entry>(map.values());
    }

    /**
     * Reads the missing states from the CHDU (kept in the entry when cache is set) and passes the
     * ones inside the date and receipt number bounds (null = open) to the listener.
     */
    private void walk(ChduConnection chdu, List<Entry> entries, boolean cache, Date dateFrom, Date dateTo,
            String numberFrom, String numberTo, StatusListener listener) throws EKasaException {
        for (Entry entry : entries) {
            ReceiptData data = entry.transactionStatus;
            if (data == null) {
                data = chdu.getTransactionStatus(entry.transactionId);
                // A transaction whose status the CHDU cannot return is skipped.
                if (data == null) {
                    continue;
                }
                if (cache) {
                    entry.transactionStatus = data;
                }
            }
            Date created = data.getCreationDate();
            // Date bounds are inclusive. When a date bound is set, an entry without a creation
            // date is excluded.
            if (dateFrom != null && (created == null || created.before(dateFrom))) {
                continue;
            }
            if (dateTo != null && (created == null || created.after(dateTo))) {
                continue;
            }
            // Number bounds are inclusive. A null receipt number compares as lower, so numberFrom
            // excludes it while numberTo lets it through.
            if (numberFrom != null && compareNumbers(data.getReceiptNumber(), numberFrom) < 0) {
                continue;
            }
            if (numberTo != null && compareNumbers(data.getReceiptNumber(), numberTo) > 0) {
                continue;
            }
            listener.onStatus(data);
        }
    }

    /**
     * Compared as numbers when both parse, so "9" comes before "10". Otherwise they are compared
     * as text, where "9" comes after "10". bound is never null here.
     */
    private static int compareNumbers(String number, String bound) {
        if (number == null) {
            return -1;
        }
        try {
            return Long.compare(Long.parseLong(number.trim()), Long.parseLong(bound.trim()));
        } catch (NumberFormatException e) {
            return number.compareTo(bound);
        }
    }
}
