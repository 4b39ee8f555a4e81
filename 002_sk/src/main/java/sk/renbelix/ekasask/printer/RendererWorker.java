/*
 * Holds one process-wide PrinterRenderer that is chosen when the class loads. The static block
 * picks an Android or AWT factory class by name, depending on the Java vendor property, and
 * creates the renderer through it. render delegates to that renderer, and setPrinterRenderer
 * replaces it.
 */
package sk.renbelix.ekasask.printer;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.printer.driver.BmpPrinter;

public class RendererWorker
{
	private static PrinterRenderer printerRenderer;

	static
	{
		String className;	
		// A vendor string containing ANDROID in any letter case selects the Android factory.
		if ( System.getProperty( "java.specification.vendor" ).toUpperCase().contains( "ANDROID" ) )
		{
			className = "sk.renbelix.platform.android.printer.AndroidPrinterRenderer$Factory";
		}
		else
		{
			className = "sk.renbelix.platform.desktop.printer.AwtPrinterRenderer$Factory";
		}
		
		// If the factory class cannot be loaded or instantiated, printerRenderer stays null until
		// setPrinterRenderer supplies one.
		try
		{
			Class<?> clazz = Class.forName( className );
			PrinterRendererFactory printerRendererFactory = (PrinterRendererFactory)clazz.newInstance();
			printerRenderer = printerRendererFactory.createInstance();
		}
		catch ( Exception e )
		{
			;
		}
	}
	
	public static PrinterRenderer getPrinterRenderer() {
		return printerRenderer;
	}

	public static void setPrinterRenderer( final PrinterRenderer printerRenderer ) {
		RendererWorker.printerRenderer = printerRenderer;
	}
	
	public static Image render( final BmpPrinter emailPrinter, final byte[] data )
	{
		return printerRenderer.render( emailPrinter, data );
	}
}
