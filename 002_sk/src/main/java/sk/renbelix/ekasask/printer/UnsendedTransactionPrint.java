package sk.renbelix.ekasask.printer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKKSetup;
import sk.renbelix.ekasask.db.DbTransactionStatusFetchListenerInterface;
import sk.renbelix.ekasask.db.TransactionStatus;
import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;

/**
 * Tlac vysledkov zaslanych transakcii<br/>
 * - tlac nepotvrdenych transakcii (polozka unsend_report)
 * 
 * Text v poli unsend_report sa rozdeli na riadky podla znaku \n a kazdy riadok
 * sa zalomi na pocet znakov na riadok tlaciarne. Ak ma transakcia QR kod, vytlaci sa za textom.
 */
public class UnsendedTransactionPrint implements DbTransactionStatusFetchListenerInterface {
	
	/**
	 * Accumulates header, text and QR output across every record passed to onNextRecord; getData
	 * returns everything written so far.
	 */
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();
	private AbstractPrinter printer;
	private PPEKKSetup configuration;
	
	/**
	 *  Kontruktor na vytvorenie tlace
	 * @param printer tlaciarna pre formatovanie textu
	 * @param configuration main configuration
	 * @param header data zapisane na zaciatok vystupu
	 */
	public UnsendedTransactionPrint(AbstractPrinter printer, PPEKKSetup configuration, byte[] header) throws EKasaException {
		try {
			this.printer = printer;
			this.configuration = configuration;
			// Any failure while writing the header is rethrown as EKasaException with code 13, the
			// same code onNextRecord uses.
			baos.write(header);
		} catch (Exception e) {
			throw new EKasaException(13L, e);
		}
	}

	@Override
	public void onNextRecord(TransactionStatus transactionStatus)
			throws EKasaException {
		try {
			// Each row of the report is wrapped to this width before it is written.
			int chars = printer.getCharPerRow();
			// nahrada null za prazdnu hodnotu
			String unresent_report = (transactionStatus.getUnsendReport() == null)?"":transactionStatus.getUnsendReport();
			// vyber jednotlivych riadkov
			String[] rows = unresent_report.split("\n");
			// A null report becomes "", and splitting "" gives one empty row. Trailing empty rows
			// are dropped by split, so "a\n\n" yields only "a".
			for (String text : rows) {
				List<String> lines = new ArrayList<>();
				Printer.splitText(lines, text, chars);
				for (String line : lines) {
					// Escape markers are replaced before encoding, so the printer's charset must
					// be able to represent every resulting character.
					baos.write(Printer.replaceEsc(printer, line).getBytes(printer.getCharset()));
					baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
				}
			}			
			// An extra line break after the last row separates this record's text from its QR code
			// or from the next record.
			baos.write(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CRLF));
			// tlac QR kodu, ak je k dispozicii
			if(transactionStatus.getQrCode()!=null && !transactionStatus.getQrCode().equals(""))
				Printer1.generQRCode(
						printer,
						configuration,
						baos,
						0, 
			 			false,
						null, 
						null, 
						null, 
						transactionStatus.getQrCode(), true);
		} catch (Exception e) {
			// Output written before the failure stays in baos, so getData can return a partially
			// written record.
			throw new EKasaException(13L, e);
		}
		
	}
	
	/**
	 * Vrati pole bytov s pripravenym vystupom tlace
	 */
	public byte[] getData() {
		return baos.toByteArray();
	}
}
