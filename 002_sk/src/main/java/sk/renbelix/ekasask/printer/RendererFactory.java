/*
 * Creates a PrinterRenderer. PrinterRenderers instantiates implementations by class name through a
 * no-argument constructor.
 */
package sk.renbelix.ekasask.printer;

public interface RendererFactory {

    public PrinterRenderer createRenderer();
}
