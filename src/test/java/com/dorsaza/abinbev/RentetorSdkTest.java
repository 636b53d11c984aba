/*
 * Robolectric tests that run RentetorExample's calls and check the last line each one heard. The
 * SDK's logged-user, Sunmi and connection flags are singletons that carry over between tests, so
 * setup and teardown reset them. Before each test printed pages are sent to a temporary folder,
 * the reader is paired and the gateway is started. After each test a connected non-Sunmi reader is
 * disconnected, the flags and properties are cleared and the gateway is closed.
 */
package com.dorsaza.abinbev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentetor.bil_lib.models.UtilsSdk;
import com.rentetor.bil_lib.models.entities.infoReader;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

/** The Rentetor SDK's calls that the plugin does not reach, as RentetorExample joins them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RentetorSdkTest {
    @Rule public TemporaryFolder pages = new TemporaryFolder();
    private final RentetorExample example = new RentetorExample();
    private LocalRentetor rentetor;

    @Before public void start() throws Exception {
        // Set before any print, so pages land in the folder the print test counts.
        System.setProperty("printer.pages", pages.getRoot().getPath());
        LocalRentetor.pairReader();
        // Cleared so sdkStatus answers false until initSDK runs in this test.
        UtilsSdk.INSTANCE.setLogedUser(false);
        rentetor = new LocalRentetor();
        example.start(rentetor);
    }

    @After public void stop() throws Exception {
        // A Sunmi reader is not disconnected through disconnectReader; its flags are reset
        // directly below.
        if (infoReader.INSTANCE.getStatusReaderConection() && !UtilsSdk.INSTANCE.isSunmiReader()) example.call("disconnectReader []");
        UtilsSdk.INSTANCE.setSunmiReader(false);
        infoReader.INSTANCE.setStatusReaderConection(false);
        System.clearProperty("printer.pages");
        System.clearProperty("sunmi.printer");
        rentetor.close();
    }

    private String last(String call) throws Exception {
        List<String> heard = example.call(call);
        return heard.get(heard.size() - 1);
    }

    @Test public void printsTheTicketOfAnApprovedSaleAndAnImage() throws Exception {
        ShadowBuild.setBrand("SUNMI");
        // The SUNMI brand makes initSDK report the terminal's own reader as connected.
        assertEquals("resultInitSdk Success(data=sunmi reader connected)", last("initSDK [\"TEST\"]"));
        String sale = last("transaction [\"150.00\"]");
        assertTrue(sale, sale.startsWith("onTransactionSuccessful APROBADA"));
        // Two prints leave two pages, and the first is over 1000 bytes.
        assertEquals("onResult Success", last("printTicket [\"7001\"]"));
        assertEquals("onResult Success", last("printTicketImage [\"Firma de prueba\"]"));
        assertEquals(2, pages.getRoot().list().length);
        assertTrue(new File(pages.getRoot(), "page-1.png").length() > 1000);
    }

    @Test public void aPrintWithNoInnerPrinterAnswersTheError() throws Exception {
        // Without the SUNMI brand a print is refused; with the brand and sunmi.printer set to
        // none, it reports that there is no printer.
        assertEquals("onResult Error(message=No es un lector Sunmi)", last("printTicketImage [\"x\"]"));
        ShadowBuild.setBrand("SUNMI");
        System.setProperty("sunmi.printer", "none");
        last("initSDK [\"TEST\"]");
        assertEquals("onResult Error(message=El lector Sunmi no tiene impresora)", last("printTicket [\"7001\"]"));
    }

    @Test public void isReaderSunmiTellsTheTerminal() throws Exception {
        // The answer follows the brand, false and then true after it is set.
        assertEquals("resultIsReaderSunmi false", last("isReaderSunmi []"));
        ShadowBuild.setBrand("SUNMI");
        assertEquals("resultIsReaderSunmi true", last("isReaderSunmi []"));
    }

    @Test public void sdkStatusAndIsReaderConnectedBeforeAndAfter() throws Exception {
        // The SDK reports not ready before initSDK and ready after; the reader shows as connected
        // only once connectReader succeeds.
        assertEquals("returns false", last("sdkStatus []"));
        last("initSDK [\"TEST\"]");
        assertEquals("returns true", last("sdkStatus []"));
        assertEquals("returns false", last("isReaderConnected []"));
        assertTrue(last("connectReader [\"00:15:83:0A:51:7E\"]").startsWith("resultReaderConnect Success"));
        assertEquals("returns true", last("isReaderConnected []"));
    }
}
