/*
 * Starts MainActivity through CordovaJs, then sends an action no plugin knows to each listed
 * service and expects the invalid-action status. DispatchAlertPlugin instead answers with an error
 * message, and an unregistered service gets the class-not-found status.
 */
package com.dorsaza.abinbev;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity with every plugin of res/xml/config.xml reachable through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test public void everyPluginIsRegisteredAndRejectsUnknownActions() throws Exception {
        CordovaJs js = new CordovaJs(MainActivity.class);
        for (String service : new String[] {"Dispatch", "DispatchPayNetVM", "AWSPlugin", "qPayAndroidPlugin", "PluginOfertas", "rentetorPlugin"}) {
            assertEquals(service, 7, js.exec(service, "noSuchAction", "[]", 5000).status);   // INVALID_ACTION
        }
        // This plugin reports an unknown action through its error payload, which names AlertPlugin
        // and the action.
        assertEquals("ERROR AlertPlugin.noSuchAction not found !",
            js.exec("DispatchAlertPlugin", "noSuchAction", "[]", 5000).toString());
        assertEquals(2, js.exec("NoSuchPlugin", "x", "[]", 5000).status);                       // CLASS_NOT_FOUND
    }
}
