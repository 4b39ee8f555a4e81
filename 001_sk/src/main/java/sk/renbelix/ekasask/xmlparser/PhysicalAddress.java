/*
 * Holds one postal address read from XML, checks it against the schema limits and formats it into
 * printable lines. Setters fill the fields one at a time. isValid then decides whether the
 * required fields and length limits hold. getHeader turns the fields into street, town and country
 * lines through the printer's splitText. equals compares all seven fields, the delivery flag
 * included.
 */
package sk.renbelix.ekasask.xmlparser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.utils.Utility;

/**
 * &lt;xs:complexType name="PhysicalAddressType"&gt;
 * &lt;xs:sequence&gt;
 * &lt;xs:element name="Country" type="cle:String255Type" minOccurs="1" maxOccurs="1"/&gt;
 * &lt;xs:element name="Municipality" type="cle:String255Type" minOccurs="1" maxOccurs="1"/&gt;
 * &lt;xs:element name="StreetName" type="cle:String255Type" minOccurs="1" maxOccurs="1"/&gt;
 * &lt;xs:element name="BuildingNumber" type="cle:String255Type" minOccurs="0" maxOccurs="1"/&gt;
 * &lt;xs:element name="PropertyRegistrationNumber" type="cle:String255Type" minOccurs="0" maxOccurs="1"/&gt;
 * &lt;xs:element name="PostalCode" type="cle:String255Type" minOccurs="0" maxOccurs="1"/&gt;
 * &lt;/xs:sequence&gt;
 * &lt;xs:attribute name="deliveryAddress" type="cle:BooleanTypeSimple" default="0" use="optional"/&gt;
 * &lt;/xs:complexType&gt;
 */
public class PhysicalAddress {
	private String country;
	private String municipality;
	private String streetName;
	private String buildingNumber;
	private String propertyRegistrationNumber;
	private String postalCode;

	/**
	 * Defaults to false, like the schema attribute; only a true value makes isValid demand a
	 * postal code.
	 */
	private boolean deliveryAddress = false;

	public PhysicalAddress() {}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getMunicipality() {
		return municipality;
	}

	public void setMunicipality(String municipality) {
		this.municipality = municipality;
	}

	public String getStreetName() {
		return streetName;
	}

	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}

	public String getBuildingNumber() {
		return buildingNumber;
	}

	public void setBuildingNumber(String buildingNumber) {
		this.buildingNumber = buildingNumber;
	}

	public String getPropertyRegistrationNumber() {
		return propertyRegistrationNumber;
	}

	public void setPropertyRegistrationNumber(String propertyRegistrationNumber) {
		this.propertyRegistrationNumber = propertyRegistrationNumber;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public void setDeliveryAddress(boolean deliveryAddress) {
		this.deliveryAddress = deliveryAddress;
	}

	/**
	 * Builds up to three lines in order: street with numbers, postal code with municipality, then
	 * country. Each line is passed with the list h to printer.splitText. The method is
	 * synchronized on this instance, so concurrent calls on the same address format one at a time.
	 * An empty string counts as absent for the optional parts.
	 */
	public synchronized List<String> getHeader(AbstractPrinter printer) {
		List<String> h = new ArrayList<String>();

		StringBuilder text = new StringBuilder();
		text.append(streetName);

		// Both numbers present give "Main 12/3", only the building number gives "Main 3", and only
		// the registration number gives "Main 12".
		if (propertyRegistrationNumber != null && !propertyRegistrationNumber.equals("")) {
			text.append(" ");
			text.append(propertyRegistrationNumber);

			if (buildingNumber != null && !buildingNumber.equals("")) {
				text.append("/");
				text.append(buildingNumber);
			}
		} else if (buildingNumber != null && !buildingNumber.equals("")) {
			text.append(" ");
			text.append(buildingNumber);
		}
		printer.splitText(h, text.toString());
		// Clears the builder so the second line does not start with the street text.
		text.setLength(0);

		// With postal code "81101" and municipality "Town" the line reads "81101 Town"; without a
		// code it is just "Town".
		if (postalCode != null && !postalCode.equals("")) {
			text.append(postalCode);
			text.append(" ");
		}
		text.append(municipality);
		printer.splitText(h, text.toString());
		printer.splitText(h, country);

		return h;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires the exact same runtime class, so a subclass instance never equals a plain
		// PhysicalAddress.
		if (getClass() != obj.getClass())
			return false;
		PhysicalAddress other = (PhysicalAddress) obj;
		if (Utility.equals(buildingNumber, other.buildingNumber) && Utility.equals(country, other.country)
				&& Utility.equals(municipality, other.municipality) && Utility.equals(deliveryAddress, other.deliveryAddress)
				&& Utility.equals(postalCode, other.postalCode)
				&& Utility.equals(propertyRegistrationNumber, other.propertyRegistrationNumber)
				&& Utility.equals(streetName, other.streetName))
			return true;
		return false;
	}

	/**
	 * Returns false at the first rule that fails. Pattern.matches needs the whole value to match,
	 * and "." does not match line terminators. Each checked value must therefore be 1 to 255
	 * characters with no line breaks. Country, municipality and street name must be present.
	 * Optional fields may be null, but an empty string fails here, even though getHeader treats an
	 * empty string as absent.
	 */
	public boolean isValid() {
		// Country
		if (country == null || !Pattern.matches(".{1,255}", country)) {
			return false;
		}
		// Municipality
		if (municipality == null || !Pattern.matches(".{1,255}", municipality)) {
			return false;
		}
		// StreetName
		if (streetName == null || !Pattern.matches(".{1,255}", streetName)) {
			return false;
		}
		// BuildingNumber
		if (buildingNumber != null && !Pattern.matches(".{1,255}", buildingNumber)) {
			return false;
		}
		// PropertyRegistrationNumber
		if (propertyRegistrationNumber != null && !Pattern.matches(".{1,255}", propertyRegistrationNumber)) {
			return false;
		}
		// delivery address
		if (deliveryAddress && postalCode == null) {
			return false;
		}
		// PostalCode
		if (postalCode != null && !Pattern.matches(".{1,255}", postalCode)) {
			return false;
		}
		return true;
	}
}
