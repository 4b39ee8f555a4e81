/*
 * Turns an identity XML document into tax identifiers, a corporate name, a physical address and an
 * organization unit, then checks them and builds printable header lines from them. parse() first
 * rewrites the text of simple elements so that stray ampersands and angle brackets become
 * entities. It then runs a SAX handler whose state machine fills this object through its setters.
 * The parsed flag is true only when parsing succeeds and isValid passes. getHeader then lays out
 * the same fields, using a configured template when one fits and a default layout otherwise.
 */
package sk.renbelix.ekasask.xmlparser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.localization.Localization;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.utils.Utility;

public class IdentityData extends DefaultHandler{

	/**
	 * Tracks which nested element the handler is inside; each DELIVERY_ADDRESS state sits inside
	 * the physical address state of the same prefix, and closing an element steps back one level.
	 */
	private enum STATE{
		ROOT, IDENTITY_DATA, ORGANIZATION_UNIT, PHYSICAL_ADDRESS, PHYSICAL_ADDRESS_DELIVERY_ADDRESS, ORGANIZATION_UNIT_PHYSICAL_ADDRESS, ORGANIZATION_UNIT_PHYSICAL_ADDRESS_DELIVERY_ADDRESS
	};
	
	/**
	 * Raw input as given; the escaped copy built in parse is local, so this text stays unchanged.
	 */
	private String xml;
	/**
	 * Written only by parse: false on any exception or failed validation.
	 */
	private boolean parsed = false;
	
	private String dic;
	private String ico;
	private String icdph;
	private String corporateBodyFullName;
	private OrganizationUnit organizationUnit;
	private PhysicalAddress physicalAddress;
	private Map<Integer, List<String>> generatedHeader = new HashMap<>();
	
	public IdentityData(String xml) {
		super();
		this.xml = xml;
	}
	
	/**
	 * Returns the new value of parsed; any exception from the parser, the regex work or the
	 * handler makes it false, so no error reaches the caller.
	 */
	public boolean parse(){
		try {
			SAXParserFactory parserFactor = SAXParserFactory.newInstance();
			try {
				// External entity resolution is switched off where the parser supports it; a
				// parser that rejects these features is used with its defaults.
				parserFactor.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserFactor.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				//features not supported by this parser
			}
			SAXParser parser = parserFactor.newSAXParser();
			IdentityDataParser handler = new IdentityDataParser(this);
			// The handler must start outside any IdentityData element, because only the ROOT state
			// recognises that opening tag.
			handler.state = STATE.ROOT;
			
			//can throw exception on invalid xml - bad ampreson &, needs to be &amp; and not just &
			String correctedXml;
			{
				StringBuffer buffer = new StringBuffer(xml.length());		
				// Matches an element with no closing tag and no line break in its content, e.g.
				// <Name a="1">A & B</Name> gives group 1 Name, group 2 a="1" with its leading
				// space, and group 3 A & B.
				Pattern pattern = Pattern.compile("<(\\S+?)([^>]*?)>((?:(?!</).)*?)</\\1>");
			    Matcher matcher = pattern.matcher(xml);
			    while (matcher.find()) {
			    	String tag = matcher.group(1) + matcher.group(2); //tag with parameters
			    	// Unescaping first and escaping after keeps already escaped text stable: A
			    	// &amp; B becomes A & B and then A &amp; B again, while a bare A & B also ends
			    	// as A &amp; B.
			    	String content = matcher.group(3);
			    	
			    	//fix all escapement
			    	content = content.replace("&amp;", "&")
			    					 .replace("&lt;" , "<")
			    					 .replace("&gt;" , ">")
			    					 .replace("&quot;", "\"")
			    					 .replace("&apos;", "'");
			    					 
			    	//escape just all of them
			    	content = content.replace("&", "&amp;")
					 				 .replace("<" , "&lt;")
					 				 .replace(">" , "&gt;")
					 				 .replace("\"", "&quot;")
					 				 .replace("'", "&apos;");
			    	
			        // quoteReplacement stops a $ or backslash in the content from being read as a
			        // group reference by appendReplacement.
			        matcher.appendReplacement(buffer, Matcher.quoteReplacement("<" + tag + ">" + content + "</" + matcher.group(1) + ">"));
			    }
			    // Copies everything after the last match; with no match at all the whole input is
			    // copied unchanged.
			    matcher.appendTail(buffer); 

				correctedXml = buffer.toString();
			}

			parser.parse(new InputSource(new StringReader(correctedXml)), handler);
			
			// Reaching here means the XML parsed, but the fields may still break the rules, so the
			// result is the validation outcome.
			parsed = isValid();
		} catch (Exception e) {
			parsed = false;
		}
		
		return parsed;
	}

	public String getXml() {
		return xml;
	}

	/**
	 * DIC must be exactly 10 digits; ICO and IC DPH may be null or empty, otherwise 8 digits or SK
	 * plus 8 to 10 digits; the name needs 1 to 1024 characters with no line break, since .
	 * excludes line terminators; both address and organization unit must exist and be valid.
	 * Example: IC DPH "SK1234567" has 7 digits and fails.
	 */
	public boolean isValid() {
		//validate data
		
		if(dic == null || !Pattern.matches("[0-9]{10}", dic))
			return false;
		
		if(ico != null && !Pattern.matches("([0-9]{8})?", ico))
			return false;
		
		if(icdph != null && !Pattern.matches("(SK[0-9]{8,10})?", icdph))
			return false;
		
		if(corporateBodyFullName == null || !Pattern.matches(".{1,1024}", corporateBodyFullName))
			return false;
		
		if(physicalAddress == null || !physicalAddress.isValid())
			return false;
		
		if(organizationUnit == null || !organizationUnit.isValid())
			return false;

		return true;
	}
	
	public boolean isParsed() {
		return parsed;
	}
	
	public String getDic() {
		return dic;
	}
	public void setDic(String dic) {
		this.dic = dic;
	}
	public String getIco() {
		return ico;
	}
	public void setIco(String ico) {
		this.ico = ico;
	}
	public String getIcdph() {
		return icdph;
	}
	public void setIcdph(String icdph) {
		this.icdph = icdph;
	}
	/**
	 * isValid lets IC DPH be empty, so an empty value as well as null means no VAT line is
	 * printed.
	 */
	public boolean isPlatcaDph() {
		return icdph != null && !icdph.equals("");
	}
	public String getCorporateBodyFullName() {
		return corporateBodyFullName;
	}
	public void setCorporateBodyFullName(String corporateBodyFullName) {
		this.corporateBodyFullName = corporateBodyFullName;
	}
	public OrganizationUnit getOrganizationUnit() {
		return organizationUnit;
	}
	public void setOrganizationUnit(OrganizationUnit organizationUnit) {
		this.organizationUnit = organizationUnit;
	}
	public PhysicalAddress getPhysicalAddress() {
		return physicalAddress;
	}
	public void setPhysicalAddress(PhysicalAddress physicalAddress) {
		this.physicalAddress = physicalAddress;
	}
	
	/**
	 * Expects physicalAddress and organizationUnit to be set, as after a successful parse;
	 * otherwise the default layout throws. A template is used only when getHeaderFromTemplate
	 * gives a list; a missing template, a missing placeholder or an error falls back to the
	 * default layout.
	 */
	public synchronized List<String> getHeader(int width, long deviceId){
		//use header from template
		String template = Configuration.getHeaderTemplate(deviceId);
		if(template != null){
			List<String> h = getHeaderFromTemplate(template, width);
			if(h != null)
				return h;
		}

		//use default header
		List<String> h = new ArrayList<String>();
		
		Printer.splitText(h, corporateBodyFullName, width);
		h.addAll(physicalAddress.getHeader(width));
		
		List<String> orgUnitHeader = organizationUnit.getHeader(width);

		// An organization unit with no name, no address and no portable type adds no lines.
		if(orgUnitHeader.size() > 0)
		{
			h.addAll(orgUnitHeader);
		}
		
		StringBuilder text = new StringBuilder();
		text.append(Localization.getString("paragon.dic"));
		text.append(Printer.formatString(dic, 11, false));
		text.append(" ");
		
		StringBuilder text1 = new StringBuilder();
		text1.append(Localization.getString("paragon.ico"));
		text1.append(Printer.formatString(ico, 11, false));

		// The DIC part keeps its trailing space; if both parts together exceed the width they go
		// on two lines, otherwise on one.
		if(text.length() + text1.length() > width){
			h.add(text.toString());
			h.add(text1.toString());
		}else{
			text.append(text1);
			h.add(text.toString());
		}

		if(isPlatcaDph()){
			// Clears the DIC builder for reuse; its content is already in the list or was merged
			// into the earlier line.
			text.setLength(0);
			text.append(Localization.getString("paragon.icdph"));
			text.append(Printer.formatString(icdph, 13, false));
			h.add(text.toString());
		}
		
		return h;
	}
	
	/**
	 * Returns null, making getHeader fall back, when a required placeholder is missing or any
	 * exception occurs. Otherwise it fills the placeholders, splits the text on newlines, drops
	 * empty lines and wraps each line to the width.
	 */
	private List<String> getHeaderFromTemplate(String template, int width){
		try{
			if(!template.contains("{CorporateBodyFullName}"))
				return null;
			
			if(!template.contains("{Dic}"))
				return null;
		
			if(!template.contains("{Ico}"))
				return null;
			
			if(!template.contains("{IcDph}"))
				return null;
	
			if(!template.contains("{Municipality}"))
				return null;
	
			if(!template.contains("{StreetName}"))
				return null;
			
			if(!template.contains("{BuildingNumber}"))
				return null;
			
			if(!template.contains("{PropertyRegistrationNumber}"))
				return null;
			
			if(!template.contains("{PostalCode}"))
				return null;
	
			if(!template.contains("{OUName}"))
				return null;
			
			// Counts the unit's address as the same when the unit or its address is absent, or
			// when municipality, street, registration number, building number and postal code all
			// match, with null read as empty; country is not compared. A null main address makes
			// this throw, which ends in the catch and a null result.
			boolean ouSame = false;
			if(organizationUnit == null ||
			   organizationUnit.getPhysicalAddress() == null ||
			   (
			   		getValue(physicalAddress.getMunicipality()).equals(getValue(organizationUnit.getPhysicalAddress().getMunicipality())) &&
			   		getValue(physicalAddress.getStreetName()).equals(getValue(organizationUnit.getPhysicalAddress().getStreetName())) &&
			   		getValue(physicalAddress.getPropertyRegistrationNumber()).equals(getValue(organizationUnit.getPhysicalAddress().getPropertyRegistrationNumber())) &&
			   		getValue(physicalAddress.getBuildingNumber()).equals(getValue(organizationUnit.getPhysicalAddress().getBuildingNumber())) &&
			   		getValue(physicalAddress.getPostalCode()).equals(getValue(organizationUnit.getPhysicalAddress().getPostalCode())) 
			   ))
				ouSame = true; //organizationUnit.PhysicalAddress is same as identityData.PhysicalAddress
			
			// The OU address placeholders are required only when the addresses differ. Example:
			// same street but a different postal code leaves ouSame false, so a template without
			// {OUPostalCode} is rejected.
			if(!ouSame &&
			  !template.contains("{OUMunicipality}"))
				return null;
	
			if(!ouSame &&
			  !template.contains("{OUStreetName}"))
				return null;
			
			if(!ouSame &&
			  !template.contains("{OUBuildingNumber}"))
				return null;
			
			if(!ouSame &&
			  !template.contains("{OUPropertyRegistrationNumber}"))
				return null;
			
			if(!ouSame &&
			  !template.contains("{OUPostalCode}"))
				return null;
	
			template = template.replace("{CorporateBodyFullName}", getValue(corporateBodyFullName));
			
			template = template.replace("{Dic}", getValue(dic));
			template = template.replace("{Ico}", getValue(ico));
			template = template.replace("{IcDph}", getValue(icdph));
			//physical address
			template = template.replace("{Country}", physicalAddress == null ? "" : getValue(physicalAddress.getCountry()));
			template = template.replace("{Municipality}", physicalAddress == null ? "" : getValue(physicalAddress.getMunicipality()));
			template = template.replace("{StreetName}", physicalAddress == null ? "" : getValue(physicalAddress.getStreetName()));
			template = template.replace("{BuildingNumber}", physicalAddress == null ? "" : getValue(physicalAddress.getBuildingNumber()));
			template = template.replace("{PropertyRegistrationNumber}", physicalAddress == null ? "" : getValue(physicalAddress.getPropertyRegistrationNumber()));
			template = template.replace("{PostalCode}", physicalAddress == null ? "" : getValue(physicalAddress.getPostalCode()));
	
			template = template.replace("{OUName}", organizationUnit == null ? "" :  getValue(organizationUnit.getOrganizationUnitName()));
		
			// With no unit address each OU placeholder becomes empty, and a line holding only such
			// placeholders ends up empty and is dropped below.
			template = template.replace("{OUCountry}", (organizationUnit == null || organizationUnit.getPhysicalAddress() == null) ? "" : getValue(organizationUnit.getPhysicalAddress().getCountry()));
			template = template.replace("{OUMunicipality}", (organizationUnit == null || organizationUnit.getPhysicalAddress() == null) ? "" : getValue(organizationUnit.getPhysicalAddress().getMunicipality()));
			template = template.replace("{OUStreetName}", (organizationUnit == null || organizationUnit.getPhysicalAddress() == null) ? "" :  getValue(organizationUnit.getPhysicalAddress().getStreetName()));
			template = template.replace("{OUBuildingNumber}", (organizationUnit == null || organizationUnit.getPhysicalAddress() == null) ? "" : getValue(organizationUnit.getPhysicalAddress().getBuildingNumber()));
			template = template.replace("{OUPropertyRegistrationNumber}", (organizationUnit == null || organizationUnit.getPhysicalAddress() == null) ? "" :  getValue(organizationUnit.getPhysicalAddress().getPropertyRegistrationNumber()));
			template = template.replace("{OUPostalCode}", (organizationUnit == null || organizationUnit.getPhysicalAddress() == null) ? "" : getValue(organizationUnit.getPhysicalAddress().getPostalCode()));
	
			List<String> h = new ArrayList<>();
			
			// Splits only on \n, so a \r from Windows line ends stays at the end of a line and is
			// passed to splitText.
			for(String line : template.split("\n")){
				if(!line.equals(""))
					Printer.splitText(h, line, width, true);
			}
			
			return h;
		}catch(Exception e){}

		return null;
	}
	
	/**
	 * Maps null to the empty string so that replace and equals above never receive null.
	 */
	private String getValue(String value){
		return value == null ? "" : value;
	}

	//sax handler filling identity data
	private class IdentityDataParser extends DefaultHandler{
		/**
		 * The object the handler fills; new address and unit objects are attached to it as their
		 * opening tags arrive.
		 */
		private IdentityData identityData;
		
		
		/**
		 * Character data of the current element, reset at each opening tag; a closing parent tag
		 * therefore sees only the text since its last child began.
		 */
		private String text = null;
		private STATE state = STATE.ROOT;

		public IdentityDataParser(IdentityData identityData) {
			super();
			this.identityData = identityData;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Clearing here drops text gathered for the previous element before new characters
			// arrive.
			text = "";
			// Drops any namespace prefix, so ns:Dic and Dic are handled alike.
			String[] d = qName.split(":");
			String tag = d[d.length - 1];
			// Only the listed tags change state; a repeated OrganizationUnit or PhysicalAddress
			// opening tag replaces the object created before.
			switch(state){
			case ROOT:
				if(tag.equals("IdentityData")){
					state = STATE.IDENTITY_DATA;
				}
				break;
			case IDENTITY_DATA:
				if(tag.equals("OrganizationUnit")){
					identityData.setOrganizationUnit(new OrganizationUnit());
					state = STATE.ORGANIZATION_UNIT;
				}else if(tag.equals("PhysicalAddress")){
					identityData.setPhysicalAddress(new PhysicalAddress());
					state = STATE.PHYSICAL_ADDRESS;
				}
				break;
			case ORGANIZATION_UNIT:
				if(tag.equals("PhysicalAddress")){
					identityData.getOrganizationUnit().setPhysicalAddress(new PhysicalAddress());
					state = STATE.ORGANIZATION_UNIT_PHYSICAL_ADDRESS;
				}
				break;
			case PHYSICAL_ADDRESS:
				if(tag.equals("DeliveryAddress")){
					identityData.getPhysicalAddress().setDeliveryAddress(true);
					state = STATE.PHYSICAL_ADDRESS_DELIVERY_ADDRESS;
				}
				break;
			case ORGANIZATION_UNIT_PHYSICAL_ADDRESS:
				if(tag.equals("DeliveryAddress")){
					identityData.getOrganizationUnit().getPhysicalAddress().setDeliveryAddress(true);
					state = STATE.ORGANIZATION_UNIT_PHYSICAL_ADDRESS_DELIVERY_ADDRESS;
				}
				break;
			// No element nests inside a delivery address, so these states stay as they are.
			case ORGANIZATION_UNIT_PHYSICAL_ADDRESS_DELIVERY_ADDRESS:
			case PHYSICAL_ADDRESS_DELIVERY_ADDRESS:
			}
			
		}
		 
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			String[] d = qName.split(":");
			String tag = d[d.length - 1];

			// text is never null here, as each closing tag follows an opening tag that set it to
			// the empty string.
			String trimmedText = text.trim();
			switch(state){
			// ROOT shares the IDENTITY_DATA branch, so Dic, Ico, IcDph and CorporateBodyFullName
			// are also picked up outside an IdentityData element.
			case ROOT:
			case IDENTITY_DATA:
				if(tag.equals("Dic")){
					identityData.setDic(trimmedText);
				}else if(tag.equals("Ico")){
					identityData.setIco(trimmedText);
				}else if(tag.equals("IcDph")){
					identityData.setIcdph(trimmedText);
				}else if(tag.equals("CorporateBodyFullName")){
					identityData.setCorporateBodyFullName(trimmedText);
				}else if(tag.equals("IdentityData")){
					state = STATE.ROOT;
				}
				break;
				
			case ORGANIZATION_UNIT:
				if(tag.equals("OrganizationUnitName")){
					identityData.getOrganizationUnit().setOrganizationUnitName(trimmedText);
				}else if(tag.equals("CashRegisterCode")){
					identityData.getOrganizationUnit().setCashRegisterCode(trimmedText);
				}else if(tag.equals("CashRegisterType")){
					// Any other value leaves the type unchanged, so a fresh unit keeps null and
					// OrganizationUnit.isValid rejects it.
					if(trimmedText.equals("STANDARD"))
						identityData.getOrganizationUnit().setCashRegisterType(OrganizationUnit.CASH_REGISTER_TYPE.STANDARD);
					else if(trimmedText.equals("PORTABLE"))
						identityData.getOrganizationUnit().setCashRegisterType(OrganizationUnit.CASH_REGISTER_TYPE.PORTABLE);
				}else if(tag.equals("OrganizationUnit")){
					state = STATE.IDENTITY_DATA;
				}
				break;
				
			case PHYSICAL_ADDRESS:
				if(tag.equals("Country")){
					identityData.getPhysicalAddress().setCountry(trimmedText);
				}else if(tag.equals("Municipality")){
					identityData.getPhysicalAddress().setMunicipality(trimmedText);
				}else if(tag.equals("StreetName")){
					identityData.getPhysicalAddress().setStreetName(trimmedText);
				}else if(tag.equals("BuildingNumber")){
					identityData.getPhysicalAddress().setBuildingNumber(trimmedText);
				}else if(tag.equals("PropertyRegistrationNumber")){
					identityData.getPhysicalAddress().setPropertyRegistrationNumber(trimmedText);
				}else if(tag.equals("Country")){
					identityData.getPhysicalAddress().setCountry(trimmedText);
				}else if(tag.equals("PhysicalAddress")){
					state = STATE.IDENTITY_DATA;
				}
				break;
			// The postal code is read only inside DeliveryAddress; a PostalCode placed directly
			// under PhysicalAddress is ignored.
			case PHYSICAL_ADDRESS_DELIVERY_ADDRESS:
				if(tag.equals("PostalCode")){
					identityData.getPhysicalAddress().setPostalCode(trimmedText);
				}else if(tag.equals("DeliveryAddress")){
					state = STATE.PHYSICAL_ADDRESS;
				}
				break;
			case ORGANIZATION_UNIT_PHYSICAL_ADDRESS:
				if(tag.equals("Country")){
					identityData.getOrganizationUnit().getPhysicalAddress().setCountry(trimmedText);
				}else if(tag.equals("Municipality")){
					identityData.getOrganizationUnit().getPhysicalAddress().setMunicipality(trimmedText);
				}else if(tag.equals("StreetName")){
					identityData.getOrganizationUnit().getPhysicalAddress().setStreetName(trimmedText);
				}else if(tag.equals("BuildingNumber")){
					identityData.getOrganizationUnit().getPhysicalAddress().setBuildingNumber(trimmedText);
				}else if(tag.equals("PropertyRegistrationNumber")){
					identityData.getOrganizationUnit().getPhysicalAddress().setPropertyRegistrationNumber(trimmedText);
				}else if(tag.equals("Country")){
					identityData.getOrganizationUnit().getPhysicalAddress().setCountry(trimmedText);
				}else if(tag.equals("PhysicalAddress")){
					state = STATE.ORGANIZATION_UNIT;
				}
				break;
			case ORGANIZATION_UNIT_PHYSICAL_ADDRESS_DELIVERY_ADDRESS:
				if(tag.equals("PostalCode")){
					identityData.getOrganizationUnit().getPhysicalAddress().setPostalCode(trimmedText);
				}else if(tag.equals("DeliveryAddress")){
					state = STATE.ORGANIZATION_UNIT_PHYSICAL_ADDRESS;
				}
				break;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may deliver one element's text in several chunks, so they are appended rather
			// than replaced.
			if(text == null)
				text = String.copyValueOf(ch, start, length);
			else
				text += String.copyValueOf(ch, start, length);
		}
	}
	
	/**
	 * Compares every field, including the raw XML and the parsed flag, so two objects with the
	 * same data taken from differently formatted XML are not equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		IdentityData obj = (IdentityData)o;
		if(Utility.equals(corporateBodyFullName, obj.corporateBodyFullName) &&
				Utility.equals(dic, obj.dic) &&
				Utility.equals(icdph, obj.icdph) &&
				Utility.equals(ico, obj.ico) &&
				Utility.equals(organizationUnit, obj.organizationUnit) &&
				Utility.equals(parsed, obj.parsed) &&
				Utility.equals(physicalAddress, obj.physicalAddress) &&
				Utility.equals(xml, obj.xml))
			return true;
		return false;
	}
}
