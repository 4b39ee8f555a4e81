/*
 * Adds two slip-station rules to the TM-T88V rewriter set. Each regex matches a neutral ~HH
 * marker, and replacement builds the raw characters.
 */
package sk.renbelix.ekasask.printer.driver;

import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.utility.Rewriter;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu TM-H6000
 */
public class TMH6000Rewriter extends TMT88VRewriter {
	/**
	 * Vyber papiera pre tlac (pokladnicny / slip) <br>ESC+c+0+n
	 */
	public static final Rewriter REWRITER_SLIP = new Rewriter("(~1B~63~30~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			// The parameter is the last two hex digits of the match. For example, ~1B~63~30~04
			// gives 04, which becomes the single character 0x04 in the rewriter's charset.
			String ch = tmp.substring(tmp.length() - 2);
			String nCh = new String(new byte[] { (byte)Integer.parseInt(ch, 16) }, this.getCharset());
			return new StringBuilder().append('\u001b').append('c').append('0').append(nCh).toString();
		}
	};

	/**
	 * Standardny mod <br>ESC+S
	 */
	public static final Rewriter STANDARD_MODE = new Rewriter("(~1B~53)", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			return "\u001bS";
		}
	};
}
