package sk.renbelix.ekasask.printer.utility;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sk.renbelix.ekasask.printer.AbstractPrinter;

/**
 * Rewriter state is per call: rewrite() replaces the matcher and charset, so one instance must not
 * run two rewrites at once, and group() is only valid from inside replacement().
 */
public abstract class Rewriter  {

    private Pattern pattern;
    private Matcher matcher;
    private Charset currentCharset;
    private String printableText;

    /**
     * Create a new string rewriter.
     * @param pattern the pattern.
     * @param printableText the printable text of the rewritter
     * that will be printed instead the {@code replacement()} method.
     */
    public Rewriter(String pattern, String printableText) {
        this.pattern = Pattern.compile(pattern);
        this.printableText = printableText;        
    }

    /**
     * Get matched group.
     * @param i the matched group; 0 means whole match.
     * @return the matched string or {@code null} if not matched.
     */
    public String group(int i) {
        // Throws if called before any rewrite(), because the matcher is still null.
        return matcher.group(i);
    }

    /**
     * Get current charset.
     * @return the charset of the last rewrite or {@code null} if
     * nothing has been rewritten yet.
     */
    public Charset getCharset() {
        return currentCharset;
    }

    /**
     * Get replacement of the matched content.
     * Inspect matched content using the {@code group()}
     * method and eventually the {@code getCharset()} method.
     * @param printer the abstract printer object.
     * @return the replacement.
     */
    public abstract String replacement(AbstractPrinter printer);

    /**
     * Rewrite the supplied string.
     * Scan the passed content, search for pattern matches and invoke
     * for each match the {@code replacement()} method. Inside it,
     * a subclass implementation can query the matched content using the
     * {@code group()} method. For advanced content type transformations,
     * the used character set can be queried using the
     * {@code getCharset()} method.
     * @param  content the content to be rewritten.
     * @param  charset the current charset.
     * @param  printer the abstract printer object.
     * @return the rewritten content.
     */
    public String rewrite(CharSequence content, Charset charset, AbstractPrinter printer) {
        return rewrite(content,charset,false,printer);
    }
    public String rewrite(CharSequence content, Charset charset, boolean addPrintableText, AbstractPrinter printer) {
        currentCharset = charset;
        matcher = pattern.matcher(content);
        // The capacity is sized to the input as a starting guess, and the buffer grows if the
        // replacements are longer.
        StringBuffer result = new StringBuffer(content.length());
        while (matcher.find()) {
            // An empty replacement copies only the text between the previous match and this one.
            // The real replacement is appended literally afterwards, so '$' and '\' in it are
            // never treated as group references.
            matcher.appendReplacement(result, "");
            if (addPrintableText) {
                result.append(printableText);
            } else {
                result.append(replacement(printer));
            }
        }
        // This copies the text after the last match; with no matches it copies the whole content
        // unchanged.
        matcher.appendTail(result);
        return result.toString();
    }

}
