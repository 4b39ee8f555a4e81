package sk.renbelix.ekasask.printer.driver;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu Modulino
 */
public class ModulinoRewriter extends GimexRewriter {
}
