/*
 * Reads an XML identity document into tax identifiers, a corporate name, a head-office address and
 * an organization unit, then builds printable receipt header lines from them. parse() first
 * rewrites single-line text elements so stray markup characters are escaped. It then feeds the
 * result to the inner SAX handler IdentityDataParser, which writes each value through this
 * object's setters. The STATE enum tells the handler which nested address or unit a leaf value
 * belongs to. After parsing, isValid() decides the parsed flag. getHeader() prefers a per-device
 * template from Configuration via applyTemplate and falls back to a fixed layout when no usable
 * template exists.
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
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.Printer;
import sk.renbelix.ekasask.utils.Utility;

public class IdentityData extends DefaultHandler {
	/**
	 * original XML
	 */
	private String xml;

	/**
	 * Tracks where the SAX handler is in the nesting. A recognized container start tag moves one
	 * level deeper and its end tag moves back out. This lets the same leaf names, such as Country
	 * or PostalCode, go to the address that encloses them.
	 */
	enum STATE{
		ROOT,
		IDENTITY_DATA,
		ORGANIZATION_UNIT,
		PHYSICAL_ADDRESS,
		PHYSICAL_ADDRESS_DELIVERY_ADDRESS,
		ORGANIZATION_UNIT_PHYSICAL_ADDRESS,
		ORGANIZATION_UNIT_PHYSICAL_ADDRESS_DELIVERY_ADDRESS
	}

	/**
	 * true if XML was parsed
	 */
	private boolean parsed = false;

	private String dic;			//Daòové identifikaèné èíslo
	private String ico;			//Identifikaèné èíslo organizácie
	private String icdph;		//IÈ DPH ak je plátca dane. Inak sa nevypisuje
	private String corporateBodyFullName;	//Názov organizácie
	private OrganizationUnit organizationUnit;	//Údaje o prevádzkarni
	private PhysicalAddress physicalAddress;	//Adresa sídla organizácie
	private Map<Integer, List<String>> cache = new HashMap<Integer, List<String>>();

	public IdentityData(String xml) {
		this.xml = xml;
	}

	/**
	 * Returns true only when SAX parsing finishes and isValid() accepts the result. Any exception,
	 * such as malformed XML or a null xml string, leaves parsed false.
	 */
	public boolean parse(){
		try{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try{
				// If the factory rejects either feature, the exception is swallowed and parsing
				// goes on with the factory defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(Exception e){
				//parser does not support these features
			}
			SAXParser saxParser = factory.newSAXParser();
			IdentityDataParser dataParser = new IdentityDataParser(this);
			dataParser.state = STATE.ROOT;

			//repair text nodes containing unescaped XML data
			StringBuffer sb = new StringBuffer(xml.length());
			// The regex pairs an opening tag with the nearest closing tag of the same name on one
			// line; "." does not match newlines and the text may not contain a closing tag, so
			// multi-line elements and elements containing child elements are left untouched.
			Pattern textPattern = Pattern.compile("<(\\S+?)([^>]*?)>((?:(?!</).)*?)</\\1>");
			Matcher matcher = textPattern.matcher(xml);

			while (matcher.find()) {
				// Attributes stay in group 2 for the rebuilt opening tag; the closing tag uses
				// only the name in group 1.
				String tagName = matcher.group(1) + matcher.group(2);
				String value = matcher.group(3);

				// Entities are first decoded and then every special character is re-escaped, so
				// already escaped text is not double-escaped: "A &amp; B < C" becomes "A &amp; B
				// &lt; C".
				value = value.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'");
				value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");

				// quoteReplacement is needed because the text or attributes may contain "$" or
				// "\", which appendReplacement would otherwise read as group references.
				matcher.appendReplacement(sb, Matcher.quoteReplacement("<" + tagName + ">" + value + "</" + matcher.group(1) + ">"));
			}

			// Copies everything after the last match, or the whole input when nothing matched, so
			// no text outside the paired tags is lost.
			matcher.appendTail(sb);
			String fixed = sb.toString();

			saxParser.parse(new InputSource(new StringReader(fixed)), dataParser);

			// A well-formed document is not enough; the data must also pass every rule in
			// isValid().
			parsed = isValid();
		}
		catch(Exception e){
			parsed = false;
		}
		return parsed;
	}

	/**
	 * SAX handler that fills the enclosing IdentityData. It keeps only the current nesting state
	 * and the character text gathered since the last start tag.
	 */
	class IdentityDataParser extends DefaultHandler {
		private IdentityData target;
		private String text = null;
		private STATE state = STATE.ROOT;

		public IdentityDataParser(IdentityData data){
			super();
			target = data;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// The text is reset at every start tag, so a leaf's end tag sees only that leaf's own
			// content.
			text="";

			//remove any namespaces from tag
			String name = qName.split(":")[qName.split(":").length-1];

			// Unrecognized elements leave the state unchanged. Only the listed child names move
			// one level deeper, and the delivery-address states have no deeper level.
			switch(state){
			case ROOT:
				if(name.equals("IdentityData")){
					state = STATE.IDENTITY_DATA;
				}
				break;
			case IDENTITY_DATA:
				if(name.equals("OrganizationUnit")){
					// The object is created at the start tag so that later leaf end tags have a
					// target. A repeated OrganizationUnit element replaces the earlier one.
					target.setOrganizationUnit(new OrganizationUnit());
					state = STATE.ORGANIZATION_UNIT;
				}
				else if(name.equals("PhysicalAddress")){
					target.setPhysicalAddress(new PhysicalAddress());
					state = STATE.PHYSICAL_ADDRESS;
				}
				break;
			case ORGANIZATION_UNIT:
				if(name.equals("PhysicalAddress")){
					target.getOrganizationUnit().setPhysicalAddress(new PhysicalAddress());
					state = STATE.ORGANIZATION_UNIT_PHYSICAL_ADDRESS;
				}
				break;
			case PHYSICAL_ADDRESS:
				if(name.equals("DeliveryAddress")){
					// Marks the address as having a delivery part. A PostalCode is recorded only
					// while inside it.
					target.getPhysicalAddress().setDeliveryAddress(true);
					state = STATE.PHYSICAL_ADDRESS_DELIVERY_ADDRESS;
				}
				break;
			case PHYSICAL_ADDRESS_DELIVERY_ADDRESS:
				break;
			case ORGANIZATION_UNIT_PHYSICAL_ADDRESS:
				if(name.equals("DeliveryAddress")){
					target.getOrganizationUnit().getPhysicalAddress().setDeliveryAddress(true);
					state = STATE.ORGANIZATION_UNIT_PHYSICAL_ADDRESS_DELIVERY_ADDRESS;
				}
				break;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			//remove any namespaces from tag
			String name = qName.split(":")[qName.split(":").length-1];
			String trimmed = text.trim();

			switch(state){
			// Dic, Ico, IcDph and CorporateBodyFullName are stored in both the ROOT and
			// IDENTITY_DATA states, so they are also read outside an IdentityData element.
			case ROOT:
			case IDENTITY_DATA:
				if(name.equals("Dic")){
					target.setDic(trimmed);
				}
				else if(name.equals("Ico")){
					target.setIco(trimmed);
				}
				else if(name.equals("IcDph")){
					target.setIcdph(trimmed);
				}
				else if(name.equals("CorporateBodyFullName")){
					target.setCorporateBodyFullName(trimmed);
				}
				else if(name.equals("IdentityData")){
					state = STATE.ROOT;
				}
				break;
			case ORGANIZATION_UNIT:
				if(name.equals("OrganizationUnitName")){
					target.getOrganizationUnit().setOrganizationUnitName(trimmed);
				}
				else if(name.equals("CashRegisterCode")){
					target.getOrganizationUnit().setCashRegisterCode(trimmed);
				}
				else if(name.equals("CashRegisterType")){
					// Only the exact trimmed values "STANDARD" and "PORTABLE" set a type. Any
					// other value leaves the type null, which later fails
					// OrganizationUnit.isValid().
					if(trimmed.equals("STANDARD")){
						target.getOrganizationUnit().setCashRegisterType(OrganizationUnit.CASH_REGISTER_TYPE.STANDARD);
					}
					else if(trimmed.equals("PORTABLE")){
						target.getOrganizationUnit().setCashRegisterType(OrganizationUnit.CASH_REGISTER_TYPE.PORTABLE);
					}
				}
				else if(name.equals("OrganizationUnit")){
					state = STATE.IDENTITY_DATA;
				}
				break;
			case PHYSICAL_ADDRESS:
				if(name.equals("Country")){
					target.getPhysicalAddress().setCountry(trimmed);
				}
				else if(name.equals("Municipality")){
					target.getPhysicalAddress().setMunicipality(trimmed);
				}
				else if(name.equals("StreetName")){
					target.getPhysicalAddress().setStreetName(trimmed);
				}
				else if(name.equals("BuildingNumber")){
					target.getPhysicalAddress().setBuildingNumber(trimmed);
				}
				else if(name.equals("PropertyRegistrationNumber")){
					target.getPhysicalAddress().setPropertyRegistrationNumber(trimmed);
				}
				else if(name.equals("Country")){
					target.getPhysicalAddress().setCountry(trimmed);
				}
				else if(name.equals("PhysicalAddress")){
					state = STATE.IDENTITY_DATA;
				}
				break;
			case PHYSICAL_ADDRESS_DELIVERY_ADDRESS:
				// A PostalCode placed directly under PhysicalAddress falls in the PHYSICAL_ADDRESS
				// case, which does not handle it, so it is ignored.
				if(name.equals("PostalCode")){
					target.getPhysicalAddress().setPostalCode(trimmed);
				}
				else if(name.equals("DeliveryAddress")){
					state = STATE.PHYSICAL_ADDRESS;
				}
				break;
			case ORGANIZATION_UNIT_PHYSICAL_ADDRESS:
				if(name.equals("Country")){
					target.getOrganizationUnit().getPhysicalAddress().setCountry(trimmed);
				}
				else if(name.equals("Municipality")){
					target.getOrganizationUnit().getPhysicalAddress().setMunicipality(trimmed);
				}
				else if(name.equals("StreetName")){
					target.getOrganizationUnit().getPhysicalAddress().setStreetName(trimmed);
				}
				else if(name.equals("BuildingNumber")){
					target.getOrganizationUnit().getPhysicalAddress().setBuildingNumber(trimmed);
				}
				else if(name.equals("PropertyRegistrationNumber")){
					target.getOrganizationUnit().getPhysicalAddress().setPropertyRegistrationNumber(trimmed);
				}
				else if(name.equals("Country")){
					target.getOrganizationUnit().getPhysicalAddress().setCountry(trimmed);
				}
				else if(name.equals("PhysicalAddress")){
					state = STATE.ORGANIZATION_UNIT;
				}
				break;
			case ORGANIZATION_UNIT_PHYSICAL_ADDRESS_DELIVERY_ADDRESS:
				if(name.equals("PostalCode")){
					target.getOrganizationUnit().getPhysicalAddress().setPostalCode(trimmed);
				}
				else if(name.equals("DeliveryAddress")){
					state = STATE.ORGANIZATION_UNIT_PHYSICAL_ADDRESS;
				}
				break;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may split one text node into several calls, so the chunks are appended. The null
			// branch is reached only before the first start tag.
			if(text==null){
				text = String.copyValueOf(ch,start,length);
			}
			else{
				text+= String.copyValueOf(ch,start,length);
			}
		}
	}

	public String getXml() {
		return xml;
	}

	/**
	 * Dic must be exactly 10 digits and the name 1 to 1024 characters; Ico and IcDph are optional
	 * and may be empty, but when filled Ico must have 8 or 12 digits and IcDph "SK" plus 8 to 10
	 * digits, for example "SK1234567890".
	 */
	public boolean isValid() {
		if(dic==null || !Pattern.matches("[0-9]{10}", dic)){
			return false;
		}
		if(ico!=null && !Pattern.matches("([0-9]{8}|[0-9]{12})?", ico)){
			return false;
		}
		if(icdph!=null && !Pattern.matches("(SK[0-9]{8,10})?", icdph)){
			return false;
		}
		// Because "." does not match line terminators, a name containing a newline fails this
		// check.
		if(corporateBodyFullName==null || !Pattern.matches(".{1,1024}", corporateBodyFullName)){
			return false;
		}
		// Both the head-office address and the organization unit are mandatory, and each applies
		// its own isValid() rules.
		if(physicalAddress==null || !physicalAddress.isValid()){
			return false;
		}
		if(organizationUnit==null || !organizationUnit.isValid()){
			return false;
		}

		return true;
	}

	/**
	 * true if valid document was parsed
	 */

	public boolean isParsed() {
		return parsed;
	}

	/**
	 * Returns DIC
	 */
	public String getDic() {
		return dic;
	}

	public void setDic(String dic) {
		this.dic = dic;
	}

	/**
	 * Returns ICO
	 */
	public String getIco() {
		return ico;
	}

	public void setIco(String ico) {
		this.ico = ico;
	}

	/**
	 * Returns ICDPHs
	 */
	public String getIcdph() {
		return icdph;
	}

	public void setIcdph(String icdph) {
		this.icdph = icdph;
	}

	/**
	 * true if icdph is set
	 */
	public boolean isPlatcaDph() {
		// An empty IcDph counts as unset, which matches isValid() accepting an empty value.
		if(icdph==null || icdph.equals("")){
			return false;
		}
		return true;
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
	 * A null printer yields a fixed two-line message instead of a header. Otherwise a valid
	 * template result wins, and the default layout is used only when applyTemplate returns null or
	 * no template is configured.
	 */
	public synchronized List<String> getHeader(AbstractPrinter printer, long deviceId) {
		if(printer == null){
			List<String> resultHeader = new ArrayList<String>();
			resultHeader.add("!!! Hlavicka sa ned\u00e1 vygenerova\ufffd !!!");
			resultHeader.add("!!! Neexistuje driver pre tla\u00e8iare\u00f2 !!!");
			return resultHeader;
		}
		int charsPerRow = printer.getCharPerRow();

		//apply template if exists
		{
			String template = Configuration.getHeaderTemplate(deviceId);
			if(template != null){
				List<String> result = applyTemplate(printer, template);
				//check if template was succeeded - otherwise if template is incorrect use default header generator
				if(result != null){
					return result;
				}
			}
		}

		List<String> resultHeader = new ArrayList<String>();
		printer.splitText(resultHeader, corporateBodyFullName);

		// Assumes a successful parse. isValid() requires both physicalAddress and
		// organizationUnit, and either being null here throws NullPointerException.
		resultHeader.addAll(physicalAddress.getHeader(printer));
		{
			List<String> fromOU = organizationUnit.getHeader(printer);
			if(fromOU.size()>0){
				resultHeader.addAll(fromOU);
			}
		}

		StringBuilder tmpBuilder = new StringBuilder();
		StringBuilder tmpBuilder2 = new StringBuilder();
		tmpBuilder.append(Localization.getString("paragon.dic"));
		tmpBuilder.append(Printer.formatString(dic,11,false));
		tmpBuilder.append(" ");
		tmpBuilder2.append(Localization.getString("paragon.ico"));
		tmpBuilder2.append(Printer.formatString(ico,11,false));
		// Uses the lengths actually built. For example, 17 + 16 = 33 characters gives two rows on
		// a 32-character printer and one joined row on a 42-character printer. When the parts are
		// split, the trailing space stays on the first row.
		if(tmpBuilder.length()+tmpBuilder2.length() > charsPerRow){
			resultHeader.add(tmpBuilder.toString());
			resultHeader.add(tmpBuilder2.toString());
		}
		else{
			tmpBuilder.append(tmpBuilder2);
			resultHeader.add(tmpBuilder.toString());
		}

		if(isPlatcaDph()){
			// Clearing is required because after joining, tmpBuilder still holds the DIC/ICO text,
			// which would otherwise prefix the IC DPH row.
			tmpBuilder.setLength(0);
			tmpBuilder.append(Localization.getString("paragon.icdph"));
			tmpBuilder.append(Printer.formatString(icdph,13,false));
			resultHeader.add(tmpBuilder.toString());
		}
		return resultHeader;
	}

	/**
	 * Returns null to make getHeader fall back to the default layout. This happens when a required
	 * placeholder is missing or when any exception occurs. {Country} and {OUCountry} are optional.
	 */
	private List<String> applyTemplate(AbstractPrinter printer, String template) {
		try{
			//perform template-check - must contain all of the placeholders
			if(!template.contains("{CorporateBodyFullName}")){
				return null;
			}
			if(!template.contains("{Dic}")){
				return null;
			}
			if(!template.contains("{Ico}")){
				return null;
			}
			if(!template.contains("{IcDph}")){
				return null;
			}
			if(!template.contains("{Municipality}")){
				return null;
			}
			if(!template.contains("{StreetName}")){
				return null;
			}
			if(!template.contains("{BuildingNumber}")){
				return null;
			}
			if(!template.contains("{PropertyRegistrationNumber}")){
				return null;
			}
			if(!template.contains("{PostalCode}")){
				return null;
			}
			if(!template.contains("{OUName}")){
				return null;
			}

			//organization unit placeholders are required only if its address differs from the main one
			boolean ouSame = false;
			// Because && binds tighter than ||, ouSame is true in three cases: the unit is
			// missing, its address is missing, or all five address fields match. Null and empty
			// count as equal, so a null postal code matches "".
			if(organizationUnit == null || organizationUnit.getPhysicalAddress() == null
					|| orEmpty(physicalAddress.getMunicipality()).equals(orEmpty(organizationUnit.getPhysicalAddress().getMunicipality()))
						&& orEmpty(physicalAddress.getStreetName()).equals(orEmpty(organizationUnit.getPhysicalAddress().getStreetName()))
						&& orEmpty(physicalAddress.getPropertyRegistrationNumber()).equals(orEmpty(organizationUnit.getPhysicalAddress().getPropertyRegistrationNumber()))
						&& orEmpty(physicalAddress.getBuildingNumber()).equals(orEmpty(organizationUnit.getPhysicalAddress().getBuildingNumber()))
						&& orEmpty(physicalAddress.getPostalCode()).equals(orEmpty(organizationUnit.getPhysicalAddress().getPostalCode()))){
				ouSame = true;
			}
			// When the unit's address differs from the head office, the template must carry all
			// five unit address placeholders.
			if(!ouSame && !template.contains("{OUMunicipality}")){
				return null;
			}
			if(!ouSame && !template.contains("{OUStreetName}")){
				return null;
			}
			if(!ouSame && !template.contains("{OUBuildingNumber}")){
				return null;
			}
			if(!ouSame && !template.contains("{OUPropertyRegistrationNumber}")){
				return null;
			}
			if(!ouSame && !template.contains("{OUPostalCode}")){
				return null;
			}

			//standard placeholders
			template =template.replace("{CorporateBodyFullName}", orEmpty(corporateBodyFullName));
			template =template.replace("{Dic}", orEmpty(dic));
			template =template.replace("{Ico}", orEmpty(ico));
			template =template.replace("{IcDph}", orEmpty(icdph));

			//main address
			template =template.replace("{Country}", (physicalAddress==null?"":orEmpty(physicalAddress.getCountry())));
			template =template.replace("{Municipality}", (physicalAddress==null?"":orEmpty(physicalAddress.getMunicipality())));
			template =template.replace("{StreetName}", (physicalAddress==null?"":orEmpty(physicalAddress.getStreetName())));
			template =template.replace("{BuildingNumber}", (physicalAddress==null?"":orEmpty(physicalAddress.getBuildingNumber())));
			template =template.replace("{PropertyRegistrationNumber}", (physicalAddress==null?"":orEmpty(physicalAddress.getPropertyRegistrationNumber())));
			template =template.replace("{PostalCode}", (physicalAddress==null?"":orEmpty(physicalAddress.getPostalCode())));

			//organization address
			template =template.replace("{OUName}", (organizationUnit==null?"":orEmpty(organizationUnit.getOrganizationUnitName())));
			template =template.replace("{OUCountry}", (organizationUnit==null || organizationUnit.getPhysicalAddress()==null?"":orEmpty(organizationUnit.getPhysicalAddress().getCountry())));
			template =template.replace("{OUMunicipality}", (organizationUnit==null || organizationUnit.getPhysicalAddress()==null?"":orEmpty(organizationUnit.getPhysicalAddress().getMunicipality())));
			template =template.replace("{OUStreetName}", (organizationUnit==null || organizationUnit.getPhysicalAddress()==null?"":orEmpty(organizationUnit.getPhysicalAddress().getStreetName())));
			template =template.replace("{OUBuildingNumber}", (organizationUnit==null || organizationUnit.getPhysicalAddress()==null?"":orEmpty(organizationUnit.getPhysicalAddress().getBuildingNumber())));
			template =template.replace("{OUPropertyRegistrationNumber}", (organizationUnit==null || organizationUnit.getPhysicalAddress()==null?"":orEmpty(organizationUnit.getPhysicalAddress().getPropertyRegistrationNumber())));
			template =template.replace("{OUPostalCode}", (organizationUnit==null || organizationUnit.getPhysicalAddress()==null?"":orEmpty(organizationUnit.getPhysicalAddress().getPostalCode())));

			//convert all lines into printer output
			List<String> result = new ArrayList<String>();
			// Each non-empty template line goes to splitText. Blank lines, such as those from
			// "\n\n", are dropped, so a template cannot produce empty rows.
			for(String tmp:template.split("\n")){
				if(!tmp.equals("")){
					printer.splitText(result, tmp, true);
				}
			}

			return result;

		}
		catch(Exception e){
			return null;
		}
	}

	private static String orEmpty(String input){
		if(input == null) return "";
		return input;
	}

	/**
	 * Instances are equal only when the source xml, the parsed flag and every parsed field match
	 * pairwise through Utility.equals.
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
		IdentityData other = (IdentityData) obj;
		if (Utility.equals(corporateBodyFullName, other.corporateBodyFullName) &&
				Utility.equals(dic, other.dic) &&
				Utility.equals(icdph, other.icdph) &&
				Utility.equals(ico, other.ico) &&
				Utility.equals(organizationUnit, other.organizationUnit) &&
				Utility.equals(parsed, other.parsed) &&
				Utility.equals(physicalAddress, other.physicalAddress) &&
				Utility.equals(xml, other.xml)) {
			return true;
		}
		return false;
	}
}
