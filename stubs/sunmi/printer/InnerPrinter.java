// Stand-in for the Sunmi terminal's inner printer (the terminal's print service), a device no registry serves:
// present on a Sunmi terminal (a brand with SUNMI or RENTETOR) unless -Dsunmi.printer=none; its status is 1 when
// ready, 4 when -Dsunmi.printer=nopaper; each bitmap it prints is one page, written as a PNG into the folder
// -Dprinter.pages (default target/printer), page-1.png, page-2.png, ... in the order printed.
package sunmi.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public final class InnerPrinter {
    private static int pages;

    private InnerPrinter() {
    }

    /** The terminal's printer, or null on a device without one. */
    public static InnerPrinter bind(Context context) {
        String brand = Build.BRAND.toUpperCase(Locale.ROOT);
        boolean sunmi = brand.contains("SUNMI") || brand.contains("RENTETOR");
        return sunmi && !"none".equals(System.getProperty("sunmi.printer")) ? new InnerPrinter() : null;
    }

    /** 1: ready; 4: out of paper. */
    public int getStatus() {
        return "nopaper".equals(System.getProperty("sunmi.printer")) ? 4 : 1;
    }

    /** Prints the bitmap as one page: gives the PNG file it became. */
    public synchronized File printBitmap(Bitmap page) throws IOException {
        File folder = new File(System.getProperty("printer.pages", "target/printer"));
        folder.mkdirs();
        File file = new File(folder, "page-" + ++pages + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            page.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
