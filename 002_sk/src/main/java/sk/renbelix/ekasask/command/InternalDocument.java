/*
 * Builds an internal document from print, barcode and binary items. addItem filters the item
 * types. print writes an optional header logo, then each item in insertion order, passing the row
 * count from one to the next. printLogoFooter adds an optional footer logo. printFooter adds
 * nothing and validate checks nothing.
 */
package sk.renbelix.ekasask.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import root.case_.if_;

import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.for_;
import sk.renbelix.ekasask.printer.AbstractPrinter;

public class InternalDocument extends AbstractCommand implements PrintInterface {
	private List<MessageItemInterfaceParagon> items = new ArrayList<MessageItemInterfaceParagon>();
	/**
	 * Logo image numbers: 0, the default, or any negative value means no logo.
	 */
	private int logoHeader = 0;
	private int logoFooter = 0;
	private boolean autoCutter = true;

	private InternalDocument() {
	}

	public static InternalDocument getInstance() {
		return new InternalDocument();
	}

	public void setLogoHeader(int imageNumber) {
		this.logoHeader = imageNumber;
	}

	public int getLogoHeader() {
		return logoHeader;
	}

	public void setLogoFooter(int imageNumber) {
		this.logoFooter = imageNumber;
	}

	public int getLogoFooter() {
		return logoFooter;
	}

	/**
	 * Only ItemPrint, ItemBarcode and ItemPrintBinary instances are kept. Anything else, including
	 * null, throws code 5.
	 */
	public void addItem(MessageItemInterfaceParagon item) throws EKasaException {
		if ((item instanceof ItemPrint) || (item instanceof ItemBarcode) || (item instanceof ItemPrintBinary))
			items.add(item);
		else
			throw new EKasaException(5);
	}

	public final int print(String departmentName, AbstractPrinter printer, if_ configuration, long docNumber,
			ByteArrayOutputStream dataStream, int row) throws EKasaException {
		try {
			if (logoHeader > 0) {
				dataStream.write(printer.printNvImage(logoHeader));
			}
			// Each item gets an empty mark, offlineSend false and the INTERNAL_DOCUMENT section,
			// so ItemPrint adds no padding or mark here. Each returned row feeds the next item:
			// starting at 2, two text items end at 4.
			for (int i = 0, l = items.size(); i < l; i++) {
				row = items.get(i).print(printer, configuration, dataStream, row, "", false,
						MessageItemInterface.SECTION_TYPE.INTERNAL_DOCUMENT);
			}
			return row;
		} catch (IOException ex) {
			throw new EKasaException(13);
		}
	}

	public final int printFooter(AbstractPrinter printer, if_ configuration, ByteArrayOutputStream dataStream, int row,
			String uid, String pkp, String okp, String qrCode) throws EKasaException {
		return row;
	}

	public final void printLogoFooter(AbstractPrinter printer, ByteArrayOutputStream dataStream) throws EKasaException {
		try {
			if (logoFooter <= 0)
				return;
			dataStream.write(printer.printNvImage(logoFooter));
		} catch (IOException ex) {
			throw new EKasaException(13);
		}
	}

	public void setAutoCutter(boolean autoCutter) {
		this.autoCutter = autoCutter;
	}

	public final boolean isAutoCutter() {
		return autoCutter;
	}

	@Override
	public final void validate(for_ configuration) throws EKasaException {
	}
}
