/*
 * Holds the organization unit part of the identity data: a name, an optional own address, a
 * register code and a type. IdentityData's SAX handler fills it through the setters. It supplies
 * its own header lines and the validity rules that IdentityData.isValid() relies on.
 */
package sk.renbelix.ekasask.xmlparser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.utils.Utility;

public class OrganizationUnit {
	public enum CASH_REGISTER_TYPE{
		STANDARD,
		PORTABLE
	}

	private String organizationUnitName;
	private PhysicalAddress physicalAddress;
	private String cashRegisterCode;
	private CASH_REGISTER_TYPE cashRegisterType;

	public String getOrganizationUnitName() {
		return organizationUnitName;
	}

	public void setOrganizationUnitName(String organizationUnitName) {
		this.organizationUnitName = organizationUnitName;
	}

	public PhysicalAddress getPhysicalAddress() {
		return physicalAddress;
	}

	public void setPhysicalAddress(PhysicalAddress physicalAddress) {
		this.physicalAddress = physicalAddress;
	}

	public String getCashRegisterCode() {
		return cashRegisterCode;
	}

	public void setCashRegisterCode(String cashRegisterCode) {
		this.cashRegisterCode = cashRegisterCode;
	}

	public CASH_REGISTER_TYPE getCashRegisterType() {
		return cashRegisterType;
	}

	public void setCashRegisterType(CASH_REGISTER_TYPE cashRegisterType) {
		this.cashRegisterType = cashRegisterType;
	}

	/**
	 * Lines come in a fixed order: the name if it is non-empty, then the address lines, then the
	 * localized portable notice for PORTABLE units. The list may be empty.
	 */
	public synchronized List<String> getHeader(AbstractPrinter printer) {
		List<String> ouHeader = new ArrayList<String>();
		StringBuilder tmpBuilder = new StringBuilder();

		if(organizationUnitName != null && !organizationUnitName.equals("")){
			printer.splitText(ouHeader, organizationUnitName);
		}

		if(physicalAddress != null){
			ouHeader.addAll(physicalAddress.getHeader(printer));
		}

		if(cashRegisterType == OrganizationUnit.CASH_REGISTER_TYPE.PORTABLE){
			printer.splitText(ouHeader, Localization.getString("paragon.portable"));
		}

		return ouHeader;
	}

	/**
	 * Equal only when the code, type, name and address all match pairwise through Utility.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		OrganizationUnit other = (OrganizationUnit) obj;
		if (Utility.equals(cashRegisterCode, other.cashRegisterCode) &&
				Utility.equals(cashRegisterType, other.cashRegisterType) &&
				Utility.equals(organizationUnitName, other.organizationUnitName) &&
				Utility.equals(physicalAddress, other.physicalAddress)) {
			return true;
		}
		return false;
	}

	/**
	 * The name is optional, but if present it must be 1 to 1024 characters with no line breaks.
	 * The code must be 16 or 17 digits, and the type is required. A PORTABLE unit must not carry
	 * an address, so a PORTABLE unit with a PhysicalAddress element makes the whole IdentityData
	 * parse return false.
	 */
	public boolean isValid() {
		if(organizationUnitName!=null && !Pattern.matches(".{1,1024}", organizationUnitName)){
			return false;
		}
		if(physicalAddress!=null && !physicalAddress.isValid()){
			return false;
		}
		if(cashRegisterCode==null || !Pattern.matches("[0-9]{16,17}", cashRegisterCode)){
			return false;
		}
		if(cashRegisterType==null){
			return false;
		}
		if(cashRegisterType==CASH_REGISTER_TYPE.PORTABLE && physicalAddress!=null){
			return false;
		}

		return true;
	}
}
