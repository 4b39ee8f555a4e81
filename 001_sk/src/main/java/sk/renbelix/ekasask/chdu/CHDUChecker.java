/*
 * Runs a once-per-day health check for one CHDU and prints a warning slip on the attached printer
 * for each problem it finds. check() first loads the CHDU configuration, its authentication and
 * the printer from ppekk. It then tests the authentication certificate, the free data storage, the
 * CHDU expiration date and the license expiration date, in that order. For each problem it builds
 * a print job of escape sequences and wrapped text and sends it to the CHDU as an LPT transaction.
 * Each result is also kept in a public alert field that the getters expose, and lastCheckedDate
 * advances only after a full pass.
 */
package sk.renbelix.ekasask.chdu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.enumeration.AUTHENTICATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_EXPIRATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.CHDU_SPACE_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.LICENSE_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;

public final class CHDUChecker {

    /**
     * Selects which CHDU of ppekk the configuration lookups and print jobs target.
     */
    public UUID chduId;
    public PPEKK ppekk;
    /**
     * Last day, in dd.MM.yyyy, on which a full pass finished; the initial far-past date makes the
     * first call run every check.
     */
    public String lastCheckedDate = "01.01.1900";
    /**
     * Alert fields start at OK and change only when a matching condition is found; only
     * authenticationAlertType is reset at the start of check(), so the other three keep their last
     * alert after the condition clears.
     */
    public AUTHENTICATION_ALERT_TYPE authenticationAlertType = AUTHENTICATION_ALERT_TYPE.OK;
    public CHDU_SPACE_ALERT_TYPE chduSpaceAlertType = CHDU_SPACE_ALERT_TYPE.OK;
    public CHDU_EXPIRATION_ALERT_TYPE chduExpirationAlertType = CHDU_EXPIRATION_ALERT_TYPE.OK;
    public LICENSE_ALERT_TYPE licenseAlertType = LICENSE_ALERT_TYPE.OK;

    private CHDUChecker(final UUID chduId, final PPEKK ppekk) {
        this.chduId = chduId;
        this.ppekk = ppekk;
    }

    /**
     * Only wraps the private constructor; neither argument is checked here.
     */
    public static CHDUChecker create(final UUID chduId, final PPEKK ppekk) {
        return new CHDUChecker(chduId, ppekk);
    }

    /**
     * Returns without recording the day when the configuration, its authentication or the printer
     * is missing, so the pass is attempted again on every call until all three exist.
     */
    public final void check() {
        // This reset runs before the same-day test, so a second call on the same day leaves this
        // field at OK and returns without re-checking.
        authenticationAlertType = AUTHENTICATION_ALERT_TYPE.OK;

        try {
            // Day-precision format shared by the same-day test and every date printed on the
            // slips.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
            Date today = new Date();
            String todayString = simpleDateFormat.format(today);

            // alerts are printed at most once per day
            if (todayString.equals(lastCheckedDate)) {
                return;
            }

            // The configuration, and then its authentication, are looked up per CHDU id; one
            // printer instance formats every slip below.
            sk.renbelix.chdu.parameter.ChduContext chduConfiguration = ppekk.getChduConfiguration(chduId);

            if (chduConfiguration == null) {
                return;
            }

            sk.renbelix.ekasask.PPEKKAuthentication authentication = chduConfiguration.getAuthentication();

            if (authentication == null) {
                return;
            }

            AbstractPrinter printer = ppekk.getPrinter();

            if (printer == null) {
                return;
            }

            // Parses the authentication data with its password; valid and notAfter choose among
            // three cases: invalid, already expired, or expiring within 30 days.
            sk.renbelix.ekasask.utils.CertificateInfo vr = new sk.renbelix.ekasask.utils.CertificateInfo(authentication.authData, authentication.authenticationPassword);

            if (!vr.valid) {
                authenticationAlertType = AUTHENTICATION_ALERT_TYPE.INVALID_ALERT;
                // Every slip is built the same way: the DEFAULT sequence, then each line produced
                // by printer.splitText, encoded in the printer charset, wrapped in a transport
                // container and followed by CRLF, and the OREZ sequence last.
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                final List<String> result = new ArrayList<>();
                printer.splitText(result, Localization.getString("error.authentication.invalid"));

                for (String line : result) {
                    outputStream.write(printer.getTransportContainer(line.getBytes(printer.getCharset())));
                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                }

                outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                // Locking on ppekk makes taking the next transaction id and sending the job a
                // single step for any other code that also synchronizes on ppekk.
                synchronized (ppekk) {
                    ppekk.getCHDU(chduId).sendTransaction(new CHDUTransaction(CHDUTransaction.TransactionType.LPT, ppekk.getCHDU(chduId).nextTransactionId(), outputStream.toByteArray()));
                }
            } else if (today.after(vr.notAfter)) {
                authenticationAlertType = AUTHENTICATION_ALERT_TYPE.END_ALERT;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                final List<String> result = new ArrayList<>();
                printer.splitText(result, Localization.getString("error.authentication.valid_date_end"));

                for (String line : result) {
                    outputStream.write(printer.getTransportContainer(line.getBytes(printer.getCharset())));
                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                }

                // The expiry date follows the message as its own centered line.
                String dateString = simpleDateFormat.format(vr.notAfter);
                outputStream.write(printer.getTransportContainer(Printer.alignText(printer, dateString, PRINT_ALIGNMENT.CENTER)));
                outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                synchronized (ppekk) {
                    ppekk.getCHDU(chduId).sendTransaction(new CHDUTransaction(CHDUTransaction.TransactionType.LPT, ppekk.getCHDU(chduId).nextTransactionId(), outputStream.toByteArray()));
                }
            } else {
                Calendar current = Calendar.getInstance();
                current.setTime(today);
                Calendar expiration = Calendar.getInstance();
                expiration.setTime(vr.notAfter);
                // Example: with today 1 March and notAfter 20 March, today plus 30 days is 31
                // March, which is after expiry, so the near-end slip prints; with notAfter 5 April
                // nothing prints.
                current.add(Calendar.DAY_OF_MONTH, 30);

                if (current.after(expiration)) {
                    authenticationAlertType = AUTHENTICATION_ALERT_TYPE.NEAR_TO_END_ALERT;
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                    final List<String> result = new ArrayList<>();
                    printer.splitText(result, Localization.getString("error.authentication.valid_date_near_end"));

                    for (String line : result) {
                        outputStream.write(printer.getTransportContainer(line.getBytes(printer.getCharset())));
                        outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    }

                    String dateString = simpleDateFormat.format(vr.notAfter);
                    outputStream.write(printer.getTransportContainer(Printer.alignText(printer, dateString, PRINT_ALIGNMENT.CENTER)));
                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                    synchronized (ppekk) {
                        ppekk.getCHDU(chduId).sendTransaction(new CHDUTransaction(CHDUTransaction.TransactionType.LPT, ppekk.getCHDU(chduId).nextTransactionId(), outputStream.toByteArray()));
                    }
                }
            }

            // Only the data storage is checked; an empty store is tested first, so it gets
            // END_ALERT and never also the near-full slip.
            StorageInfo chduSpace = ppekk.getCHDU(chduId).getStorage(StorageInfo.StorageType.DATA_STORAGE);

            if (chduSpace.getFree() == 0) {
                chduSpaceAlertType = CHDU_SPACE_ALERT_TYPE.END_ALERT;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                final List<String> result = new ArrayList<>();
                printer.splitText(result, Localization.getString("error.chdu_space.full"));

                for (String line : result) {
                    outputStream.write(printer.getTransportContainer(line.getBytes(printer.getCharset())));
                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                }

                outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                synchronized (ppekk) {
                    ppekk.getCHDU(chduId).sendTransaction(new CHDUTransaction(CHDUTransaction.TransactionType.LPT, ppekk.getCHDU(chduId).nextTransactionId(), outputStream.toByteArray()));
                }
            } else if (chduSpace.getFree() < (0.01 * chduSpace.getSize())) {
                // Near-full means less than 1% of the size is free: with size 1,000,000, free
                // 9,999 alerts and free 10,000 does not.
                chduSpaceAlertType = CHDU_SPACE_ALERT_TYPE.NEAR_TO_END_ALERT;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                final List<String> result = new ArrayList<>();
                printer.splitText(result, Localization.getString("error.chdu_space.near_end"));

                for (String line : result) {
                    outputStream.write(printer.getTransportContainer(line.getBytes(printer.getCharset())));
                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                }

                outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                synchronized (ppekk) {
                    ppekk.getCHDU(chduId).sendTransaction(new CHDUTransaction(CHDUTransaction.TransactionType.LPT, ppekk.getCHDU(chduId).nextTransactionId(), outputStream.toByteArray()));
                }
            }

            // This check has no expired case: any time from one month before the expiration
            // onward, including after the expiration itself, sets NEAR_TO_END_ALERT.
            Date chduExpirationDate = ppekk.getChduState().getChduExpirationDate();

            if (chduExpirationDate != null) {
                Calendar current = Calendar.getInstance();
                current.setTime(chduExpirationDate);
                // Example: an expiration of 15 April gives 15 March, so once 15 March has passed
                // the slip prints on each new day.
                current.add(Calendar.MONTH, -1);

                if (current.getTime().before(new Date())) {
                    chduExpirationAlertType = CHDU_EXPIRATION_ALERT_TYPE.NEAR_TO_END_ALERT;
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                    final List<String> result = new ArrayList<>();
                    printer.splitText(result, Localization.getString("error.chdu_space.near_end"));

                    for (String line : result) {
                        outputStream.write(printer.getTransportContainer(line.getBytes(printer.getCharset())));
                        outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    }

                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                    synchronized (ppekk) {
                        ppekk.getCHDU(chduId).sendTransaction(new CHDUTransaction(CHDUTransaction.TransactionType.LPT, ppekk.getCHDU(chduId).nextTransactionId(), outputStream.toByteArray()));
                    }
                }
            }

            Date licenseExpirationDate = null;

            // Catching here keeps the exception from reaching the outer handler, so the pass still
            // completes and the day is recorded.
            try {
                licenseExpirationDate = sk.renbelix.ekasask.LicenseCheck.do__4(chduId, ppekk);
            } catch (EKasaException noCertificate) {
                // treated as an invalid license below
            }

            if (licenseExpirationDate == null) {
                licenseAlertType = LICENSE_ALERT_TYPE.INVALID_ALERT;
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                final List<String> result = new ArrayList<>();
                printer.splitText(result, Localization.getString("error.license.invalid"));

                for (String line : result) {
                    outputStream.write(printer.getTransportContainer(line.getBytes(printer.getCharset())));
                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                }

                outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                synchronized (ppekk) {
                    ppekk.getCHDU(chduId).sendTransaction(new CHDUTransaction(CHDUTransaction.TransactionType.LPT, ppekk.getCHDU(chduId).nextTransactionId(), outputStream.toByteArray()));
                }
            } else {
                Calendar calendarDate = Calendar.getInstance();
                calendarDate.setTime(licenseExpirationDate);
                // One month before the license expiry marks the start of the near-end window; it
                // is computed before the branch but used only when the license has not yet
                // expired.
                calendarDate.add(Calendar.MONTH, -1);

                // Expired is tested first, so a date before today gets END_ALERT, never
                // NEAR_TO_END_ALERT.
                if (licenseExpirationDate.before(today)) {
                    licenseAlertType = LICENSE_ALERT_TYPE.END_ALERT;
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                    final List<String> result = new ArrayList<>();
                    // The {DATUM} placeholder in the localized message is replaced with the expiry
                    // date in dd.MM.yyyy.
                    String tag = "{DATUM}";
                    String replacement = simpleDateFormat.format(licenseExpirationDate);
                    printer.splitText(result, Localization.getString("error.license.end", new String[] {tag}, new String[] {replacement}));

                    for (String line : result) {
                        outputStream.write(printer.getTransportContainer(line.getBytes(printer.getCharset())));
                        outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    }

                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                    synchronized (ppekk) {
                        ppekk.getCHDU(chduId).sendTransaction(new CHDUTransaction(CHDUTransaction.TransactionType.LPT, ppekk.getCHDU(chduId).nextTransactionId(), outputStream.toByteArray()));
                    }
                } else if (calendarDate.getTime().before(new Date())) {
                    licenseAlertType = LICENSE_ALERT_TYPE.NEAR_TO_END_ALERT;
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
                    final List<String> result = new ArrayList<>();
                    String tag = "{DATUM}";
                    String replacement = simpleDateFormat.format(licenseExpirationDate);
                    printer.splitText(result, Localization.getString("error.license.near_end", new String[] {tag}, new String[] {replacement}));

                    for (String line : result) {
                        outputStream.write(printer.getTransportContainer(line.getBytes(printer.getCharset())));
                        outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
                    }

                    outputStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));

                    synchronized (ppekk) {
                        ppekk.getCHDU(chduId).sendTransaction(new CHDUTransaction(CHDUTransaction.TransactionType.LPT, ppekk.getCHDU(chduId).nextTransactionId(), outputStream.toByteArray()));
                    }
                }
            }

            // Set only after every test above has finished, so an exception or early return leaves
            // the day unrecorded and the whole pass runs again, printing again any slips already
            // sent before the failure.
            lastCheckedDate = todayString;

        } catch (EKasaException e) {
            // the check is repeated on the next call
        } catch (IOException e) {
            // the check is repeated on the next call
        }
    }

    /**
     * The getters return the state left by the last check() call and start no check themselves.
     */
    public final AUTHENTICATION_ALERT_TYPE getAuthenticationAlertType() {
        return authenticationAlertType;
    }

    public final CHDU_SPACE_ALERT_TYPE getChduSpaceAlertType() {
        return chduSpaceAlertType;
    }

    public final CHDU_EXPIRATION_ALERT_TYPE getChduExpirationAlertType() {
        return chduExpirationAlertType;
    }

    public final LICENSE_ALERT_TYPE getLicenseAlertType() {
        return licenseAlertType;
    }
}
