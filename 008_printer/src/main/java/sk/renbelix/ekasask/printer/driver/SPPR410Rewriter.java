package sk.renbelix.ekasask.printer.driver;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu SPP-R410
 */
public class SPPR410Rewriter extends GimexRewriter {
}
