package sk.renbelix.ekasask.printer.driver;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu Sunmi
 */
public class SunmiNRewriter extends GimexRewriter {
}
