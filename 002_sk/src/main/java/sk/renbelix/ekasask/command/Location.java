/*
 * Models a location message. Setters fill address, GPS, free text and a creation date. validate
 * enforces lengths, formats and pairings, and print writes a localized block to the printer
 * stream. toData and fromData map the same fields to and from a do_ record, which toMessage
 * returns. The two mappings must stay mirrored so that a record converted out and back restores
 * each field; the date passes through if_.do__7 going out and if_.do__9 coming back.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import root.do_.try_;
import root.for_.if_;
import root.if_.do_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.for_;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.utils.Utility;

public class Location extends AbstractCommand implements EKasaServerMessageInterface {
	private static String TYPE = "L";
	private Date createDate;
	private String other;
	private String gpsX;
	private String gpsY;
	private String city;
	private String street;
	private String zip;
	private String buildingNumber;
	private String propertyRegistrationNumber;

	/**
	 * Defaults to true and is only stored and reported here.
	 */
	private boolean autoCutter = true;

	private Location() {
	}

	public static Location getInstance() {
		return new Location();
	}

	public String getType() {
		return TYPE;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	public String getGpsX() {
		return gpsX;
	}

	public String getGpsY() {
		return gpsY;
	}

	public String getCity() {
		return city;
	}

	public String getStreet() {
		return street;
	}

	public String getZip() {
		return zip;
	}

	public String getBuildingNumber() {
		return buildingNumber;
	}

	public String getPropertyRegistrationNumber() {
		return propertyRegistrationNumber;
	}

	public void setGps(String gpsX, String gpsY) {
		this.gpsX = gpsX;
		this.gpsY = gpsY;
	}

	public void setAddress(String street, String buildingNumber, String propertyRegistrationNumber, String city,
			String zip) {
		this.street = street;
		this.buildingNumber = buildingNumber;
		this.propertyRegistrationNumber = propertyRegistrationNumber;
		this.city = city;
		this.zip = zip;
	}
	
	/**
	 * street goes to int__2 and buildingNumber to new__2. fromData reads them back in setAddress's
	 * order: street, building, registration, city, zip.
	 */
	private do_ toData() {
		do_ location = new do_();
		location.case__2 = gpsX;
		location.char__2 = gpsY;
		location.new__2 = buildingNumber;
		location.goto__2 = if_.do__7(getCreateDate());
		location.for__3 = city;
		location.else__2 = other;
		location.byte__2 = zip;
		location.try__2 = propertyRegistrationNumber;
		location.int__2 = street;
		return location;
	}

	@Override
	public final int printFooter(AbstractPrinter printer, root.case_.if_ configuration, ByteArrayOutputStream dataStream, int row,
			String uid, String pkp, String okp, String qrCode) throws EKasaException {
		return row;
	}

	@Override
	public final void printLogoFooter(AbstractPrinter printer, ByteArrayOutputStream dataStream) throws EKasaException {
	}

	public final int print(String departmentName, AbstractPrinter printer, root.case_.if_ configuration, long docNumber,
			ByteArrayOutputStream dataStream, int row) throws EKasaException {
		try {
			// Rejects a createDate earlier than do_.do__4 with code 47, as validate does. A null
			// createDate throws NullPointerException here.
			if (createDate.before(sk.renbelix.ekasask.do_.do__4))
				throw new EKasaException(47);
			int charPerRow = printer.getCharPerRow();
			// All lines are collected first through Printer.splitText at the row width. Each is
			// then written with escapes replaced, encoded in the printer's charset and ended with
			// CRLF. The row count is returned as passed in.
			List<String> lines = new ArrayList<String>();
			Printer.splitText(lines, Localization.getString("paragon.location.title"), charPerRow);
			Printer.splitText(lines, printer.getDoubleSeparator(), charPerRow);
			Printer.splitText(lines, Localization.getString("paragon.location.GPS") + ":" + Utility.getValue(gpsX) + ","
					+ Utility.getValue(gpsY), charPerRow);
			// The registration number and a slash come before the building number only when the
			// registration number is non-null and non-empty. Street "Main", registration "12" and
			// building "4" give "Main 12/4"; without a registration the result is "Main 4".
			Printer.splitText(lines, Localization.getString("paragon.location.street") + ":" + Utility.getValue(street)
					+ " " + ((propertyRegistrationNumber == null || propertyRegistrationNumber.equals("")) ? ""
							: Utility.getValue(propertyRegistrationNumber) + "/")
					+ Utility.getValue(buildingNumber), charPerRow);
			Printer.splitText(lines,
					Localization.getString("paragon.location.municipality") + ":" + Utility.getValue(city), charPerRow);
			Printer.splitText(lines, Localization.getString("paragon.location.zip") + ":" + Utility.getValue(zip),
					charPerRow);
			Printer.splitText(lines, Localization.getString("paragon.location.other") + ":" + Utility.getValue(other),
					charPerRow);
			for (String line : lines) {
				dataStream.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
				dataStream.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
			}
			return row;
		} catch (IOException ex) {
			throw new EKasaException(13);
		}
	}

	public void setAutoCutter(boolean autoCutter) {
		this.autoCutter = autoCutter;
	}

	public final boolean isAutoCutter() {
		return autoCutter;
	}

	/**
	 * The setters here do not throw, so an exception comes from if_.do__9 or from a null location.
	 */
	public final void fromData(do_ location) throws Exception {
		setGps(location.case__2, location.char__2);
		setAddress(location.int__2, location.new__2, location.try__2, location.for__3, location.byte__2);
		setCreateDate(if_.do__9(location.goto__2));
		setOther(location.else__2);
	}

	@Override
	public final void validate(for_ configuration) throws EKasaException {
		if (createDate.before(sk.renbelix.ekasask.do_.do__4))
			throw new EKasaException(47);
		// Text fields may be null but not empty: other up to 255 characters, city and street up to
		// 100, building number up to 20, registration number up to 10. Any violation throws code
		// 52.
		if (other != null && (other.length() <= 0 || other.length() > 255))
			throw new EKasaException(52);
		if (city != null && (city.length() <= 0 || city.length() > 100))
			throw new EKasaException(52);
		if (street != null && (street.length() <= 0 || street.length() > 100))
			throw new EKasaException(52);
		if (buildingNumber != null && (buildingNumber.length() <= 0 || buildingNumber.length() > 20))
			throw new EKasaException(52);
		if (propertyRegistrationNumber != null
				&& (propertyRegistrationNumber.length() <= 0 || propertyRegistrationNumber.length() > 10))
			throw new EKasaException(52);
		// Zip must be exactly five digits, such as "81101". GPS values are unsigned digits with at
		// most one dot: "48.1486" passes and "-17.1" fails. "123456789012345.123456" matches the
		// pattern but its 22 characters exceed 20.
		if (zip != null && !Pattern.matches("[0-9]{5}", zip))
			throw new EKasaException(52);
		if (gpsX != null && (!Pattern.matches("[0-9]{1,20}[.]{0,1}[0-9]{0,10}", gpsX) || gpsX.length() > 20))
			throw new EKasaException(52);
		if (gpsY != null && (!Pattern.matches("[0-9]{1,20}[.]{0,1}[0-9]{0,10}", gpsY) || gpsY.length() > 20))
			throw new EKasaException(52);
		// GPS coordinates must come as a pair, and so must city and street.
		if (gpsX == null && gpsY != null)
			throw new EKasaException(52);
		if (gpsY == null && gpsX != null)
			throw new EKasaException(52);
		if (city == null && street != null)
			throw new EKasaException(52);
		if (street == null && city != null)
			throw new EKasaException(52);
		// At least one of these eight fields must be set; createDate does not count.
		if (other == null && gpsX == null && gpsY == null && city == null && street == null && buildingNumber == null
				&& propertyRegistrationNumber == null && zip == null)
			throw new EKasaException(52);
	}

	@Override
	public final try_ toMessage(root.case_.if_ configuration) {
		return toData();
	}
};
