package sk.renbelix.ekasask.client;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class for explicit definition of license expiration for 2022 year
 * 
 * Until 1.7.2022 00:00 that date is returned. Afterwards the expiry date
 * of a valid license for one of the serial numbers is returned, or null.
 */
public class License2022 {
	
	
	private static Date date;
	
	static {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			date = sdf.parse("2022-07-01 00:00");
			
		} catch (ParseException e) {
			date = null;
		}
	}
	
	/**
	 * Before the fixed date that date is returned for any input. Afterwards each serial number is
	 * tried plain and with the _POHODA, _CINEMAX and _BOWAXML suffixes, and the first match wins.
	 */
	public static Date licenseValidTo(String licenseCode, String[] sn){
		if(date.before(new Date())){
			for(String serialNumber:sn){
				if(licenseCode != null){
					try{
						sk.solnevik.license.License licencia = sk.solnevik.license.License.decode(licenseCode);
						// Only licenses with software type 3 are accepted.
						if(licencia.getSwType() != 3){
							continue;
						}
						if(licencia.validate(serialNumber, new Date())){
							return licencia.getLicenseExpiredDate();
						}
						if(licencia.validate(serialNumber+"_POHODA", new Date())){
							return licencia.getLicenseExpiredDate();
						}
						if(licencia.validate(serialNumber+"_CINEMAX", new Date())){
							return licencia.getLicenseExpiredDate();
						}
						if(licencia.validate(serialNumber+"_BOWAXML", new Date())){
							return licencia.getLicenseExpiredDate();
						}
					}catch(Exception e){}
							
						
				}
			}
			return null;
		}
		return date;
	}
}
