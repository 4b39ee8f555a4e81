package sk.renbelix.ekasask.client.packet;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.PPEKK;
import sk.renbelix.ekasask.command.InvalidReceipt;
import sk.renbelix.ekasask.command.ItemPrint;
import sk.renbelix.ekasask.command.ReceiptItemSale;
import sk.renbelix.ekasask.enumeration.VAT_LEVEL;

public class TestReceiptRequest extends AbstractPacketRequest {
	/** Príkaz pre tlač testovacieho dokladu */
	public static final byte[] COMMAND = { (byte) 0x01, (byte) 0x12 };
	
	/** Parameter určujúci dátum, ktorý sa má nastaviť na rozhraní */
	public static final String PARAMETER_DATE = "Date";
	
	private TestReceiptRequest(long ppekkId) {
		super(ppekkId);

		// The default is the current time in the argument form of the Unix date command
		// (MMddHHmmyyyy.ss). A packet without Date therefore sets the clock to the server's own
		// time.
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmyyyy.ss");
		data.put(PARAMETER_DATE, sdf.format(new Date()));
	}

	/** Vráti TestReceiptRequest */
	public static TestReceiptRequest getInstance(long ppekkId) {
		TestReceiptRequest r = new TestReceiptRequest(ppekkId);
		return r;
	}

	/** Vráti TestReceiptRequest z parametra packeta */
	public static TestReceiptRequest getInstance(long ppekkId, byte[] data) {
		TestReceiptRequest r = new TestReceiptRequest(ppekkId);
		r.deserializeParam(data);
		return r;
	}

	@Override
	public AbstractPacketResponse process() {
		TestReceiptResponse response = new TestReceiptResponse(ppekkId);
		try {
			PPEKK ppekk = PPEKK.install(ppekkId, "AA1"); // TODO ID autentifikácie
			if(ppekk == null) {
				response.setErrorCode(2);
				return response;
			}
			
			/* Nastavenie dátumu */
			String dateArgument = formatDateArgument(data.get(PARAMETER_DATE));
			// Only a value that parses completely in that format reaches date; anything else skips
			// the clock change. The process is started but not waited for.
			if(dateArgument != null) {
				Runtime.getRuntime().exec(new String[] { "date", dateArgument });
			}
			
			/* Vytvorenie nefiškálneho dokladu */
			InvalidReceipt receipt = InvalidReceipt.getInstance();
			Date date = new Date();
			receipt.setCreateDate(date); // Dátum a čas generovania dokladu
			receipt.setIssueDate(date); // Dátum a čas vystavenia dokladu
			// Amounts are in cents. Base 9.47 + VAT 1.89 = 11.36, which equals the item totals
			// 2.46 + 8.90.
			receipt.setBasicVatAmount(189); // Dph z plnej sadzby v hodnote 1,89
			receipt.setTaxBaseBasic(947); // Plná sadzba v hodnote 9,47
			
			/* Vytvorenie položiek */
			ReceiptItemSale item = ReceiptItemSale.getInstance(
					"Testovacia položka 1",
					new BigDecimal("1.23"),
					new BigDecimal(2),
					"x",
					246, // 2x 1.23 = 2.46
					VAT_LEVEL.A);
			receipt.addItem(item); // Pridanie položky
			ReceiptItemSale item2 = ReceiptItemSale.getInstance(
					"Testovacia položka 2",
					new BigDecimal("0.89"),
					new BigDecimal(10),
					"x",
					890, // 10x 0.89 = 8.90
					VAT_LEVEL.A);
			receipt.addItem(item2); // Pridanie položky
			
			/* Tlačiť formátovaný text */
			int charPerRow = ppekk.getPrinter().getCharPerRow();

			String text = "Hotovosť EUR ";
			// Right-aligns the amount to width charPerRow - text.length(). For example, 32 - 13 =
			// 19, so the line fills exactly one printer row.
			ItemPrint payment = ItemPrint.getInstance(text + String.format("%1$" + (charPerRow - text.length()) + "s", "15.00"));
			receipt.addPayment(payment);

			text = "Vrátené EUR ";
			// Change 3.64 = paid 15.00 - total 11.36.
			payment = ItemPrint.getInstance(text + String.format("%1$" + (charPerRow - text.length()) + "s", "3.64"));
			receipt.addPayment(payment);
			
			/* Odoslanie nefiškálneho dokladu do pokladne */
			ppekk.process(receipt);

			response.setErrorCode(0);

		} catch (IOException e) {
			// Here an IOException comes from starting the date process.
			response.setErrorCode(3);
			response.setErrorCodeEkasa(-1111111);
			
		} catch (EKasaException e) {
			response.setErrorCode(3);
			response.setErrorCodeEkasa(e.getErrorCode());
		}
		return response;
	}
	
	/** Vráti dátum vo formáte príkazu date, alebo null ak hodnota nie je v tomto formáte */
	private static String formatDateArgument(String value) {
		if(value == null) {
			return null;
		}
		// Non-lenient parsing rejects out-of-range fields such as month 13, and the index check
		// rejects trailing characters. Formatting the parsed value again hands date a normalized
		// string.
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmyyyy.ss");
		sdf.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date parsed = sdf.parse(value, position);
		if(parsed == null || position.getIndex() != value.length()) {
			return null;
		}
		return sdf.format(parsed);
	}

	@Override
	public byte[] getCommand() {
		return COMMAND;
	}

}
