package sk.renbelix.ekasask.printer.driver;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu RONGTA80
 */
public class RONGTA80Rewriter extends GimexRewriter {
}
