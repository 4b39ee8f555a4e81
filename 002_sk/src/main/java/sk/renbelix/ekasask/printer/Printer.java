package sk.renbelix.ekasask.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.enumeration.PRINT_ALIGNMENT;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;

public class Printer {
	
	private static final Pattern controlCharPattern;
	
	static {
		// Matches any string containing ASCII 0-31 or DEL (127).
		StringBuilder sb = new StringBuilder();
		sb.append(".*[");
		for (int i=0; i<32; i++) {
			sb.append((char)i);
		}
		sb.append((char)127);
		sb.append("]+.*");
		controlCharPattern = Pattern.compile(sb.toString(), Pattern.DOTALL);
	}
	
	/**
	 * Kontrola, ci retazec neobsahuje ridiace znaky
	 * 
	 * @param printer
	 * @param text
	 * @throws EKasaException
	 */
	public static void validateString(AbstractPrinter printer, String text) throws EKasaException {
		Matcher m = controlCharPattern.matcher(text);
		// Besides control characters, '~' is also rejected with error code 16.
		if (m.matches()) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_ESC);
		}else {
			if (text.indexOf('~') != -1) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_ESC);
		}
	}
	
	public static String replaceEsc(AbstractPrinter printer, String text) throws EKasaException {
		return replaceEsc(printer, text, false);
	}
	


	/**
	 * Zamiena esc sekvencii textov
	 * 
	 * @param text
	 */
	public static String replaceEsc(AbstractPrinter printer, String text, boolean localizationTilde) throws EKasaException {
		return replaceEsc(printer, text, true, localizationTilde);
	}	
	

	/**
	 * The '~' check runs after rewriteEscSequence, so escapes the driver consumes are allowed but
	 * any leftover tilde fails.
	 */
	public static String replaceEsc(AbstractPrinter printer, String text, boolean checkControlChars, boolean localizationTilde) throws EKasaException {
		if (checkControlChars) {
			Matcher m = controlCharPattern.matcher(text);
			if (m.matches()) {
				throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_ESC);
			}
		}

		text = printer.rewriteEscSequence(text, false, localizationTilde);	
		if (checkControlChars) {
			if (text.indexOf('~') != -1) throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_UNSUPPORTED_ESC);
		}
		
		return text;
	}
	

	/**
	 * Pocet tlacitelnych znakov pre tlac cez esc sekvencie. Napr. pre 0x1B znaky napr. odlisneu zmenu fontu sa neratajú
	 * 
	 * @param text
	 */
	public static int getPrintableLength(AbstractPrinter printer, String text, boolean localizationTilde) {
		// Rewrites in the mode that drops escape bytes, so only visible characters are counted for
		// alignment.
		String newText = printer.rewriteEscSequence(text, true, localizationTilde);
		return newText.length();
	}
	
	/**
	 * Zarovnanie textu
	 * 
	 * @param text
	 * @param align
	 */
	public static byte[] alignText(AbstractPrinter printer, String text, PRINT_ALIGNMENT align) throws EKasaException {
		return alignText(printer, text, align, printer.getCharPerRow());
	}	
	
	

	/**
	 * Zarovnanie textu
	 * 
	 * @param text
	 * @param align
	 * @param charPerRow
	 */
	public static byte[] alignText(AbstractPrinter printer, String text, PRINT_ALIGNMENT align, int charPerRow) throws EKasaException {
		return alignText(printer, text, align, charPerRow, false, false);
	}

	
	
	/**
	 * Zarovnanie textu

	 * @param text
	 * @param align
	 * @param charPerRow
	 * @param paddingZerosAfter
	 * @throws EKasaException
	 */
	public static byte[] alignText(AbstractPrinter printer, String text, PRINT_ALIGNMENT align, int charPerRow, boolean paddingZerosAfter, boolean localizationTilde) throws EKasaException {
		int paddingZeros = 0;
		int paddingAfter = 0;

		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();	
			int textLen;

			switch (align) {
			case CENTER:
				textLen = getPrintableLength(printer, text, localizationTilde);
				// Odd slack goes after the text: 10 chars in 15 columns gives 2 before and 3
				// after.
				paddingZeros = (charPerRow-textLen)/2;
				paddingAfter = charPerRow-paddingZeros-textLen;

				break;
			case RIGHT:
				// Text longer than charPerRow gives negative padding, and the loops below then add
				// nothing.
				paddingZeros = charPerRow-getPrintableLength(printer, text, localizationTilde);
				paddingAfter = 0;
				break;
			default: // default is left align
				paddingZeros = 0;
				paddingAfter = charPerRow-getPrintableLength(printer, text, localizationTilde);
				break;
			}

			
			while (paddingZeros > 0) {
				bos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.SPACE));
				paddingZeros--;
			}
			
			bos.write(replaceEsc(printer, text, localizationTilde).getBytes(printer.getCharset()));

			// Trailing padding is written only on request; otherwise left-aligned text is not
			// padded.
			if (paddingZerosAfter) {
				while (paddingAfter > 0) {
					bos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.SPACE));
					paddingAfter--;
				}
			}


			return bos.toByteArray();
		}catch (IOException e) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
	}


	public static void splitText(List<String> result, String text, int charPerRow) {
		splitText(result, text, charPerRow, false);
	}
	
	
	/** Rosplitovanie odsadeneho textu na riadky
	 * 
	 * @param result
	 * @param text
	 * @param charPerRow
	 */
	public static void splitText(List<String> result, String text, int charPerRow, boolean splitByWord) {
		int l = text.length();
		int b = 0;
		// Each full chunk is charPerRow long; with splitByWord it is shortened to end just after
		// the last space, and i is pulled back by the cut amount so the rest starts the next
		// chunk.
		for (int i=0; i<l; i+=charPerRow) {
			if (l-i <= charPerRow) {
				result.add(text.substring(i));
			}else {
				String str = text.substring(i, i+charPerRow);
				if (splitByWord) {
					// ratam zvysok ak text nekonci medzerou
					if (text.charAt(i+charPerRow) != ' ') {
						for (int j=0; j<charPerRow; j++) {
							if (text.charAt(i+charPerRow-j-1) == ' ') {
								str = text.substring(i, i+charPerRow-j);
								b = j;
								break;
							}
						}
					}
				}
				result.add(str);
				i-=b;
				b = 0;
			}
		}
	}

	/**
	 * Formatovanie cisla pre tlac
	 * 
	 * @param number
	 * @param decimals
	 * @param repeat
	 */
	public static String formatNumber(long number, int decimals, int repeat) {
		StringBuilder s = new StringBuilder();
		boolean negative = false;
		if (number < 0) {
			negative = true;
			number = -number;
		}
		if (decimals > 0) {
			// The integer part is cast to int, so values over Integer.MAX_VALUE times the divisor
			// overflow.
			int dec = (int)Math.pow(10, decimals);
			String str = (negative ? "-" : "") + (int)(number / dec);
			// vypocet rozmeru predoslich znakov
			int size = repeat - decimals - 1; // skodna jedno miesto, ktore je na desatinnu ciarku
			if (size <= 0) size = 1;
			s.append(String.format("%" + size + "s", str));
			s.append(".");
			s.append(String.format("%0"+decimals+"d", number % dec));
		}else {
			String str = (negative ? "-" : "") + (int)number;
			s.append(String.format("%"+repeat+"s", str));
		}

		return s.toString();
	}

	/**
	 * Zarovnane cislo vpravo
	 * 
	 * @param number
	 * @param repeat
	 */
	public static String formatNumber(BigDecimal number, int repeat) {
		return String.format("%"+repeat+"s", number.toString());
	}	

	/**
	 * Formatovanie stringu pre tlac
	 * 
	 * @param s
	 * @param repeat
	 * @param leftAlign true -> zarovnanat vlavo
	 */
	public static String formatString(String s, int repeat, boolean leftAlign) {
		return String.format("%" + (leftAlign ? "-" : "") + repeat + "s", s);
	}

	/**
	 * Ziskaj format tabulky itemov fiskalnej pokladnice pre bloky
	 * 
	 * @param printer
	 * @param platca
	 * @throws EKasaException
	 */
	public static String getParagonItemSaleFormat(AbstractPrinter printer, boolean platca) throws EKasaException {
		String format = printer.getParagonItemSaleFormat(platca);
		// The driver format must keep these positional arguments; a VAT payer also needs %7$,
		// otherwise error 13.
		if (!format.contains("%1$") || !format.contains("%2$") || !format.contains("%3$") || !format.contains("%5$") || (platca && !format.contains("%7$"))) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
		return format;
	}
	
	/**
	 * Ziskaj format tabulky itemov fiskalnej pokladnice pre poukazky
	 * 
	 * @param printer
	 * @param platca
	 * @throws EKasaException
	 */
	public static String getParagonItemVoucherFormat(AbstractPrinter printer, boolean platca) throws EKasaException {
		String format = printer.getParagonItemVoucherFormat(platca);
		if (!format.contains("%3$") || !format.contains("%5$") || (platca && !format.contains("%7$"))) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
		return format;
	}

	/**
	 * Format danoveho pren
	 * 
	 * @param printer
	 */
	public static String getVatTableFormat(AbstractPrinter printer) throws EKasaException {
		String format = printer.getVatTableFormat();
		if (!format.contains("%1$") || !format.contains("%2$") || !format.contains("%3$") || !format.contains("%5$")) {
			throw new EKasaException(EKasaException.ERROR_CODE_EKASA_ERROR_PRINT_GENER);
		}
		return format;
	}    
	
	public static final byte[] NON_FISCAL_MARK = "#".getBytes();

}
