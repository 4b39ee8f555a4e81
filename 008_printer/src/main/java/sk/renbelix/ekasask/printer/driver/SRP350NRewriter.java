package sk.renbelix.ekasask.printer.driver;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu SRP350N
 */
public class SRP350NRewriter extends GimexRewriter {
}
