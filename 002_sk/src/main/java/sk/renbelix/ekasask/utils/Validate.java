/*
 * Checks a proposed setup against the current device configuration before it is applied, and
 * throws EKasaException with a numeric code at the first broken rule. VAT items must use allowed
 * rates and are laid over the configured rates A–H so that duplicate non-zero rates are rejected.
 * Authentication data and its password must come together. Identity data must parse and match the
 * tax id of the stored certificate. New authentication data must parse, open with its password, be
 * unexpired and match the stored identity's tax id.
 */
package sk.renbelix.ekasask.utils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKKSetup;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationData;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationPassword;
import sk.renbelix.ekasask.command.setup.SetupItemIdentityData;
import sk.renbelix.ekasask.command.setup.SetupItemVat;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.xmlparser.AuthenticationData;
import sk.renbelix.ekasask.xmlparser.IdentityData;

public class Validate {
	
	public static void validateSetup(PPEKKSetup configuration, Setup setup) throws EKasaException {
		// Starts from the configured rates, so a setup that changes only some letters is still
		// checked against the rates it leaves in place.
		Integer[] vats = new Integer[] {
				configuration.getConfiguration().getVatA(),
				configuration.getConfiguration().getVatB(),
				configuration.getConfiguration().getVatC(),
				configuration.getConfiguration().getVatD(),
				configuration.getConfiguration().getVatE(),
				configuration.getConfiguration().getVatF(),
				configuration.getConfiguration().getVatG(),
				configuration.getConfiguration().getVatH()
		};
		for(int index = 0; index < setup.itemCount(); index++) {
			if (setup.getItemAt(index) instanceof SetupItemVat) {
				SetupItemVat v = (SetupItemVat) setup.getItemAt(index);
				if (v.getVat() != null) {
					// Only 0, 10 and 20 pass, and 0 only with type FREE; for example 15 throws
					// code 17, as does 0 with a non-FREE type.
					if (v.getVat() == 0 && !v.getVatType().equals(VAT_TYPE.FREE)) {
						throw new EKasaException(17L);
					} else if (v.getVat() != 0 && v.getVat() !=10 && v.getVat() != 20) {
						throw new EKasaException(17L);						
					}
				}				
				// The letter at the end of the item's dbName picks the slot; an item with a null
				// rate overwrites its slot with null and so drops it from the duplicate check.
				if (v.getDbName().equals(SetupItemVat.NAME + "A")) {
					vats[0] = v.getVat();
				}				
				if (v.getDbName().equals(SetupItemVat.NAME + "B")) {
					vats[1] = v.getVat();
				}				
				if (v.getDbName().equals(SetupItemVat.NAME + "C")) {
					vats[2] = v.getVat();
				}				
				if (v.getDbName().equals(SetupItemVat.NAME + "D")) {
					vats[3] = v.getVat();
				}				
				if (v.getDbName().equals(SetupItemVat.NAME + "E")) {
					vats[4] = v.getVat();
				}				
				if (v.getDbName().equals(SetupItemVat.NAME + "F")) {
					vats[5] = v.getVat();
				}				
				if (v.getDbName().equals(SetupItemVat.NAME + "G")) {
					vats[6] = v.getVat();
				}				
				if (v.getDbName().equals(SetupItemVat.NAME + "H")) {
					vats[7] = v.getVat();
				}
			}
		}
		
		// For example, configured A=20 and B=10 with a setup setting C=20 throws code 30; null and
		// 0 are skipped, so several slots may be 0.
		Set<Integer> x = new HashSet<>();
		for (int i = 0; i < vats.length; i++) {
			if (vats[i] != null && vats[i] != 0) {
				if (x.contains(vats[i])) {
					throw new EKasaException(30L);
				} else {
					x.add(vats[i]);
				}
			}
		}
		
		SetupItemAuthenticationData authenticationData = null;
		SetupItemAuthenticationPassword authenticationPassword = null;
		SetupItemIdentityData identityData = null;
		// If a type occurs more than once, the last item of that type is kept.
		for(int index = 0; index < setup.itemCount(); index++) {
			if (setup.getItemAt(index) instanceof SetupItemAuthenticationData) {
				authenticationData = (SetupItemAuthenticationData) setup.getItemAt(index);
			}
			
			if (setup.getItemAt(index) instanceof SetupItemIdentityData) {
				identityData = (SetupItemIdentityData) setup.getItemAt(index);
			}
			
			if (setup.getItemAt(index) instanceof SetupItemAuthenticationPassword) {
				authenticationPassword = (SetupItemAuthenticationPassword) setup.getItemAt(index);
			}
		}
		
		// Code 15 when exactly one of the pair is present.
		if ((authenticationData == null && authenticationPassword != null) ||
		    (authenticationData != null && authenticationPassword == null)) {
			throw new EKasaException(15L);
		}
		
		if (identityData != null) {
			IdentityData id = new IdentityData(identityData.getIdentityData());
			if (!id.parse()) {
				throw new EKasaException(35L);
			}
			// The tax id is compared with the configured certificate, and only when both it and
			// its password exist, not with authentication data in this setup.
			if ((configuration.getAuthentication() != null) &&
			    (configuration.getAuthentication().getAuthentication() != null) &&
			    (configuration.getAuthentication().getAuthenticationPassword() != null)) {
			  CertificateValidator certValid = new CertificateValidator(configuration.getAuthentication().getAuthentication(), configuration.getAuthentication().getAuthenticationPassword());
			  if (!certValid.getDic().equals(id.getDic())) {
			  	throw new EKasaException(36L);
			  }
			}
		}

		if (authenticationData != null) {
			AuthenticationData ad = new AuthenticationData(authenticationData.getAuthenticationData());
			if(!ad.parse()) {
				throw new EKasaException(32L);
			}
			// The password item is non-null here, because the pair check above requires it
			// whenever authentication data is present.
			CertificateValidator certValid = new CertificateValidator(ad, authenticationPassword.getPassword());
			if (!certValid.isValid()) {
				throw new EKasaException(32L);				
			}
			
			if (certValid.getValidTo().before(new Date())) {
				throw new EKasaException(33L);
			}
			
			// Compared with the stored identity, not with identity data in this same setup.
			if (configuration.getIdentity().getIdentity() != null) {
			  if (!certValid.getDic().equals(configuration.getIdentity().getIdentity().getDic())) {
			  	throw new EKasaException(34L);
			  }
			}
		}
	}

}
