package sk.renbelix.ekasask.printer.driver;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu PCPOS1
 */
public class PCPOS1_57Rewriter extends GimexRewriter {
}
