/*
 * Exercises the offers engine through OfertasExample. @Before starts a fresh engine on
 * examples/ofertas-db.json, and each test then feeds lines in the calls-file form. Assertions read
 * the lines run reports: callback notices, the latest toast, posted tickets, and "db path: old ->
 * new" differences of the database tree.
 */
package com.dorsaza.abinbev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrotec.ofertas.PluginOfertas;
import com.dalrotec.ofertas.bean.FreshDeskFraudBean;
import com.dalrotec.ofertas.bean.OfferLimitBean;
import com.dalrotec.ofertas.bean.Promociones;
import com.dalrotec.ofertas.bean.PromocionesBean;
import com.dalrotec.ofertas.task.HelperFreshdesk;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The offers engine's library calls that the app's sales screens make, as OfertasExample joins them, on examples/ofertas-db.json. */
@RunWith(RobolectricTestRunner.class)
public class OfertasLibraryTest {
    /**
     * Format template whose %d is the quantity of product 7501, sold under offer 101.
     */
    private static final String SALE = "evaluateSale [{\"id\":\"7501\",\"descripcion\":\"Refresco cola 600 ml\",\"cantidad\":%d,\"productoAsociado\":{\"idOferta\":101}}]";
    /**
     * Prefix of the diff lines for product 7501's limit node, with the changed field after the
     * slash, so tests match it with startsWith and endsWith.
     */
    private static final String LIMIT = "db /Tiendas/1001/limitesPromociones/101/7501/";
    private final OfertasExample example = new OfertasExample();
    private List<String> started;

    /** A new app: the engine's lists as a new process has them, the offers' files downloaded before. */
    @Before public void start() throws Exception {
        // The engine keeps these lists in static fields; emptying them stops promotions from
        // earlier tests carrying over.
        PromocionesBean.setPromocionesBeanList(new LinkedList<>());
        Promociones.setPromocionesList(new ArrayList<>());
        OfferLimitBean.setOfferLimitBeanList(new LinkedList<>());
        // Set explicitly, because start only supplies this default when the property is unset.
        System.setProperty("firebase.database.file", "examples/ofertas-db.json");
        // A file of offer 105 is written before start, so initPlugin's removal of an expired
        // offer's files can be seen in offerPastItsEndDateHasItsFilesDeleted.
        File old = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "ofertas/105-tpv.png");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[] {1});
        started = example.start("1001", "tpv01");
    }

    @After public void stop() {
        // Closes the ticket server that start opened for each test.
        example.tickets.close();
    }

    @Test public void offerPastItsEndDateHasItsFilesDeleted() {
        assertFalse(new File(example.activity.getFilesDir(), "ofertas/105-tpv.png").exists());
    }

    @Test public void salesAreCountedThenWarnedThenReportedAndTheOfferBlocked() throws Exception {
        // Three units stay within the limits, so fraudeId stays 0 and the daily counter goes 0 ->
        // 3. call puts product lines first, which is why get(0) is checked.
        List<String> normal = example.call(String.format(SALE, 3));
        assertEquals("product 7501 fraudeId 0", normal.get(0));
        assertTrue(normal.toString(), normal.stream().anyMatch(h -> h.startsWith(LIMIT) && h.endsWith("limite_ventas_diario_contador: 0 -> 3")));

        List<String> warned = example.call(String.format(SALE, 7));          // more than 6 units a ticket
        assertEquals("product 7501 fraudeId 2", warned.get(0));            // the fraud found: units a ticket
        assertTrue(warned.toString(), warned.stream().anyMatch(h -> h.startsWith("toast: Hemos detectado un COMPORTAMIENTO IRREGULAR")));
        // The first excess sale raises the product status to 1 and only warns; no ticket is posted
        // yet.
        assertTrue(warned.toString(), warned.stream().anyMatch(h -> h.startsWith(LIMIT) && h.endsWith("prod_estatus: 0 -> 1")));
        assertTrue(example.tickets.tickets().isEmpty());

        List<String> blocked = example.call(String.format(SALE, 7));
        assertEquals("product 7501 fraudeId 2", blocked.get(0));
        // get() throws when no ticket line exists, which fails the test.
        String ticket = blocked.stream().filter(h -> h.startsWith("ticket: ")).findFirst().get();
        // The ticket's keys come sorted by run's TreeMap; fecha varies, so only the text around it
        // is compared.
        assertTrue(ticket, ticket.startsWith("ticket: {descBloqueo=Producto por ticket, descOferta=3x2 Refresco cola 600 ml, descProd=Refresco cola 600 ml, fecha=")
            && ticket.endsWith(", idBloqueo=2, idOferta=101, idProd=7501, idTienda=1001}"));
        // The repeated excess blocks the offer: its st goes 2 -> 6.
        assertTrue(blocked.toString(), blocked.contains("db /Tiendas/1001/promociones/P101/st: 2 -> 6"));

        List<String> again = example.call(String.format(SALE, 7));
        assertEquals("product 7501 fraudeId 2", again.get(0));
        // A third excess sale moves the product status on from 2 to 3.
        assertTrue(again.toString(), again.stream().anyMatch(h -> h.startsWith(LIMIT) && h.endsWith("prod_estatus: 2 -> 3")));
    }

    @Test public void blockedOffersStillRunningAreEnabledAgain() throws Exception {
        // Writing st = 6 inside run lets the listener refresh the tree, so the next call's diff
        // starts from the blocked state.
        example.run(() -> FirebaseDatabase.getInstance().getReference("Tiendas/1001/promociones/P101")
            .updateChildren(Collections.<String, Object>singletonMap("st", 6), null));
        // updateBlockOffer turns the still-running offer back to st 2.
        assertTrue(example.call("updateBlockOffer []").contains("db /Tiendas/1001/promociones/P101/st: 6 -> 2"));
    }

    @Test public void secondScreenHearsItsSettingsAndWritesItsAddresses() throws Exception {
        List<String> init = example.call("initPluginSecondScreen [\"1001\",\"tpv01\"]");
        // The values come from the database file: power on at 8 and off at 22, the two addresses,
        // and logo version 3.
        assertTrue(init.toString(), init.containsAll(List.of("savePowerOnOff 8 22", "saveIp 192.168.1.20 192.168.1.21", "updateLogosGG 3")));
        List<String> tpv = example.call("updateIpTPV [\"192.168.1.30\"]");
        assertTrue(tpv.toString(), tpv.containsAll(List.of("updateIpTPV 192.168.1.30", "db /Tiendas/1001/segundaPantalla/IP/ipTPV: 192.168.1.20 -> 192.168.1.30")));
        assertTrue(example.call("updateIpSecondScreen [\"192.168.1.31\"]").contains("db /Tiendas/1001/segundaPantalla/IP/ipSegundaPantalla: 192.168.1.21 -> 192.168.1.31"));
        // Exact lists: these calls reach the callback only and change no database node.
        assertEquals(List.of("savePowerOnOff 7 23"), example.call("savePowerSecondScreen [7,23]"));
        assertEquals(List.of("updateLogosGG 4"), example.call("updateLogosGG [\"4\"]"));
        assertEquals(List.of("saveIp 10.0.0.1 10.0.0.2"), example.call("saveIp [\"10.0.0.1\",\"10.0.0.2\"]"));
    }

    @Test public void salesCallbackHearsTheListsChange() throws Exception {
        // Passes only when the first reported line is the "refreshAdapter xN" summary, whatever N
        // is.
        assertTrue(started.toString(), started.contains("refreshAdapter x" + started.get(0).substring("refreshAdapter x".length())));
        List<String> changed = example.run(() -> FirebaseDatabase.getInstance().getReference("Tiendas/1001/promociones/P104")
            .updateChildren(Collections.<String, Object>singletonMap("ofertasDisponibles", 3), null));
        // One database change to P104 gives exactly one refresh.
        assertTrue(changed.toString(), changed.contains("refreshAdapter x1"));
    }

    /** A promotion the store's listener reports again (moved) keeps one listener on its details: one change, one pass each. */
    @Test public void promotionHeardAgainIsEvaluatedOncePerChange() throws Exception {
        // Replays each snapshot of P104 to the engine's childEventListener as a move after P103.
        // Registering it inside run lets its first delivery settle before the change is made.
        example.run(() -> FirebaseDatabase.getInstance().getReference("Tiendas/1001/promociones/P104").addValueEventListener(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) { PluginOfertas.childEventListener.onChildMoved(snapshot, "P103"); }
            @Override public void onCancelled(DatabaseError error) { }
        }));
        List<String> changed = example.run(() -> FirebaseDatabase.getInstance().getReference("campania/C1/promociones/P104")
            .updateChildren(Collections.<String, Object>singletonMap("descripcion", "Combo del día"), null));
        assertTrue(changed.toString(), changed.contains("refreshAdapter x2"));   // the campaign's listener and the promotion's
    }

    /** An offer that lists its base product twice is the variant ladder (type 2). */
    @Test public void offerListingAProductTwiceIsTheVariantLadder() {
        // get() throws if the database file has no promotion for offer 101.
        PromocionesBean refresco = PromocionesBean.getPromocionesBeanList().stream().filter(p -> p.getOfertaDetallistaBean().getOferdId() == 101).findFirst().get();
        // Appending the first product entry again makes the offer list its base product twice.
        refresco.getProductoOfertaDetallistaBeanList().add(refresco.getProductoOfertaDetallistaBeanList().get(0));
        // The answer is the type "2" and the base product "7501".
        assertEquals(List.of("2", "7501"), List.of(PromocionesBean.getLevelTypeAndBase(101)));
    }

    @Test public void customToastShowsItsWarning() throws Exception {
        // run reads the toast's text from its text_toast view.
        assertTrue(example.call("mostrartoastpersonalizado []").get(0).startsWith("toast: Hemos detectado un COMPORTAMIENTO IRREGULAR en la VENTA"));
    }

    /** HelperFreshdesk as LimitUtilities uses it: the ticket's message, or null when the server refuses the ticket. */
    @Test public void ticketServerRefusesATicketWithAMissingField() {
        // Every field is filled except idProd.
        FreshDeskFraudBean ticket = new FreshDeskFraudBean();
        ticket.setIdTienda("1001");
        ticket.setIdOferta("101");
        ticket.setDescOferta("3x2 Refresco cola 600 ml");
        ticket.setIdBloqueo("2");
        ticket.setDescBloqueo("Producto por ticket");
        ticket.setDescProd("Refresco cola 600 ml");
        ticket.setFecha("2026-12-17 10:00:00");
        assertNull(new HelperFreshdesk(example.activity).createTicketAutoVenta(ticket));   // no idProd
        ticket.setIdProd("7501");
        // Once idProd is set, the server accepts the ticket and its message is returned.
        assertEquals("Ticket 5001 creado para la oferta 101", new HelperFreshdesk(example.activity).createTicketAutoVenta(ticket));
    }
}
