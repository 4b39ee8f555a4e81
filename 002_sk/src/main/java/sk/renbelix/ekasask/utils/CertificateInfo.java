/*
 * Opens a keystore from the authentication data with the given password and reads the certificate
 * stored under the configured alias. From that certificate it records the expiry date and, from
 * the subject CN, dic and the register number. valid becomes true only when a matching CN is
 * found, and any exception while loading or reading leaves it false.
 */
package sk.renbelix.ekasask.utils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import sk.renbelix.ekasask.xmlparser.AuthenticationData;

public final class CertificateInfo {

	private AuthenticationData authData;
	private String password;
	
	public  Date notAfter;
	public String dic;
	private String registerNumber;
	
	public boolean valid=false;
	
	public CertificateInfo(AuthenticationData i, String pass)
	{
		authData=i;
		password=pass;
		ByteArrayInputStream is=new ByteArrayInputStream(i.getKeystoreData());
		
		valid=false;
		
		try {
			KeyStore ks=KeyStore.getInstance(i.getKeyStoreType());
			ks.load(is, pass.toCharArray());
			
			Certificate c;
			if(((c=ks.getCertificate(i.getCertificateAlias()))instanceof X509Certificate))
			{
				
				X509Certificate cf=(X509Certificate) c;
				// notAfter is set as soon as the alias yields an X.509 certificate, even if no CN
				// matches later.
				notAfter=cf.getNotAfter();
				
				// subject CN has the form "VATSK-<dic> POKLADNICA <register number>"
				for(String x:cf.getSubjectX500Principal().getName().split(","))
				{
					if(x.startsWith("CN=VATSK-") )
					{
						String[] r;
						if((r=x.split(" ")).length>=3 
								&& r[1].equals("POKLADNICA") )
						{
							registerNumber=r[2];
							// substring(9) drops the 9-character prefix "CN=VATSK-", leaving the
							// rest of the first space-separated token as dic.
							dic=r[0].substring(9);
							valid=true;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			valid=false;
		}
		
		
	}
	
	public final Date getNotAfter(){ return notAfter;}
	public final String getDic(){ return dic;}
	private String getRegisterNumber(){ return registerNumber;}
	public final boolean isValid(){ return valid;}
		
}
