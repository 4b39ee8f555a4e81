/*
 * Turns a license key into numeric fields and a begin/expiry date range, then checks a hardware
 * code and a date against them. decode splits off a four-character checksum, reads the rest as
 * hexadecimal, rewrites it as a 16-digit decimal string, slices fixed-width fields, builds the
 * instance and compares Utility.generCrc of that string with the checksum. validate requires the
 * CRC16 of the hardware code to equal the stored code field and the date to fall inside the range;
 * validateSN and validateDKP also require type 1 or 2.
 */
package sk.solnevik.license;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

public class License {
	private int licenseType;
	private int swType;
	private int swSwitch;
	private int licenseBegin;
	private int licenseExpired;
	private int codeCRC;
	
	private String licenseCode;
	private Date licenseBeginDate;
	private Date licenseExpiredDate;
	private License(int licenseType, int swType, int swSwitch, int licenseBegin, int licenseExpired, int code) 
	{
		this.licenseType = licenseType;
		this.swType = swType;
		this.swSwitch = swSwitch;
		this.licenseBegin = licenseBegin;
		this.licenseExpired = licenseExpired;
		this.codeCRC = code;

		// Fields are zero-padded to widths 1, 2, 3, 3, 2 and 5, giving 16 digits; a wider value
		// lengthens the code.
		String lt = String.format("%1$1s", licenseType).replace(' ', '0');	
		String st = String.format("%1$2s", swType).replace(' ', '0');
		String ss = String.format("%1$3s", swSwitch).replace(' ', '0');
		String lb = String.format("%1$3s", licenseBegin).replace(' ', '0');
		String e = String.format("%1$2s", licenseExpired).replace(' ', '0');
		String c = String.format("%1$5s", codeCRC).replace(' ', '0');

		licenseCode = lt + st + ss + lb + e + c;
		
        // The base is 1 December 2019 in the default time zone, since months count from zero; with
        // licenseBegin 3 the begin becomes 1 March 2020.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR,2019);
        calendar.set(Calendar.MONTH, 11);
        calendar.set(Calendar.DATE, 1);
        calendar.setLenient(true);

        calendar.add(Calendar.MONTH, licenseBegin);                
        calendar.set(Calendar.DATE,1) ;  
        
        // The begin instant is 23:59:59.999 on that first day, so an earlier time that same day
        // fails validate.
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        licenseBeginDate = new Date(calendar.getTimeInMillis());
        
         
        // Expiry keeps that time and moves to the month's last day; begin March 2020 with
        // licenseExpired 2 gives 31 May 2020.
        calendar.add(Calendar.MONTH, licenseExpired); 
        int lastDate = calendar.getActualMaximum(Calendar.DATE); 
        calendar.set(Calendar.DATE, lastDate) ;       
        licenseExpiredDate = new Date(calendar.getTimeInMillis());     
	}
	
	public static License decode(String licenseKey) throws Exception
	{
		try
		{
			// A key under four characters throws here and is reported as a bad key.
			String crc = licenseKey.substring(licenseKey.length() - 4);
			
			String licenseCode = licenseKey.substring(0, licenseKey.length() - 4);

			licenseCode = new BigInteger(licenseCode, 16).toString();

			// Left-pads to 16 digits, so "123" becomes thirteen zeros and then 123.
			licenseCode = String.format("%1$16s", licenseCode);
			licenseCode = licenseCode.replace(' ', '0');
			
			int licenseType = Integer.parseInt(licenseCode.substring(0, 1));
			int swType = Integer.parseInt(licenseCode.substring(1, 3));
			int swSwitch = Integer.parseInt(licenseCode.substring(3, 6));
			int licenseBegin = Integer.parseInt(licenseCode.substring(6, 9));
			int licenseExpired = Integer.parseInt(licenseCode.substring(9, 11));
			int code = Integer.parseInt(licenseCode.substring(11, 16));
			
			License generator = new License(licenseType, swType, swSwitch, licenseBegin, licenseExpired, code);
			
			// The checksum covers the padded decimal string and is compared case-sensitively.
			if (!Utility.generCrc(licenseCode).equals(crc))
			{
				throw new Exception ("Bad key");
			}
			
			return generator;

		} catch (Exception e)
		{
			// Every failure, including a checksum mismatch or a null key, surfaces as "Bad key"
			// with the original as cause.
			Exception e1 = new Exception ("Bad key");
			e1.initCause(e);
			throw e1;
		}
	}
	
	public int getLicenseType() {
		return licenseType;
	}
	public int getSwType() {
		return swType;
	}
	public int getSwSwitch() {
		return swSwitch;
	}
	public int getLicenseBegin() {
		return licenseBegin;
	}
	public Date getLicenseBeginDate() {
		return licenseBeginDate;
	}
	public int getLicenseExpired() {
		return licenseExpired;
	}
	public Date getLicenseExpiredDate() {
		return licenseExpiredDate;
	}
	public String getLicenseCode() {
		return licenseCode;
	}
	
	public boolean validateDKP(String sn,Date date)
	{
		if (validate(sn, date) && (this.getLicenseType() == 2))
			return true;
		else
			return false;
	}

	public boolean validateSN(String sn,Date date)
	{
		if (validate(sn, date) && (this.getLicenseType() == 1))
			return true;
		else
			return false;
	}

	public boolean validate(String hwCode, Date date)
	{
		try
		{
			// Any exception, such as a null code or date, makes validate return false.
			int codeCRC = root.const_.Crc16.calculate(hwCode.getBytes("UTF-8"));
			if (codeCRC == this.codeCRC)
			{
				if (date.compareTo(licenseBeginDate) >= 0)
				{
					if (date.compareTo(licenseExpiredDate) <= 0)
					{
						return true;
					}
				}
			}
			
		}catch (Exception e)
		{
			return false;
		}
		
		return false;
	}
}
