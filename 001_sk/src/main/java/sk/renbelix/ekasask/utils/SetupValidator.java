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

	/**
	 * Throws an EKasaException with a numeric code for the first rule the setup breaks, checked in
	 * the order below.
	 */
	public static void validate(sk.renbelix.ekasask.try_ configuration, Setup setup) throws EKasaException {
		// Eight slots A..H start from the configured rates (or all null) and are overridden by VAT
		// items in the setup.
		Integer[] vats = (null == configuration.do__4) ? new Integer[8]
				: new Integer[] {
					configuration.do__4.try__2, 
					configuration.do__4.case__2,
					configuration.do__4.else__2,
					configuration.do__4.long__2,
					configuration.do__4.void__2, 
					configuration.do__4.catch_, 
					configuration.do__4.const_,
					configuration.do__4.float_
				};

		for (int i = 0; i < setup.do__4(); i++) {
			if (setup.do__5(i) instanceof SetupItemVat) {
				SetupItemVat itemVat = (SetupItemVat) setup.do__5(i);

				// A rate of 0 is allowed only with VAT_TYPE.FREE (code 17).
				if (null != itemVat.getVat() && itemVat.getVat() == 0 && !itemVat.getVatType().equals(VAT_TYPE.FREE)) {
					throw new EKasaException(17L);
				}

				if (itemVat.getDbName().equals(SetupItemVat.do__4 + "A")) {
					vats[0] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.do__4 + "B")) {
					vats[1] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.do__4 + "C")) {
					vats[2] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.do__4 + "D")) {
					vats[3] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.do__4 + "E")) {
					vats[4] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.do__4 + "F")) {
					vats[5] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.do__4 + "G")) {
					vats[6] = itemVat.getVat();
				}
				if (itemVat.getDbName().equals(SetupItemVat.do__4 + "H")) {
					vats[7] = itemVat.getVat();
				}
			}
		}

		// osetrie duplicitu
		Set<Integer> duplicits = new HashSet<Integer>();
		// Two slots with the same nonzero rate are rejected (code 30); null and 0 are skipped, so
		// several zero slots are allowed.
		for (int i = 0; i < 8; i++) {
			if (null == vats[i] || vats[i] == 0) {
				continue;
			}

			if (duplicits.contains(vats[i])) {
				throw new EKasaException(30L);
			}
			duplicits.add(vats[i]);
		}

		SetupItemAuthenticationData sad = null;
		SetupItemIdentityData sid = null;
		SetupItemAuthenticationPassword sap = null;
		for (int i = 0; i < setup.do__4(); i++) {
			if (setup.do__5(i) instanceof SetupItemAuthenticationData) {
				sad = (SetupItemAuthenticationData) setup.do__5(i);
			}
			if (setup.do__5(i) instanceof SetupItemIdentityData) {
				sid = (SetupItemIdentityData) setup.do__5(i);
			}
			if (setup.do__5(i) instanceof SetupItemAuthenticationPassword) {
				sap = (SetupItemAuthenticationPassword) setup.do__5(i);
			}
		}

		// kontrola jednoznacnosti
		if ((null == sad && null != sap) || null != sad && null == sap) {
			throw new EKasaException(15L);
		}

		// kontrola rozsahu daticov identity
		if (null != sid) {
			IdentityData id = new IdentityData(sid.getIdentityData());
			if (!id.parse()) {
				throw new EKasaException(35L);
			}
			// Without a complete stored configuration there is nothing to compare, so the check is
			// skipped.
			if (null == configuration.for__3 || null == configuration.for__3.if__3
					|| null == configuration.for__3.do__4) {
			} else {
				for_ ct = new for_(configuration.for__3.if__3, configuration.for__3.do__4);
				if (!ct.if__3.equals(id.getDic())) {
					throw new EKasaException(36L);
				}
			}
		}

		// kontrola rozsahu daticov autentifikacie
		if (null != sad) {
			AuthenticationData ad = new AuthenticationData(sad.getAuthenticationData());
			if (!ad.parse()) {
				throw new EKasaException(32L);
			}

			// sap is non-null here because the pairing check above already passed.
			for_ ct = new for_(ad, sap.getPassword());
			if (!ct.for__3) {
				throw new EKasaException(32L);
			}
			// Code 33 when the authentication data has expired before now.
			if (ct.do__4.before(new Date())) {
				throw new EKasaException(33L);
			}

			if (null == configuration.if__3 || null == configuration.if__3.do__4) {
			} else {
				if (!ct.if__3.equals(configuration.if__3.do__4.getDic())) {
					throw new EKasaException(34L);
				}
			}
		}

	}

}
