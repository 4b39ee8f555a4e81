/*
 * Holds one process-wide PrinterRenderer that turns printer bytes from a BmpPrinter into an Image.
 * The static initializer picks the Android or AWT factory by JVM vendor, and setRenderer can
 * replace the result at any time.
 */
package sk.renbelix.ekasask.printer;

import sk.renbelix.common.image.Image;
import sk.renbelix.ekasask.printer.driver.BmpPrinter;

public final class PrinterRenderers {

    private static PrinterRenderer renderer;

    static {
        String renderer_class;
        if (System.getProperty("java.specification.vendor").toUpperCase().contains("ANDROID")) {
            renderer_class = "sk.renbelix.platform.android.printer.AndroidPrinterRenderer$Factory";
        } else {
            renderer_class = "sk.renbelix.platform.desktop.printer.AwtPrinterRenderer$Factory";
        }
        Class clazz;
        try {
            // Any loading failure is swallowed, leaving renderer null until setRenderer supplies
            // one.
            clazz = Class.forName(renderer_class);
            RendererFactory factory = (RendererFactory) clazz.newInstance();
            renderer = factory.createRenderer();
        } catch (Exception ignored) {
        }
    }

    private static PrinterRenderer getRenderer() {
        return renderer;
    }

    public static void setRenderer(PrinterRenderer renderer) {
        PrinterRenderers.renderer = renderer;
    }

    public static Image render(BmpPrinter emailPrinter, byte[] data) {
        return renderer.render(emailPrinter, data);
    }

}
