package sk.renbelix.ekasask.printer.driver;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu SPP-R310
 */
public class SPPR310Rewriter extends GimexRewriter {
}
