/*
 * Holds an organization unit's name, optional physical address, cash register code and register
 * type. IdentityData's parser fills it through the setters, and IdentityData calls getHeader for
 * printing and isValid during parse.
 */
package sk.renbelix.ekasask.xmlparser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.utils.Utility;

public class OrganizationUnit {
	
	public enum CASH_REGISTER_TYPE{STANDARD, PORTABLE};
	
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
	 * Gives the wrapped name when it is non-empty, then the address lines, then a localized note
	 * for a portable register; with none of these it returns an empty list.
	 */
	public synchronized List<String> getHeader(int width){
		List<String> h = new ArrayList<String>();
		
		StringBuilder text = new StringBuilder();
		
		if(organizationUnitName != null && !organizationUnitName.equals(""))
			Printer.splitText(h, organizationUnitName, width);

		if(physicalAddress != null)
			h.addAll(physicalAddress.getHeader(width));

		//Print portable cash register
		if(cashRegisterType == CASH_REGISTER_TYPE.PORTABLE)
			Printer.splitText(h, Localization.getString("paragon.portable"), width);
		
		return h;
	}

	/**
	 * A null field equals only a null field on the other side, as decided by Utility.equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		OrganizationUnit obj = (OrganizationUnit)o;
		if(Utility.equals(cashRegisterCode, obj.cashRegisterCode) &&
				Utility.equals(cashRegisterType, obj.cashRegisterType) &&
				Utility.equals(organizationUnitName, obj.organizationUnitName) &&
				Utility.equals(physicalAddress, obj.physicalAddress))
			return true;
		return false;
	}
	
	/**
	 * The name and address are optional, but when present the name needs 1 to 1024 characters
	 * without a line break and the address must be valid. The code must be 16 or 17 digits and the
	 * type must be set. Example: a PORTABLE unit that has an address fails, as does a code with 15
	 * digits.
	 */
	public boolean isValid() {
		if(organizationUnitName != null && !Pattern.matches(".{1,1024}", organizationUnitName))
			return false;
		
		if(physicalAddress != null && !physicalAddress.isValid())
			return false;
		
		if(cashRegisterCode == null || !Pattern.matches("[0-9]{16,17}", cashRegisterCode))
			return false;
		
		if(cashRegisterType == null)
			return false;
		
		if(cashRegisterType == CASH_REGISTER_TYPE.PORTABLE && physicalAddress != null)
			return false;
		
		return true;
	}
}
