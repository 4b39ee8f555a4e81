package sk.renbelix.ekasask.printer.driver;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu PegasinoFTN
 */
public class PegasinoFTNRewriter extends GimexRewriter {
}
