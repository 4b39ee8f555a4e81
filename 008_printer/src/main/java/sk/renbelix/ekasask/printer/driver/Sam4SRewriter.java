package sk.renbelix.ekasask.printer.driver;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu Sam4S
 */
public class Sam4SRewriter extends GimexRewriter {
}
