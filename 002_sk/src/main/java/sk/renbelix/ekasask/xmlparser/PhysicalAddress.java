/*
 * Holds one postal address as separate string parts plus a delivery flag, all filled through
 * setters. getHeader turns the parts into printable lines wrapped to a width, isValid checks that
 * each part is present and within length, and equals compares every field, the delivery flag
 * included. The flag has no getter and is read only by equals and isValid.
 */
package sk.renbelix.ekasask.xmlparser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.utils.Utility;

public class PhysicalAddress {
    private String country;
    private String municipality;
    private String streetName;
    private String buildingNumber;
    private String propertyRegistrationNumber;
    private String postalCode;
    /**
     * Defaults to false, so postalCode stays optional unless setDeliveryAddress(true) is called.
     */
    private boolean deliveryAddress = false;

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
     * Builds up to three groups of lines in a fixed order: street with its numbers, then postal
     * code with municipality, then country. Each group is passed with the same list h to
     * Printer.splitText, which wraps it to width. Null or empty numbers and postal code are left
     * out, while streetName and municipality are appended as they are.
     */
    public synchronized List<String> getHeader(int width) {
        List<String> h = new ArrayList<String>();
        StringBuilder text = new StringBuilder();
        text.append(streetName);
        // With a registration number, both numbers are joined by a slash: street "Main",
        // registration "12" and building "3" give "Main 12/3". Without a registration number, the
        // building number follows alone and gives "Main 3".
        if (propertyRegistrationNumber != null && !propertyRegistrationNumber.equals("")) {
            text.append(" ");
            text.append(propertyRegistrationNumber);
            if (buildingNumber != null && !buildingNumber.equals("")) {
                text.append("/");
                text.append(buildingNumber);
            }
        }else{
            if (buildingNumber != null && !buildingNumber.equals("")) {
                text.append(" ");
                text.append(buildingNumber);
            }
        }

        Printer.splitText(h, text.toString(), width);
        // Reuses the builder for the second group, so postal code "811 01" and municipality "Town"
        // give "811 01 Town".
        text.setLength(0);
        if (postalCode != null && !postalCode.equals("")) {
            text.append(postalCode);
            text.append(" ");
        }
        text.append(municipality);

        Printer.splitText(h, text.toString(), width);
        Printer.splitText(h, country, width);
        return h;

    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final PhysicalAddress other = (PhysicalAddress) obj;
        if (!Utility.equals(buildingNumber, other.buildingNumber)) {
            return false;
        }
        if (!Utility.equals(country, other.country)) {
            return false;
        }
        if (!Utility.equals(municipality, other.municipality)) {
            return false;
        }
        if (!Utility.equals(deliveryAddress, other.deliveryAddress)) {
            return false;
        }
        if (!Utility.equals(postalCode, other.postalCode)) {
            return false;
        }
        if (!Utility.equals(propertyRegistrationNumber, other.propertyRegistrationNumber)) {
            return false;
        }
        if (!Utility.equals(streetName, other.streetName)) {
            return false;
        }
        return true;
    }

    public boolean isValid() {
        // ".{1,255}" needs 1 to 255 characters, and the dot skips line terminators, so an empty or
        // multi-line value fails. Country, municipality and streetName must also be non-null.
        if (country == null || !Pattern.matches(".{1,255}", country)) {
            return false;
        }
        if (municipality == null || !Pattern.matches(".{1,255}", municipality)) {
            return false;
        }
        if (streetName == null || !Pattern.matches(".{1,255}", streetName)) {
            return false;
        }
        // Building and registration numbers are optional and null passes, but an empty string
        // fails here even though getHeader treats it as absent.
        if (buildingNumber != null && !Pattern.matches(".{1,255}", buildingNumber)) {
            return false;
        }
        if (propertyRegistrationNumber != null && !Pattern.matches(".{1,255}", propertyRegistrationNumber)) {
            return false;
        }
        // A delivery address needs a postal code; for any other address a null postal code is
        // accepted.
        if (deliveryAddress) {
            if (postalCode == null)
                return false;
        }
        if (postalCode != null && !Pattern.matches(".{1,255}", postalCode)) {
            return false;
        }

        return true;
    }
}
