package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import root.do_.Signer;
import root.for_.ReceiptXml;
import root.if_.LocationRegistration;

import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.PPEKKConfiguration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.utils.Utility;

/**
 * Location data container class
 */
public class Location extends AbstractCommand implements EKasaServerMessageInterface
{
	/**
	 * Type code "L", shared by every Location instance.
	 */
	private static String type = "L";
	private Date createDate;
	private String other;
	private String gpsX;
	private String gpsY;
	private String city;
	private String street;
	private String zip;
	private String buildingNumber;
	private String propertyRegistrationNumber;
	private boolean autoCutter = true;

	private Location()
	{
	}

	/**
	 * Instantiate Location object
	 * @return Location object
	 */
	public static Location getInstance()
	{
		return new Location();
	}

	/**
	 * Get data type
	 * @return data type
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Get create date
	 * 
	 * @return create date
	 */
	public Date getCreateDate()
	{
		return createDate;
	}

	/**
	 * Set create date
	 * 
	 * @param createDate
	 *            Create date
	 */
	public void setCreateDate(Date createDate)
	{
		this.createDate = createDate;
	}

	/**
	 * Get location description
	 * 
	 * @return location description
	 */
	public String getOther()
	{
		return other;
	}

	/**
	 * Set location description
	 * 
	 * @param other
	 *            location description
	 */
	public void setOther(String other)
	{
		this.other = other;
	}

	/**
	 * Get X - axis location
	 * 
	 * @return X - axis location
	 */
	public String getGpsX()
	{
		return gpsX;
	}

	/**
	 * Get Y - axis location
	 * 
	 * @return Y - axis location
	 */
	public String getGpsY()
	{
		return gpsY;
	}

	/**
	 * Get municipality
	 * 
	 * @return municipality
	 */
	public String getCity()
	{
		return city;
	}

	/**
	 * Get street
	 * 
	 * @return street
	 */
	public String getStreet()
	{
		return street;
	}

	/**
	 * Get postal code
	 * 
	 * @return postal code
	 */
	public String getZip()
	{
		return zip;
	}

	/**
	 * Get building number
	 * @return building number
	 */
	public String getBuildingNumber()
	{
		return buildingNumber;
	}

	/**
	 * Get property registration number
	 * 
	 * @return property registration number
	 */
	public String getPropertyRegistrationNumber()
	{
		return propertyRegistrationNumber;
	}

	/**
	 * Set GPS values
	 * 
	 * @param x
	 *            X - axis location
	 * @param y
	 *            Y - axis location
	 */
	public void setGps(String x, String y)
	{
		this.gpsX = x;
		this.gpsY = y;
	}

	/**
	 * Set address data.
	 * 
	 * @param street
	 *            Street name
	 * @param buildingNumber
	 *            Building number
	 * @param propertyRegistrationNumber
	 *            Property registration number
	 * @param municipality City|Municipality
	 * @param zip Postal code
	 */
	public void setAddress(String street, String buildingNumber, String propertyRegistrationNumber, String municipality, String zip)
	{
		this.street = street;
		this.buildingNumber = buildingNumber;
		this.propertyRegistrationNumber = propertyRegistrationNumber;
		this.city = municipality;
		this.zip = zip;
	}

	/**
	 * This copies the fields into the message object. createDate is converted through ReceiptXml.formatDateTime,
	 * and fromMessage reverses it with ReceiptXml.parseDateTime, so the two mappings have to stay in step.
	 */
	private LocationRegistration buildData()
	{
		Location self = this;
		LocationRegistration b = new LocationRegistration();
		b.axisX = self.gpsX;
		b.axisY = self.gpsY;
		b.buildingNumber = self.buildingNumber;
		b.createDate = ReceiptXml.formatDateTime(self.getCreateDate());
		b.municipality = self.city;
		b.other = self.other;
		b.postalCode = self.zip;
		b.propertyRegistrationNumber = self.propertyRegistrationNumber;
		b.streetName = self.street;
		return b;
	}
	
	/**
	 * Nothing is printed here
	 * @return unchanged row
	 * @throws EKasaException
	 */
	@Override
	public final int printFiscalFooter(AbstractPrinter printer, sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row, String uid, String pkp, String okp, String qrCode) throws EKasaException
	{
		return row;
	}
	
	/**
	 * Nothing is printed here
	 * @return unchanged row
	 * @throws EKasaException
	 */
	@Override
	public final int printFinalFooter(String tpg, AbstractPrinter printer, sk.renbelix.chdu.parameter.ChduContext configuration, ByteArrayOutputStream baos, int row) throws EKasaException
	{
		return row;
	}
	
	/**
	 * Print Location data
	 */
	@Override
	public final int printBody(String tpg, AbstractPrinter printer, sk.renbelix.chdu.parameter.ChduContext configuration, long deviceId, ByteArrayOutputStream baos, int row) throws EKasaException
	{
		try
		{
			// createDate must be set and not earlier than DateConstants.START_DATE, or the command fails with
			// code 47. A null date throws NullPointerException, because this runs before anything
			// is checked for null.
			if(createDate.before(sk.renbelix.ekasask.DateConstants.START_DATE))
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
			}
			// When printing is disabled in the configuration, no lines are written and the row
			// count comes back unchanged, though the date is still checked.
			if(Configuration.isPrintLocation())
			{
				List<String> lines  = new ArrayList<String>();
				printer.splitText(lines, Localization.getString("paragon.location.title"));
				printer.splitText(lines, printer.getDoubleSeparator());
				printer.splitText(lines, Localization.getString("paragon.location.GPS") + ":" + Utility.getValue(gpsX) + "," + Utility.getValue(gpsY));
				// The registration number, when present, is printed before the building number
				// with a slash, e.g. "123/4". When it is null or empty, only the building number
				// is printed.
				printer.splitText(lines, Localization.getString("paragon.location.street") + ":" + Utility.getValue(street) + " " + ((propertyRegistrationNumber == null || propertyRegistrationNumber.equals("") ? "" : Utility.getValue(propertyRegistrationNumber) + "/")  + Utility.getValue(buildingNumber)));
				printer.splitText(lines, Localization.getString("paragon.location.municipality") + ":" + Utility.getValue(city));
				printer.splitText(lines, Localization.getString("paragon.location.zip") + ":" + Utility.getValue(zip));
				printer.splitText(lines, Localization.getString("paragon.location.other") + ":" + Utility.getValue(other));
				// Each split line adds one CRLF and one row, so a long value that wraps uses
				// several rows.
				for(String s : lines)
				{
					baos.write(Printer.replaceEsc(printer, s).getBytes(printer.getCharset()));
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
					row++;
				}
			}
			return row;
		}
		catch(IOException e)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
	}
	
	/**
	 * Set autocutter parameter
	 * @param autoCutter autocutter enabled|disabled
	 */
	public void setAutoCutter(boolean autoCutter)
	{
		this.autoCutter = autoCutter;
	} 
	
	/**
	 * Get autocutter parameter
	 * @return autocutter enabled|disabled
	 */
	@Override
	public final boolean isAutoCutter()
	{
		return autoCutter;
	}
	
	/**
	 * Restore data
	 */
	public final void fromMessage(LocationRegistration msg) throws Exception
	{
		Location self = this;
		self.setGps(msg.axisX, msg.axisY);
		// setAddress takes street, building number, registration number, city and zip in that
		// order, which is not the order of the message fields.
		self.setAddress(msg.streetName, msg.buildingNumber, msg.propertyRegistrationNumber, msg.municipality, msg.postalCode);
		self.setCreateDate(ReceiptXml.parseDateTime(msg.createDate));
		self.setOther(msg.other);
	}
	
	/**
	 * Validate data
	 */
	@Override
	public final void configure(PPEKKConfiguration configuration) throws EKasaException
	{
		// Each field is optional, but a field that is set must not be empty and must stay within
		// its length limit (255, 100, 100, 20, 10). Failures use code 52, except an early date,
		// which uses 47.
		if(createDate.before(sk.renbelix.ekasask.DateConstants.START_DATE))
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_CREATION_DATE);
		}
		if(other != null && (other.length() <= 0 || other.length() > 255))
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		if(city != null && (city.length() <= 0 || city.length() > 100))
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		if(street != null && (street.length() <= 0 || street.length() > 100))
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		if(buildingNumber != null && (buildingNumber.length() <= 0 || buildingNumber.length() > 20))
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		if(propertyRegistrationNumber != null)
		{
			if(propertyRegistrationNumber.length() <= 0 || propertyRegistrationNumber.length() > 10)
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
			}
			try
			{
				// Must parse as a positive long. "0", "-5" and "12a" all fail with code 52.
				long l = Long.parseLong(propertyRegistrationNumber);
				if(l <= 0)
				{
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
				}
			}
			catch(NumberFormatException e)
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
			}
		}
		if(zip != null)
		{
			// The postal code must be exactly five digits, so "811 01" fails.
			if(Pattern.matches("[0-9]{5}", zip) == false)
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
			}
		}
		if(gpsX != null)
		{
			// This allows digits with at most one dot and at most 20 characters in total, e.g.
			// "48.1486". Negative or signed coordinates are rejected.
			if(Pattern.matches("[0-9]{1,20}[.]{0,1}[0-9]{0,10}", gpsX) == false || gpsX.length() > 20)
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
			}
		}
		if(gpsY != null)
		{
			if(Pattern.matches("[0-9]{1,20}[.]{0,1}[0-9]{0,10}", gpsY) == false || gpsY.length() > 20)
			{
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
			}
		}
		// GPS values come as a pair, and so do city and street: one of a pair without the other is
		// rejected.
		if(gpsX == null && gpsY != null)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		if(gpsY == null && gpsX != null)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		if(city == null && street != null)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		if(street == null && city != null)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
		// At least one location field has to be set; a Location with all of them null is invalid.
		if(other == null && gpsX == null && gpsY == null && city == null && street == null && buildingNumber == null && propertyRegistrationNumber == null
		                && zip == null)
		{
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_PARAMETER_VALUE);
		}
	}
	
	/**
	 * Convert to message object
	 */
	@Override
	public final Signer toMessage(sk.renbelix.chdu.parameter.ChduContext configuration)
	{
		return buildData();
	}
}
