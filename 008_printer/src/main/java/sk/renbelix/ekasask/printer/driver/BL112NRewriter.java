package sk.renbelix.ekasask.printer.driver;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu BL112N
 */
public class BL112NRewriter extends GimexRewriter {
}
