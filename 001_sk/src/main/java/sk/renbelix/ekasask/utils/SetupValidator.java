/*
 * Checks a Setup command and throws EKasaException with a specific error code at the first problem
 * it finds. VAT rates are merged from the stored configuration and the setup's VAT items, then
 * checked for zero rates and duplicates. Authentication data and its password must come together.
 * Identity and authentication data must parse, the certificate must be valid and not expired, and
 * each DIC must match its counterpart already stored in the context.
 */
package sk.renbelix.ekasask.utils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.command.setup.Setup;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationData;
import sk.renbelix.ekasask.command.setup.SetupItemAuthenticationPassword;
import sk.renbelix.ekasask.command.setup.SetupItemIdentityData;
import sk.renbelix.ekasask.command.setup.SetupItemVat;
import sk.renbelix.ekasask.enumeration.VAT_TYPE;
import sk.renbelix.ekasask.xmlparser.AuthenticationData;
import sk.renbelix.ekasask.xmlparser.IdentityData;

public final class SetupValidator {

	public static void validate(sk.renbelix.chdu.parameter.ChduContext configuration, Setup setup) throws EKasaException {
		// Slots 0 to 7 hold levels A to H. Without a stored configuration all slots start null, so
		// only the rates in this setup are checked.
		Integer[] vats = (null == configuration.getConfiguration()) ? new Integer[8]
				: new Integer[] {
					configuration.getConfiguration().vatA, 
					configuration.getConfiguration().vatB,
					configuration.getConfiguration().vatC,
					configuration.getConfiguration().vatD,
					configuration.getConfiguration().vatE, 
					configuration.getConfiguration().vatF, 
					configuration.getConfiguration().vatG,
					configuration.getConfiguration().vatH
				};

		// A setup item overrides the stored rate of the level named baseName plus that letter, so
		// duplicates are checked on the rates as they would be after the setup. For example,
		// stored A=20 and B=10 with a setup item that sets B to 20 gives a duplicity error.
		for (int i = 0; i < setup.getItemCount(); i++) {
			if (setup.getItem(i) instanceof SetupItemVat) {
				SetupItemVat itemVat = (SetupItemVat) setup.getItem(i);

				// A zero rate is accepted only on an item whose VAT type is FREE; a null rate
				// passes this check.
				if (null != itemVat.getVat() && itemVat.getVat() == 0 && !itemVat.getVatType().equals(VAT_TYPE.FREE)) {
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_VAT);
				}

				if (itemVat.getDbName().equals(SetupItemVat.baseName + "A")) {
					vats[0] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.baseName + "B")) {
					vats[1] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.baseName + "C")) {
					vats[2] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.baseName + "D")) {
					vats[3] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.baseName + "E")) {
					vats[4] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.baseName + "F")) {
					vats[5] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.baseName + "G")) {
					vats[6] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.baseName + "H")) {
					vats[7] = itemVat.getVat();
				}
			}
		}

		// osetrie duplicitu
		Set<Integer> duplicits = new HashSet<Integer>();
		for (int i = 0; i < 8; i++) {
			// Null and zero rates are left out, so several levels may be unset or zero at the same
			// time.
			if (null == vats[i] || vats[i] == 0) {
				continue;
			}

			if (duplicits.contains(vats[i])) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_VAT_DUPLICITY);
			}
			duplicits.add(vats[i]);
		}

		SetupItemAuthenticationData sad = null;
		SetupItemIdentityData sid = null;
		SetupItemAuthenticationPassword sap = null;
		// When several items of one kind are present, the last one is used.
		for (int i = 0; i < setup.getItemCount(); i++) {
			if (setup.getItem(i) instanceof SetupItemAuthenticationData) {
				sad = (SetupItemAuthenticationData) setup.getItem(i);
			}
			if (setup.getItem(i) instanceof SetupItemIdentityData) {
				sid = (SetupItemIdentityData) setup.getItem(i);
			}
			if (setup.getItem(i) instanceof SetupItemAuthenticationPassword) {
				sap = (SetupItemAuthenticationPassword) setup.getItem(i);
			}
		}

		// kontrola jednoznacnosti
		if ((null == sad && null != sap) || null != sad && null == sap) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_BAD_SETUP_PARAMETER);
		}

		// kontrola rozsahu daticov identity
		if (null != sid) {
			IdentityData id = new IdentityData(sid.getIdentityData());
			if (!id.parse()) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_IDENTITY_BAD_FORMAT);
			}
			// If the context holds no authentication data or password, the DIC comparison is
			// skipped and only the identity format is checked.
			if (null == configuration.getAuthentication() || null == configuration.getAuthentication().authData
					|| null == configuration.getAuthentication().authenticationPassword) {
			} else {
				CertificateInfo ct = new CertificateInfo(configuration.getAuthentication().authData, configuration.getAuthentication().authenticationPassword);
				// The new identity's DIC is compared with the certificate already stored in the
				// context, not with authentication data in this same setup.
				if (!ct.dic.equals(id.getDic())) {
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_IDENTITY_DIC_DKP);
				}
			}
		}

		// kontrola rozsahu daticov autentifikacie
		if (null != sad) {
			AuthenticationData ad = new AuthenticationData(sad.getAuthenticationData());
			if (!ad.parse()) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_AUTHENTICATION_BAD_FORMAT);
			}

			CertificateInfo ct = new CertificateInfo(ad, sap.getPassword());
			if (!ct.valid) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_AUTHENTICATION_BAD_FORMAT);
			}
			// A certificate whose notAfter lies before the current time is rejected even though it
			// parsed and is valid.
			if (ct.notAfter.before(new Date())) {
				throw new EKasaException(33L);
			}

			// The certificate DIC is compared with the identity already stored in the context, not
			// with an identity item in this same setup; without a stored identity the check is
			// skipped.
			if (null == configuration.getIdentity() || null == configuration.getIdentity().idData) {
			} else {
				if (!ct.dic.equals(configuration.getIdentity().idData.getDic())) {
					throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_AUTHENTICATION_DIC_DKP);
				}
			}
		}

	}

}
