/*
 * Prints a warning slip, at most once per calendar day, about a CHDU's authentication data.
 * check() gets the configuration and the printer through the PPEKK client and builds a for_ from
 * two fields of the authentication record. It then picks one of three cases: for__3 false gives an
 * invalid notice, a do__4 date already past gives an end notice, and a do__4 date within 30 days
 * gives a near-end notice. Each notice is a byte buffer of printer escape sequences and encoded
 * text, wrapped in an LPT Transaction and handed to the CHDU. The chosen case is kept for
 * getAlertType().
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
import sk.renbelix.ekasask.if_;
import sk.renbelix.ekasask.enumeration.AUTHENTICATION_ALERT_TYPE;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.utils.for_;

public final class AuthenticationAlertChecker
{
  /**
   * Compared with today as a dd.MM.yyyy string; the 1900 default never equals a current date, so
   * the first call gets past the date test. It is stored only after a check finishes without an
   * exception.
   */
  public String      lastCheckedDate = "01.01.1900";
  public PPEKK       client          = null;
  public UUID        uuid            = null;

  private AuthenticationAlertChecker(UUID CHDU, PPEKK client)
  {
    uuid = CHDU;
    this.client = client;
  }

  public static AuthenticationAlertChecker of(UUID CHDU, PPEKK client)
  {
    return new AuthenticationAlertChecker(CHDU, client);
  }

  public final  void check()
  {
    // Cleared on every call, including a call that returns early because today was already
    // checked, so getAlertType() then reports null.
    alertType = null;
    try
    {
      SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
      Date             now = new Date();

      String today = sdf.format(now);
      if (today.equals(lastCheckedDate) == true)
        return;

      if_ authentication = null;
      root.case_.if_ config = client.getChduConfiguration$5d57a62(uuid);
      // These early returns leave lastCheckedDate unchanged, so a missing configuration,
      // authentication record or printer is tried again on the next call.
      if (config == null)
        return;
      if ((authentication = config.for__3()) == null)
        return;
      AbstractPrinter printer = client.getPrinter();
      if (printer == null)
        return;
      for_ validity = new for_(authentication.if__3, authentication.do__4);
      if (validity.for__3 == false)
      {
        // Set before any bytes are written, so the case stays recorded even if a later write or
        // the send throws.
        alertType = AUTHENTICATION_ALERT_TYPE.INVALID_ALERT;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // All three branches build the same layout: the DEFAULT sequence, the message wrapped to
        // getCharPerRow() with CRLF after each line, then the OREZ sequence last.
        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));

        List<String> printLines = new ArrayList<>();
        Printer.splitText(printLines, Localization.getString("error.authentication.invalid"), printer.getCharPerRow());
        for (String line : printLines)
        {
          baos.write(line.getBytes(printer.getCharset()));
          baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
        }
        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
        // The id comes from the same CHDU's int__2(). getCHDU(uuid) is looked up once for the id
        // and once to send.
        Transaction to = new Transaction(Transaction.Type.LPT, client.getCHDU(uuid).int__2(), baos.toByteArray());
        client.getCHDU(uuid).do__8(to);
      }
      else if (now.after(validity.do__4) == true)
      {
        alertType = AUTHENTICATION_ALERT_TYPE.END_ALERT;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
        List<String> printLines = new ArrayList<>();
        Printer.splitText(printLines, Localization.getString("error.authentication.valid_date_end"), printer.getCharPerRow());

        for (String line : printLines)
        {
          baos.write(line.getBytes(printer.getCharset()));
          baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
        }

        // Only the end and near-end notices add the do__4 date, formatted dd.MM.yyyy and centred
        // on its own line.
        String date = sdf.format(validity.do__4);
        baos.write(Printer.alignText(printer, date, PRINT_ALIGNMENT.CENTER));
        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));

        baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
        Transaction to = new Transaction(Transaction.Type.LPT, client.getCHDU(uuid).int__2(), baos.toByteArray());
        client.getCHDU(uuid).do__8(to);
      }
      else
      {
        Calendar gcFuture = Calendar.getInstance();
        gcFuture.setTime(now);

        Calendar gcAuthCalendar = Calendar.getInstance();
        gcAuthCalendar.setTime(validity.do__4);

        // warn when the authentication data expires within the next 30 days
        gcFuture.add(Calendar.DAY_OF_MONTH, 30);
        // Example: with now at 1 March and do__4 at 20 March, now plus 30 days is 31 March, which
        // is after 20 March, so the near-end notice prints. With do__4 at 15 April nothing prints,
        // but the day is still recorded.
        if (gcFuture.after(gcAuthCalendar) == true)
        {
          alertType = AUTHENTICATION_ALERT_TYPE.NEAR_TO_END_ALERT;
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.DEFAULT));
          List<String> printLines = new ArrayList<>();
          Printer.splitText(printLines, Localization.getString("error.authentication.valid_date_near_end"), printer.getCharPerRow());
          for (String line : printLines)
          {
            baos.write(line.getBytes(printer.getCharset()));
            baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
          }

          String date = sdf.format(validity.do__4);
          baos.write(Printer.alignText(printer, date, PRINT_ALIGNMENT.CENTER));
          baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
          baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.OREZ));
          Transaction to = new Transaction(Transaction.Type.LPT, client.getCHDU(uuid).int__2(), baos.toByteArray());
          client.getCHDU(uuid).do__8(to);
        }
      }

      // Reached whenever nothing threw, even when no notice was needed, so later calls skip the
      // check until the date string changes.
      lastCheckedDate = today;
    }
    catch (EKasaException e)
    {
      // ignored; the date is not stored, so the check runs again on the next call
    }
    catch (IOException e)
    {
      // ignored; the date is not stored, so the check runs again on the next call
    }
  }

  /**
   * Null unless the latest call chose one of the three notices.
   */
  public AUTHENTICATION_ALERT_TYPE alertType = null;

  public final  AUTHENTICATION_ALERT_TYPE getAlertType()
  {
    return alertType;
  }
}
