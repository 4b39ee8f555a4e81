/*
 * Creates the PrinterRenderer instance that RendererWorker uses.
 */
package sk.renbelix.ekasask.printer;

public interface PrinterRendererFactory
{
	public PrinterRenderer createInstance();
}
