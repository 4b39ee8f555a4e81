/*
 * Holds shared Rewriter constants, each pairing two constructor strings with a
 * replacement(printer) override that builds text for the printer passed in. The line-feed and
 * carriage-return rewriters take their text from that printer's own escape sequence, so one
 * constant serves any printer.
 */
package sk.renbelix.ekasask.printer.driver;

import sk.renbelix.ekasask.enumeration.PRINT_SEQUENCE_TYPE;
import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.utility.Rewriter;

/*
 * Extension for the CONTROL SEQUENCE Library
 * TODO: need to fill in the missing functions
 * 
 */
public class PosNetRewriter
{
	public static final Rewriter REWRITER_LF = new Rewriter("(~0A)", "") {
		// Runs on each call, so the result follows whichever printer is passed in rather than
		// being fixed when the constant is created.
		public String replacement(AbstractPrinter printer)
		{
			// The raw escape bytes are decoded with the printer's charset, giving text in the
			// encoding that printer reports.
			return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.LF), printer.getCharset());
		}
	};
	public static final Rewriter REWRITER_CR = new Rewriter("(~0D)", "") {
		public String replacement(AbstractPrinter printer)
		{
			// Works like the line-feed rewriter, but with the CR sequence type.
			return new String(printer.getEscSequence(PRINT_SEQUENCE_TYPE.CR), printer.getCharset());
		}
	};

	/**
	 * Like each constant below, both constructor strings are empty and the replacement is an empty
	 * string for any printer.
	 */
	public static final Rewriter REWRITER_ALIGN_CENTER = new Rewriter("", "") {
		public String replacement(AbstractPrinter printer)
		{
			return "";
		}
	};

	public static final Rewriter DOUBLE_HIGHT = new Rewriter("", "") {
		public String replacement(AbstractPrinter printer)
		{
			return "";
		}
	};

	public static final Rewriter DOUBLE_WIDTH = new Rewriter("", "") {
		public String replacement(AbstractPrinter printer)
		{
			return "";
		}
	};

	public static final Rewriter DOUBLE_SIZE = new Rewriter("", "") {
		public String replacement(AbstractPrinter printer)
		{
			return "";
		}
	};

	public static final Rewriter UNDERLINE = new Rewriter("", "") {
		public String replacement(AbstractPrinter printer)
		{
			return "";
		}
	};

	public static final Rewriter ITALIC = new Rewriter("", "") {
		public String replacement(AbstractPrinter printer)
		{
			return "";
		}
	};

	public static final Rewriter NEGATIVE = new Rewriter("", "") {
		public String replacement(AbstractPrinter printer)
		{
			return "";
		}
	};

	public static final Rewriter X4_SIZE = new Rewriter("", "") {
		public String replacement(AbstractPrinter printer)
		{
			return "";
		}
	};

	public static final Rewriter REWRITER_AMP = new Rewriter("", "") {
		public String replacement(AbstractPrinter printer)
		{
			return "";
		}
	};
	public static final Rewriter REWRITER_DRAWER = new Rewriter("", "") {
		public String replacement(AbstractPrinter printer)
		{
			return "";
		}
	};
}
