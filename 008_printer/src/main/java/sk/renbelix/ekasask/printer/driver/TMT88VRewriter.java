package sk.renbelix.ekasask.printer.driver;

import sk.renbelix.ekasask.printer.AbstractPrinter;
import sk.renbelix.ekasask.printer.utility.Rewriter;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu TM-T88V
 */
public class TMT88VRewriter extends GimexRewriter {
	/**
	 * Dvojnasobna sirka a vyska <br>GS+!+n
	 */
	public static final Rewriter REWRITER_DOUBLE_WIDTH_HEIGHT_GS = new Rewriter("(~1D~21~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			String ch = tmp.substring(tmp.length() - 2);
			String nCh = new String(new byte[] { (byte)Integer.parseInt(ch, 16) }, this.getCharset());
			return new StringBuilder().append('\u001d').append('!').append(nCh).toString();
		}
	};

	/**
	 * Zarovnanie <br>ESC+a+n (n: 0-1)
	 */
	public static final Rewriter REWRITER_ALIGNMENT = new Rewriter("(~1B~61~(00|01))", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			String ch = tmp.substring(tmp.length() - 2);
			String nCh = new String(new byte[] { (byte)Integer.parseInt(ch, 16) }, this.getCharset());
			return new StringBuilder().append('\u001b').append('a').append(nCh).toString();
		}
	};

	/**
	 * QR uroven korekcie <br>GS+(+k+03+00+1+E+n (n: 30-31)
	 */
	public static final Rewriter REWRITER_QR_CORRECTION_LEVEL = new Rewriter("(~1D~28~6B~03~00~31~45~(30|31))", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			String ch = tmp.substring(tmp.length() - 2);
			String nCh = new String(new byte[] { (byte)Integer.parseInt(ch, 16) }, this.getCharset());
			return new StringBuilder().append("\u001d(k\u0003\u00001E").append(nCh).toString();
		}
	};

	/**
	 * QR velkost modulu <br>GS+(+k+03+00+1+C+n
	 */
	public static final Rewriter REWRITER_QR_SIZE = new Rewriter("(~1D~28~6B~03~00~31~43~[0-9A-F]{2})", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			String ch = tmp.substring(tmp.length() - 2);
			String nCh = new String(new byte[] { (byte)Integer.parseInt(ch, 16) }, this.getCharset());
			return new StringBuilder().append("\u001d(k\u0003\u00001C").append(nCh).toString();
		}
	};

	/**
	 * Tlac ulozeneho QR kodu <br>GS+(+k+03+00+1+Q+0
	 */
	public static final Rewriter REWRITER_QR_PRINT = new Rewriter("(~1D~28~6B~03~00~31~51~30)", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			return "\u001d(k\u0003\u00001Q0";
		}
	};

	/**
	 * Data QR kodu medzi ~QRCODESTART a ~QRCODESTOP <br>GS+(+k+pL+pH+1+P+0+data
	 */
	public static final Rewriter REWRITER_QR_DATA = new Rewriter("(~QRCODESTART[\\x00-\\xFF]{1,3000}?~QRCODESTOP)", "") {
		@Override
		public String replacement(AbstractPrinter printer) {
			String tmp = group(1);
			String data = tmp.substring("~QRCODESTART".length(), tmp.length() - "~QRCODESTOP".length());
			// pL pH count the data plus the three bytes '1', 'P', '0', low byte first
			int len = data.length() + 3;
			String pL = new String(new byte[] { (byte)(len & 0xFF) }, this.getCharset());
			String pH = new String(new byte[] { (byte)((len >> 8) & 0xFF) }, this.getCharset());
			return new StringBuilder().append("\u001d(k").append(pL).append(pH).append("1P0").append(data).toString();
		}
	};
}
