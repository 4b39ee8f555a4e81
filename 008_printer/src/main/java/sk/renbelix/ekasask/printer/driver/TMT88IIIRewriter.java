package sk.renbelix.ekasask.printer.driver;

/**
 * Trieda implementuje zoznam rewriterov pre tlaciarne modelu TM-T88III
 */
public class TMT88IIIRewriter extends TMT88VRewriter {
}
