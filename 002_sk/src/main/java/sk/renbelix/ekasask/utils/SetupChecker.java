/*
 * Checks a Setup against the client configuration and throws EKasaException with a numeric code at
 * the first broken rule. The configured VAT rates are merged with the setup's VAT items, and each
 * rate's value and uniqueness are checked. Next come the authentication, password and identity
 * items: the first two must be supplied together. Finally the identity's dic is compared with a
 * certificate built from clientConfig.for__3, and a supplied certificate is checked for validity,
 * expiry and dic.
 */
package sk.renbelix.ekasask.utils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.new_;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationData;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationPassword;
import sk.renbelix.ekasask.command.setup.SetupItemIdentityData;
import sk.renbelix.ekasask.command.setup.SetupItemVat;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.xmlparser.AuthenticationData;
import sk.renbelix.ekasask.xmlparser.IdentityData;

public final class SetupChecker {

	public static void validate(new_ clientConfig, Setup setup)throws EKasaException
	{
		
		// The eight configured rates fill slots 0 to 7, which setup items named with suffixes A to
		// H then overwrite.
		Integer[] vats=new Integer[]{ clientConfig.do__4.try__2, clientConfig.do__4.case__2 , 
				clientConfig.do__4.else__2, clientConfig.do__4.long__2,
				clientConfig.do__4.void_, clientConfig.do__4.catch_,
				clientConfig.do__4.const_, clientConfig.do__4.float_};
		
		
		
		for(int i=0; i< setup.do__4() ;i++)
		{
			if( setup.do__5(i) instanceof SetupItemVat)
			{
				SetupItemVat svat;
				// A null rate skips the value checks, but it still overwrites its slot with null
				// below, which removes that slot from the duplicate check.
				if( ((svat = (SetupItemVat) setup.do__5(i)).getVat())!=null)
				{				
					// a zero rate is allowed only for VAT-free items; otherwise only 0, 10 and 20
					if(svat.getVat().intValue()==0 &&  (!svat.getVatType().equals(VAT_TYPE.FREE)))
						throw new EKasaException(17L);
					
					if(svat.getVat().intValue()!=0 && svat.getVat().intValue()!=10&& svat.getVat().intValue()!=20)
						throw new EKasaException(17L);
				}
					
				
				if(svat.getDbName().equals(SetupItemVat.do__4+"A"))
				vats[0]= svat.getVat();	
					
				if(svat.getDbName().equals(SetupItemVat.do__4+"B"))
					vats[1]= svat.getVat();	
						
				if(svat.getDbName().equals(SetupItemVat.do__4+"C"))
					vats[2]= svat.getVat();	
							
				if(svat.getDbName().equals(SetupItemVat.do__4+"D"))
					vats[3]= svat.getVat();	
								
				if(svat.getDbName().equals(SetupItemVat.do__4+"E"))
					vats[4]= svat.getVat();	
									
				if(svat.getDbName().equals(SetupItemVat.do__4+"F"))
					vats[5]= svat.getVat();	
										
				if(svat.getDbName().equals(SetupItemVat.do__4+"G"))
					vats[6]= svat.getVat();	
											
				if(svat.getDbName().equals(SetupItemVat.do__4+"H"))
					vats[7]= svat.getVat();	
										
			}

		}
		
		// non-zero rates must not repeat
		Set<Integer> x=new HashSet<Integer>();
		
		for(int i=0;i<8;i++)
		{
			// Null and zero rates are skipped, so several slots may hold 0; for example, A=20,
			// B=10, C=20 fails at C with code 30.
			if(vats[i]!=null && vats[i]!=0)
			{
				if(x.contains(vats[i]))
					throw new EKasaException(30L);
				else
					x.add(vats[i]);
			}
		}
		
		SetupItemAuthenticationData  idata=null;
		SetupItemAuthenticationPassword ipass=null;
		SetupItemIdentityData iid=null;
		
		
		// If several items of one type appear, the last one is kept.
		for(int i=0; i< setup.do__4() ;i++)
		{
			if( setup.do__5(i) instanceof SetupItemAuthenticationData)
			 idata=(SetupItemAuthenticationData) setup.do__5(i);
			
			if( setup.do__5(i) instanceof SetupItemIdentityData)
				 iid=(SetupItemIdentityData) setup.do__5(i);
			
			if( setup.do__5(i) instanceof SetupItemAuthenticationPassword)
				 ipass=(SetupItemAuthenticationPassword) setup.do__5(i);	
		}
		
		// authentication data and password must be supplied together
		if(idata==null && ipass!=null || idata!=null && ipass==null)
		{
			throw new EKasaException(15L);
		}
		
		// The dic comparison runs only when clientConfig.for__3 and both of its fields are set.
		if(iid!=null)
		{
			IdentityData fid=new IdentityData(iid.getIdentityData());
			
			if(!fid.parse()){throw new EKasaException(35L);}
		
			if(clientConfig.for__3!=null 
					&& clientConfig.for__3.if__3!=null 
						&& clientConfig.for__3.do__4!=null )
			{
				CertificateInfo cert;
				
				if(!(cert= new CertificateInfo(clientConfig.for__3.if__3,clientConfig.for__3.do__4)).getDic().equals(fid.getDic()))
				{throw new EKasaException(36L);}
			}
		}
		
		if(idata!=null)
		{
			AuthenticationData authData;
			
			if(!(authData=new AuthenticationData(idata.getAuthenticationData())).parse())
			{throw new EKasaException(32L);}			
			
			CertificateInfo ci;

			// ipass is non-null here, because the pairing check above would otherwise have thrown
			// code 15.
			if(!(ci=new CertificateInfo(authData, ipass.getPassword())).isValid()){throw new EKasaException(32L);}
			// Expiry is compared with the current time, so a certificate that has already expired
			// fails with code 33.
			if(ci.getNotAfter().before(new Date())){throw new EKasaException(33L);}
			
			if(clientConfig.if__3.do__4!=null && !ci.getDic().equals(clientConfig.if__3.do__4.getDic())){throw new EKasaException(34L);}
			
		}
		
	}
	
}
