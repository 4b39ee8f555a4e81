package sk.renbelix.ekasask.fm.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.ItemBarcode;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.ItemPrintBinary;
import sk.renbelix.ekasask.command.MessageItemInterfaceParagon;
import sk.renbelix.ekasask.command.ReceiptItemContainerReturn;
import sk.renbelix.ekasask.command.ReceiptItemCorrect;
import sk.renbelix.ekasask.command.ReceiptItemDepositReturn;
import sk.renbelix.ekasask.command.ReceiptItemDiscount;
import sk.renbelix.ekasask.command.ReceiptItemReturn;
import sk.renbelix.ekasask.command.ReceiptItemSale;
import sk.renbelix.ekasask.command.ReceiptItemVoucher;
import sk.renbelix.ekasask.enumeration.BARCODE_FONT_SIZE;
import sk.renbelix.ekasask.enumeration.BARCODE_TEXT_POSITION;
import sk.renbelix.ekasask.enumeration.BARCODE_TYPE;
import sk.renbelix.ekasask.enumeration.SPECIAL_REGULATION;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;
import sk.renbelix.ekasask.fm.common.dataverification.PrintDataVerifier;

/** Triedna pre zapuzdrerie informacii o polozke potreby tlace.
 * <p>
 * Z tychto informacii vytvori zoznam tlacovych prikazov pre vytlacenie polozky.
 *
 */
public class ItemModel implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
String description;
	/** textova hodnota celkovej ceny polozky sluziaca pre vypis ticketu */
	String totalPrice;
	/** textova hodnota celkovej ceny polozky (alternativna hodnota).<p>
	 * Default je => <b><code>0.00</code></b>*/
	String totalPriceZ;
	String unitPrice;
	String units;
	String quantity;
	String discountValue;
	String discountRealValue;
	String referenceId;
	String preline;
	String postline;
	char vat;
	int rowNumber;
	int discountType;
	int vatFlag;	
	int paymentFlag;
	private SPECIAL_REGULATION popis0DPH;
	ItemType itemType;
	private Seller seller;
	Object[] nonSpecificParams;
	
	/**
	 * The constant chosen here decides which print commands getPPEKKFormat produces and which
	 * fields it reads.
	 */
	public enum ItemType {
		/** inicializacia polozky typu predajna polozka */
		itemSale,
		/** inicializacia polozky typu vratka */
		itemReturn,
		/** inicializacia polozky typu zaporna */
		itemNegative,
		/** inicializacia polozky typu storno */
		itemVoid,
		/** inicializacia polozky typu zlava */
		itemDiscount,
		/** inicializacia polozky typu zlava na podsumu */
		itemDiscount2,
		/** inicializacia polozky typu podsuma */
		subTotal,
		/** inicializacia polozky typu podsuma so zlavou */
		subTotalDiscount,
		/** inicializacia polozky typu podsuma so zlavou na podsumu */
		subTotalDiscount2,
		/** inicializacia polozky typu tlac informacneho radku */
		printAnnouncement,
		/** inicializacia polozky typu tlac informacneho radku bez rastra */
		printAnnouncementNF,
		/** inicializacia polozky typu vklad */
		deposite,
		/** inicializacia polozky typu vyber */
		withdraw,
		/** inicializacia polozky typu tlac carovey kod */
		printBC,
		/** inicializacia polozky typu poukaz */
		voucher,
		/** inicializacia polozky typu odpocitanej zalohy */
		odpocitanaZaloha,
		/** inicializacia polozky typu binarneho tlace (QR) */
		itemBinaryPrint,
		/** inicializacia polozky typu tlac QR kodu */
		printQR
	}
	
	public ItemModel(Builder builder){
		this.rowNumber=builder.rowNumber;
		this.description=builder.description;
		this.totalPrice=builder.totalPrice;
		this.totalPriceZ=builder.totalPriceZ;
		this.vat=builder.vat;
		this.vatFlag=builder.vatFlag;
		this.paymentFlag=builder.paymentFlag;
		this.unitPrice=builder.unitPrice;
		this.quantity=builder.quantity;
		this.units=builder.units;
		this.discountType=builder.discountType;
		this.discountValue=builder.discountValue;
		this.discountRealValue=builder.discountRealValue;
		this.referenceId=builder.referenceId;
		this.itemType=builder.itemType;
		this.preline=builder.preline;
		this.postline=builder.postline;
		// The array reference is stored as given, so later changes to the caller's array show up
		// here.
		this.nonSpecificParams=builder.nonSpecificParams;
		this.popis0DPH=builder.popis0DPH;
		this.seller=builder.seller;
	}
	
	//set
	/** Nastavi popis 0% DPH vo vypise pre polozku.
	 * @param popis0dph - popis osobitneho napdoveho zakladu oslobodenia od DPH pre polozku
	 */
	public void setPopis0DPH(SPECIAL_REGULATION popis0dph) {
		popis0DPH = popis0dph;
	}
	
	public void setSeller(Seller seller) {
		this.seller = seller;
	}
	
	//get
	public String getDescription() {
		return description;
	}
	public String getTotalPrice() {
		return totalPrice;
	}
	/** vrati alternativnu celkovu cenu polozky.
	 * <p>
	 * Defaultna hodnota je => <b><code>0.00</code></b>
	 * @return vrati alternativnu celkovu cenu
	 */
	public String getTotalPriceZ() {
		return totalPriceZ;
	}
	public String getUnitPrice() {
		return unitPrice;
	}
	public String getUnits() {
		return units;
	}
	public String getQuantity() {
		return quantity;
	}
	public String getDiscountValue() {
		return discountValue;
	}
	public String getDiscountRealValue() {
		return discountRealValue;
	}
	public String getReferenceId() {
		return referenceId;
	}
	public String getPreline() {
		return preline;
	}
	public String getPostline() {
		return postline;
	}
	public char getVat() {
		return vat;
	}
	public int getRowNumber() {
		return rowNumber;
	}
	public int getDiscountType() {
		return discountType;
	}
	public int getVatFlag() {
		return vatFlag;
	}
	public int getPaymentFlag() {
		return paymentFlag;
	}
	/** vrati popis osobitneho napdoveho zakladu oslobodenia od DPH pre polozku.
	 * @return vrati popis osobitneho napdoveho zakladu oslobodenia od DPH pre polozku
	 */
	public SPECIAL_REGULATION getPopis0DPH() {
		return popis0DPH;
	}	
	public ItemType getItemType() {
		return itemType;
	}
	public Seller getSeller() {
		return seller;
	}
	/** vrati doplnkove parametre pre niektore tlacove prikazy (ciarovy kod, poukaz). */
	public Object[] getNonSpecificParams() {
		return nonSpecificParams;
	}
	
	/** Vytvori zo zapuzdrenych informacii polozky typu Message pre zaradenie do tlace ticketu.
	 * @param	emailed	- priznak odoslania e-mailom
	 * @param	rowCount	- udava sirku ticket
	 * @return	polozky zname ako <i>MessageItemInterfaceParagon</i>, pri neznamom type <code>null</code>
	 * @throws sk.renbelix.ekasask.EKasaException - ak spracovanie parametru bude mat neocakavany/nezmyselny format */
	public ArrayList<MessageItemInterfaceParagon> getPPEKKFormat(boolean emailed, int rowCount, PPEKK ppekk) throws EKasaException {
		
		ArrayList<MessageItemInterfaceParagon> items = new ArrayList<>();
		
		// A null itemType throws NullPointerException here. Every ItemType constant has a case, so
		// the null return in default is reached only if a constant is added without a case.
		// Callers must tell a null result apart from an empty list.
		switch (itemType){
			
		case itemSale:
			// The preline is added before the item and the postline after it, so the list order is
			// the print order. A null preline or postline is skipped.
			if (preline!=null){
				items.add(ItemPrint.getInstance(preline));
			}
			items.add(ReceiptItemSale.getInstance(description,
					new BigDecimal(unitPrice),
					new BigDecimal(quantity),
					units,
					getValueInCents(totalPrice),
					getVATLevel(vat),
					seller.getSeller(),
					popis0DPH));
			if (postline!=null){items.add(ItemPrint.getInstance(postline));}
			break;
			
		case itemReturn:
			if (preline!=null){items.add(ItemPrint.getInstance(preline));}
			items.add(ReceiptItemReturn.getInstance(description,
					new BigDecimal(unitPrice),
					new BigDecimal(quantity),
					units,
					getValueInCents(totalPrice),
					getVATLevel(vat),
					referenceId,
					seller.getSeller(),
					popis0DPH));
			if (postline!=null){items.add(ItemPrint.getInstance(postline));}
			break;
				
		case itemNegative:
			if (preline!=null){items.add(ItemPrint.getInstance(preline));}
			items.add(ReceiptItemContainerReturn.getInstance(description,
					new BigDecimal(unitPrice),
					new BigDecimal(quantity),
					units,
					getValueInCents(totalPrice),
					getVATLevel(vat),
					seller.getSeller(),
					popis0DPH));
			if (postline!=null){items.add(ItemPrint.getInstance(postline));}
			break;
			
		case itemVoid:
			if (preline!=null){items.add(ItemPrint.getInstance(preline));}
			items.add(ReceiptItemCorrect.getInstance(description,
					new BigDecimal(unitPrice),
					new BigDecimal(quantity),
					units,
					getValueInCents(totalPrice),
					getVATLevel(vat),
					referenceId,
					seller.getSeller(),
					popis0DPH));
			if (postline!=null){items.add(ItemPrint.getInstance(postline));}
			break;
			
		case itemDiscount:
		case itemDiscount2:
			if (preline!=null){items.add(ItemPrint.getInstance(preline));}
			switch (discountType){
			// Types 0 and 2 keep the sign of discountRealValue as given. Any other discountType
			// adds no discount line, but the preline and postline are still added.
			case 0: case 2:
				items.add(ReceiptItemDiscount.getInstance(description,
						BigDecimal.ONE,
						getValueInCents(discountRealValue),
						getVATLevel(vat),
						seller.getSeller(),
						popis0DPH));
				break;
			// Types 1 and 3 always give a negative amount. Even when discountRealValue already
			// holds a minus, "--5.00" still contains "-", so both signs are stripped and one is
			// reapplied.
			case 1: case 3:
				items.add(ReceiptItemDiscount.getInstance(description,
						BigDecimal.ONE,
						getValueInCents("-"+discountRealValue),
						getVATLevel(vat),
						seller.getSeller(),
						popis0DPH));
				break;
			}
			if (postline!=null){items.add(ItemPrint.getInstance(postline));}
			break;		
			
		// Subtotal discounts produce the same discount line as item discounts, but they never
		// print preline or postline.
		case subTotalDiscount:
		case subTotalDiscount2:
			switch (discountType){
			case 0: case 2:
				items.add(ReceiptItemDiscount.getInstance(description,
						BigDecimal.ONE,
						getValueInCents(discountRealValue),
						getVATLevel(vat),
						seller.getSeller(),
						popis0DPH));
				break;
			case 1: case 3:
				items.add(ReceiptItemDiscount.getInstance(description,
						BigDecimal.ONE,
						getValueInCents("-"+discountRealValue),
						getVATLevel(vat),
						seller.getSeller(),
						popis0DPH));
				break;
			}
			break;
		
		case subTotal:
			switch (vatFlag){
			// Column widths add up to rowCount: 20 for the description, rowCount-24 for the price
			// right-aligned, and 4 for the flag. For example, rowCount 40 gives 20+16+4. rowCount
			// must be above 24, or the format pattern is invalid and String.format throws. A
			// vatFlag other than 0 or 1 adds nothing.
			case 0: items.add(ItemPrint.getInstance(String.format("%-20s%"+(rowCount-24)+"s%-4s",description, totalPrice, ""))); break;
			case 1: items.add(ItemPrint.getInstance(String.format("%-20s%"+(rowCount-24)+"s%-4s",description, totalPrice, "@"))); break;
			}
			break;
			
		case printAnnouncement:	case printAnnouncementNF: items.add(ItemPrint.getInstance(description)); break;
		// "%02d " takes 3 characters and the description 20, so the amount gets rowCount-23. For
		// example, 40 gives 3+20+17. With the default paymentFlag 16 the line starts with "16 ".
		// The minus is prepended as text, so a totalPrice that is already negative shows "--".
		case withdraw:			items.add(ItemPrint.getInstance(String.format("%02d %-20s%"+(rowCount-23)+"s",paymentFlag, description,"-"+totalPrice))); break;
		case deposite:			items.add(ItemPrint.getInstance(String.format("%02d %-20s%"+(rowCount-23)+"s",paymentFlag, description,totalPrice))); break;
		case printBC:			
			// nonSpecificParams must hold, in this order, a barcode type, a text position, a font
			// size and two Integers. A missing entry throws ArrayIndexOutOfBoundsException, a
			// wrong type throws ClassCastException, and a null int entry throws
			// NullPointerException.
			items.add(ItemBarcode.getInstance(description,
					(BARCODE_TYPE)nonSpecificParams[0],
					(BARCODE_TEXT_POSITION)nonSpecificParams[1],
					(BARCODE_FONT_SIZE)nonSpecificParams[2],
					(int)nonSpecificParams[3],
					(int)nonSpecificParams[4]));
			break;
		case voucher:
			// For vouchers, nonSpecificParams[0] must be a String. A null array throws
			// NullPointerException.
			items.add(ReceiptItemVoucher.getInstance(description, new BigDecimal(quantity),
					getValueInCents(totalPrice), getVATLevel(vat),(String)nonSpecificParams[0]));
			break;
		case odpocitanaZaloha:
			items.add(ReceiptItemDepositReturn.getInstance(description,
					new BigDecimal(unitPrice.replace("-", "")),
					new BigDecimal(quantity),
					units,
					getValueInCents(totalPrice),
					getVATLevel(vat),
					seller.getSeller(),
					popis0DPH));
			break;
		case itemBinaryPrint:
		case printQR:
			// popis obsahuje tlacove data ako hex retazec, k nim sa prida podpis
			items.add(ItemPrintBinary.getInstance(hexStringToByteArray(description),
					PrintDataVerifier.signData(hexStringToByteArray(description))));
			break;
		default: return null;
		}		
		return items;
	}

	
	//////////////////////////////////////////////////////////////////////////////////////
	//		POMOCNE METODY																//
	//////////////////////////////////////////////////////////////////////////////////////

	private byte[] hexStringToByteArray(String s) {
	    // Each pair of hex characters becomes one byte, so "0A1F" gives {0x0A, 0x1F}. An odd
	    // length throws StringIndexOutOfBoundsException on the last pair. A non-hex character
	    // makes Character.digit return -1, which produces a wrong byte without any error.
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	/**
	 * Converts a decimal string to a whole number of cents. Any minus sign anywhere is stripped
	 * and then applied to the result, so "12.50" and "-12.50" give 1250 and -1250. A one-digit
	 * fraction is scaled by ten: "12.5" gives 1250 and "0.5" gives 50. A whole number is scaled by
	 * a hundred: "12" gives 1200. Input that is not a number throws NumberFormatException.
	 */
	private long getValueInCents(String value){
		boolean negative = false;
		if (value.contains("-")){
			negative = true;
			value = value.replace("-", "");
		}		
		String [] parcials = value.split("\\.");
		switch (parcials.length) {
		case 1: return (Long.parseLong(negative?"-"+parcials[0]:parcials[0]))*100L;
		case 2: 
			// When the whole part is zero, only the fraction is parsed. This keeps a leading zero
			// out of the number, so "0.05" gives 5.
			if (Long.parseLong(parcials[0])==0){
				if (parcials[1].length()==1){
					return Long.parseLong(negative?"-"+parcials[1]:parcials[1])*10L;
				} else {
					return Long.parseLong(negative?"-"+parcials[1]:parcials[1]);
				}
			} else {
				if (parcials[1].length()==1){
					return Long.parseLong(negative?"-"+value.replace(".", ""):value.replace(".", ""))*10L;
				} else {
					return Long.parseLong(negative?"-"+value.replace(".", ""):value.replace(".", ""));
				}
			}
		// Reached only when the string holds more than one dot. All dots are removed and the rest
		// is read as cents.
		default: return Long.parseLong(negative?"-"+value.replace(".", ""):value.replace(".", ""));
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	//		POMOCNE ENUM																//
	//////////////////////////////////////////////////////////////////////////////////////
	
    private VAT_LEVEL getVATLevel(char vat){
    	
    	// Any letter not listed, including lowercase, falls back to VAT_LEVEL.A without an error.
    	switch (vat) {
    		case 'A': return VAT_LEVEL.A;
			case 'B': return VAT_LEVEL.B;
			case 'C': return VAT_LEVEL.C;
			case 'D': return VAT_LEVEL.D;
    		case 'E': return VAT_LEVEL.E;
    		case 'F': return VAT_LEVEL.F;
    		case 'G': return VAT_LEVEL.G;
    		case 'H': return VAT_LEVEL.H;
			case 'X': return VAT_LEVEL.X;
			default: return VAT_LEVEL.A;
		}
    }
	///////////////////////////////////////////////////////////////////////////////////
	///	BUILDER																	///
	///																			///
	/** Pomocna trieda implementujuca *Builder pattern* pre 
	 * jednoduchsie a prehladnejsie vytvarnie instancie 
	 * triedy *ItemModel*.
	 * */	
	public static class Builder {
		
		/**
		 * These defaults make build() usable with no setters called. The item is then a sale of
		 * quantity 1.000 at 0.00 under VAT level A, with paymentFlag 16.
		 */
		String description = ""; String totalPrice = "0.00"; String totalPriceZ = "0.00"; String unitPrice = "0.00"; String units = ""; String quantity = "1.000"; String discountValue = "0.00"; String discountRealValue = "0.00";		
		String referenceId = null; String preline = null; String postline = null;
		char vat = 'A';
		int rowNumber = 0, discountType = 0, vatFlag = 0, paymentFlag = 16;
		ItemType itemType = ItemType.itemSale;
		Object[] nonSpecificParams;
		/**
		 * Each Builder gets its own Seller. A Builder reused for several builds passes that same
		 * Seller object to every model it creates.
		 */
		Seller seller = new Seller();
		SPECIAL_REGULATION popis0DPH = SPECIAL_REGULATION.NONE;
		
		/**	Nastavi predajcu polozky.
		*	@param 	seller predajca
		* 	@return builder instacia triedy */		
		public Builder setSeller(Seller seller) {
			this.seller = seller;
			return this;
		}
		/** Nastavi popis 0% DPH vo vypise pre polozku.
		 * @param popis0DPH - popis osobitneho napdoveho zakladu oslobodenia od DPH pre polozku
		 * @return builder instacia triedy
		 */
		public Builder setPopis0DPH(SPECIAL_REGULATION popis0DPH) {
			this.popis0DPH = popis0DPH;
			return this;
		}
		/** Nastavi doplnkove parametre pre niektore tlacove prikazy (ciarovy kod, poukaz).
		*	@param 	params doplnkove parametre
		* 	@return builder instacia triedy */		
		public Builder setNonSpecificParams(Object[] params) {
			this.nonSpecificParams = params;
			return this;
		}
		/**	Nastavi platabny prostriedok (pouziva sa pri vklade/vybere).
		*	@param 	paymentFlag udane poradovo cislo platabneho prostriedku
		* 	@return builder instacia triedy */	
		public Builder setPaymentFlag (int paymentFlag){
			this.paymentFlag = paymentFlag;
			return this;
		}
		/**	Nastavi hlacku, ktora sa vytlaci pred polozkou/podsumou/zlavnou a pod.
		*	@param 	preline vypisovana hlacka pred polozkou
		* 	@return builder instacia triedy */	
		public Builder setPreline(String preline){
			this.preline = preline;
			return this;
		}
		/**	Nastavi hlacku, ktora sa vytlaci za polozkou/podsumou/zlavnou a pod.
		*	@param 	postline vypisovana hlacka za polozkou
		* 	@return builder instacia triedy */	
		public Builder setPostline(String postline){
			this.postline = postline;
			return this;
		}
		/**	Nastavi priznak DPH (pri podsume hodnota 1 prida znak @).
		*	@param 	vatFlag priznak DPH
		* 	@return builder instacia triedy */	
		public Builder setVatFlag (int vatFlag){
			this.vatFlag = vatFlag;
			return this;
		}
		/**	Nastavi realnu hodnotu zlavy (pouziva sa pri zlave na polozku a podsumu).
		*	@param 	discountRealValue udana realna hodnota zlavy
		* 	@return builder instacia triedy */	
		public Builder setDiscountRealValue (String discountRealValue){
			this.discountRealValue = discountRealValue;
			return this;
		}
		/**	Nastavi referencnu hodnotu (pouziva sa pri storne/vratke).
		*	@param 	referenceId udana referencna hodnota
		* 	@return builder instacia triedy */	
		public Builder setReferenceId (String referenceId){
			this.referenceId = referenceId;
			return this;
		}
		/**	Nastavi alternativnu celkovu cenu polozky.
		*	@param 	totalPriceZ udava alternativnu celkovu cenu polozky
		* 	@return builder instacia triedy */	
		public Builder setTotalPriceZ (String totalPriceZ){
			this.totalPriceZ = totalPriceZ;
			return this;
		}
		/**	Nastavi typ zlavy (pouziva sa vo vyppise zliav).
		*	@param 	discountType udava typ zlavy
		* 	@return builder instacia triedy */		
		public Builder setDiscountType(int discountType){
			this.discountType = discountType;
			return this;
		}
		/**	Nastavi hodnotu zlavy polozky/podsumy.
		*	@param 	discountValue udava hodnotu zlavy
		* 	@return builder instacia triedy */	
		public Builder setDiscountValue(String discountValue){
			this.discountValue = discountValue;
			return this;
		}
		/**	Nastavi typ polozky
		*	@param 	itemType typ polozky
		* 	@return builder instacia triedy */		
		public Builder setItemType(ItemType itemType){
			this.itemType = itemType;
			return this;
		}
		/**	Nastavi riadkove cislo pre volne texty
		*	@param 	rowNumber Riadkove cislo
		* 	@return builder instacia triedy */
		public Builder setRow(int rowNumber){
			this.rowNumber = rowNumber;
			return this;
		}		
		/**	Nastavi popis polozky
		*	@param 	description popis polozky
		* 	@return builder instacia triedy */
		public Builder setDescription(String description){
			this.description = description;
			return this;
		}
		/**	Nastavi celkovu cenu polozky
		*	@param 	totalPrice celkova cena polozky
		* 	@return builder instacia triedy */
		public Builder setTotalPrice(String totalPrice){
			this.totalPrice = totalPrice;
			return this;
		}
		/**	Nastavi sadzbu DPH polozky
		*	@param 	vat pismeno danovej sadzby
		* 	@return builder instacia triedy */
		public Builder setVat(char vat){
			this.vat = vat;
			return this;
		}
		/**	Nastavi cenu za jednotku
		*	@param 	unitPrice jednotkova cena
		* 	@return builder instacia triedy */
		public Builder setUnitPrice(String unitPrice){
			this.unitPrice = unitPrice;
			return this;
		}
		/**	Nastavi mnozstvo
		*	@param 	quantity mnozstvo
		* 	@return builder instacia triedy */
		public Builder setQuantity(String quantity){
			this.quantity = quantity;
			return this;
		}
		/**	Nastavi mernu jednotku
		*	@param 	units merna jednotka polozky
		* 	@return builder instacia triedy */
		public Builder setUnits(String units){
			this.units = units;
			return this;
		}
		/** Metoda ktora vytvori instanciu polozky.
		 * @return ItemModel
		 */
		public ItemModel build() {
			return new ItemModel(this);
		}
	}
}
