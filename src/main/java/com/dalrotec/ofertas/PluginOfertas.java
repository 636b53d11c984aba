/*
 * Keeps in-memory promotion, offer, offer-limit and second-screen data in step with a Firebase
 * Realtime Database for one store. The static block signs in with Firebase Auth, builds references
 * under "Tiendas"/user id/store id, and creates four child-event listeners and a write completion
 * listener. Promotion and offer events are queued on one single-thread executor, parsed into the
 * static lists of Promociones and PromocionesBean, and most of those paths then reload the sales
 * adapter. Limit events are parsed on the listener's own thread into the OfferLimitBean list, and
 * second-screen events are passed to SecondScreenUtil. initPromotions is the only method here that
 * attaches a listener.
 */
package com.dalrotec.ofertas;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.dalrotec.ofertas.bean.Dia;
import com.dalrotec.ofertas.bean.OfferLimitBean;
import com.dalrotec.ofertas.bean.ProductLimit;
import com.dalrotec.ofertas.bean.Promociones;
import com.dalrotec.ofertas.bean.PromocionesBean;
import com.dalrotec.ofertas.storage.Oferta;
import com.dalrotec.ofertas.task.DowloadFileTask;
import com.dalrotec.ofertas.util.LimitUtil;
import com.dalrotec.ofertas.util.ParametrosGenerales;
import com.dalrotec.ofertas.util.ParseUtil;
import com.dalrotec.ofertas.util.SecondScreenUtil;
import com.dalrotec.ofertas.ventas.VentasUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An Android Service that all callers reach through static members; the instance itself only
 * answers onBind.
 */
public class PluginOfertas extends Service {

    /**
     * Log tag shared by every log call in the class.
     */
    public static final String TAG = "Main";
    /**
     * Both Firebase singletons are fetched when the class is first loaded, before the static block
     * runs.
     */
    public static FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
    /**
     * The first three references point at per-store nodes under Tiendas/user id/store id; the
     * campaign reference is the database root.
     */
    public static DatabaseReference databaseReferenceTiendas, databaseReferenceLimites, databaseReferenceSegundaPantalla, databaseReferenceCampania;
    public static FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    /**
     * Moves from 0 to 1 the first time evaluateDataSnapshot finds a promotions list, and nothing
     * in this class sets it back to 0.
     */
    public static int flag = 0;
    public static ChildEventListener childEventListener, childEventListenerOfertas, childEventListenerLimites, childEventListenerSegundaPantalla;
    /**
     * Starts empty and is set only from the sign-in callback. The store paths below are built from
     * whatever value it holds at the moment the static block reaches them.
     */
    public static String user_id = "";
    public static DatabaseReference.CompletionListener completionListener;
    /**
     * A single worker thread, so queued promotion and offer events run one after another in
     * arrival order.
     */
    private static final ExecutorService eventos = Executors.newSingleThreadExecutor();

    static {
        // Sign-in is attempted only when a store id is available. The login email is built as
        // "<store id>@<user app>.mx".
        if (VentasUtilities.getIdTienda() != null && VentasUtilities.getIdTienda() != "") {
            firebaseAuth.signInWithEmailAndPassword(VentasUtilities.getIdTienda() + "@" + VentasUtilities.getUserApp() + ".mx", "PASSWORD_PLACEHOLDER")
                    .addOnCompleteListener(VentasUtilities.getContext(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            // A failed sign-in is neither logged nor retried, and user_id then
                            // keeps its previous value.
                            if (task.isSuccessful()) {
                                // Sign in success, keep the signed-in user's id
                                Log.d(TAG, "signInWithEmail:success");
                                FirebaseUser user = firebaseAuth.getCurrentUser();
                                if (user != null) {
                                    // User is signed in
                                    System.out.println("onAuthStateChanged:signed_in:" + user.getUid());
                                    user_id = user.getUid();
                                }
                            }
                        }
                    });
        }

        // Store promotions path: Tiendas/<user_id>/<store id>/promociones.
        if (firebaseDatabase != null) {
            databaseReferenceTiendas = firebaseDatabase.getReference("Tiendas")
                    .child(user_id)
                    .child(VentasUtilities.getIdTienda())
                    .child("promociones");
        }

        if (firebaseDatabase != null) {
            // Store limits path: Tiendas/<user_id>/<store id>/limitesPromociones, read by
            // childEventListenerLimites.
            databaseReferenceLimites = firebaseDatabase.getReference("Tiendas")
                    .child(user_id)
                    .child(VentasUtilities.getIdTienda())
                    .child("limitesPromociones");
        }

        if (firebaseDatabase != null) {
            // Second-screen path: Tiendas/<user_id>/<store id>/segundaPantalla, read by
            // childEventListenerSegundaPantalla.
            databaseReferenceSegundaPantalla = firebaseDatabase.getReference("Tiendas")
                    .child(user_id)
                    .child(VentasUtilities.getIdTienda())
                    .child("segundaPantalla");
        }

        // Root reference: the campaigns are its child "campania" (initPromotions, QueryPromotions).
        databaseReferenceCampania = firebaseDatabase.getReference();

        // Store promotions listener. Added and moved children are both evaluated as new
        // promotions, changed children go through the update path, and removed children are
        // dropped by key.
        childEventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                evaluateDataSnapshot(dataSnapshot);

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                evaluateUpdateDataSnapshot(dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                evaluateTiendaRemoved(dataSnapshot);

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                evaluateDataSnapshot(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (databaseError != null) {
                    Log.e(TAG, "databaseError " + databaseError.getMessage());
                }
            }
        };

        // Campaign listener used by initPromotions. Every event is re-evaluated as a whole
        // campaign, and only a removal passes true so that its promotions are dropped instead of
        // added.
        childEventListenerOfertas = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                evaluateDataSnapshotOfertas(dataSnapshot, false);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                evaluateDataSnapshotOfertas(dataSnapshot, false);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                evaluateDataSnapshotOfertas(dataSnapshot, true);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                evaluateDataSnapshotOfertas(dataSnapshot, false);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (databaseError != null) {
                    Log.e(TAG, "databaseError " + databaseError.getMessage());
                }
            }
        };

        // Limits listener. Its handlers run directly on the listener's callback thread, not on the
        // eventos executor, and a moved child is ignored.
        childEventListenerLimites = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                evaluateDataSnapshotLimit(dataSnapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                evaluateLimitesUpdated(dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                evaluateLimitesRemoved(dataSnapshot);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (databaseError != null) {
                    Log.e(TAG, "databaseError " + databaseError.getMessage());
                }
            }
        };

        // Second-screen listener. Add, change and move all re-apply the snapshot's settings, while
        // a removal only logs.
        childEventListenerSegundaPantalla = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                evaluateDataSnapshotSegundaPantalla(dataSnapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                evaluateDataSnapshotSegundaPantalla(dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                removeDataSnapshotSegundaPantalla(dataSnapshot);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                evaluateDataSnapshotSegundaPantalla(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (databaseError != null) {
                    Log.e(TAG, "databaseError second screen listener error");
                }
            }
        };

        // completion listener for realtime database writes
        completionListener = new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                // Success is logged at error level too, so both outcomes show up in an error-only
                // log.
                if (databaseError != null) {
                    Log.e(TAG, "Data could not be saved " + databaseError.getMessage());
                } else {
                    Log.e(TAG, "Data saved successfully.");
                }
            }
        };
    }

    /**
     * Only the ofertas listener is attached here. It listens on campania, so each campaign is
     * handled by evaluateDataSnapshotOfertas.
     */
    public static void initPromotions() {
        // listen on ofertas
        databaseReferenceCampania.child("campania").addChildEventListener(childEventListenerOfertas);
    }

    /**
     * Returning null means the service can't be bound; it can only be started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Removes the store promotion whose id is the snapshot key, then reloads the adapter. When the
     * promotions list is null, nothing is removed and the adapter is not reloaded.
     */
    private static void evaluateTiendaRemoved(final DataSnapshot dataSnapshot) {
        // Each event is handled off the listener's thread, one at a time and in the order it
        // arrived, so the shared static lists are never updated by two snapshots at once.
        eventos.execute(new Runnable() {
            @Override
            public void run() {
                String key = dataSnapshot.getKey();

                if (Promociones.getPromocionesList() != null) {
                    Promociones.removePromotionIfExist(key);
                    VentasUtilities.reloadAdapter();
                } else {
                    Log.e(TAG, "promotions list null");
                }

            }
        });
    }

    /**
     * Rebuilds a Promociones from every field of the snapshot map, ignoring unknown keys, then
     * keeps it in or drops it from the shared list. Unlike the update path, it never reloads the
     * adapter itself.
     */
    private static void evaluateDataSnapshot(final DataSnapshot dataSnapshot) {
        eventos.submit(new Runnable() {
            @Override
            public void run() {
                // The value must be a map. Any other value, or null, throws inside the task, which
                // submit keeps in its Future, so that event changes nothing and the app goes on.
                Iterator i = ((Map<String, Object>) dataSnapshot.getValue()).entrySet().iterator();
                Promociones promociones = new Promociones();
                promociones.setIdPromociones(dataSnapshot.getKey());

                while (i.hasNext()) {
                    Map.Entry<String, Object> entry = (Map.Entry) i.next();
                    String key = entry.getKey();
                    Object object = entry.getValue();
                    // The Long casts need whole numbers. A fractional value arrives from Firebase
                    // as a Double, so the cast throws and the whole event is dropped.
                    if (key.equals("oferdId")) {
                        promociones.setOferdId((Long) object);
                    } else if (key.equals("ofertasAsignadas")) {
                        promociones.setOfertasAsignadas((Long) object);
                    } else if (key.equals("ofertasDisponibles")) {
                        promociones.setOfertasDisponibles((Long) object);
                    } else if (key.equals("st")) {
                        promociones.setSt((Long) object);
                    } else if (key.equals("campaniaId")) {
                        promociones.setCampaniaId((String) object);
                    } else if (key.equals("reembolsoId")) {
                        // Parsing the string form accepts either a stored number or a numeric
                        // string. Example: 1 or "1" both give 1, but "1.0" throws and drops the
                        // event.
                        promociones.setReembolsoId(Integer.parseInt(String.valueOf(object)));
                    } else if (key.equals("statusReto")) {
                        // Only the text "true", in any letter case, gives true; any other value
                        // gives false.
                        promociones.setStatusReto(Boolean.parseBoolean(String.valueOf(object)));
                    } else if (key.equals("publicidad")) {
                        // Advertising images are copied into a fresh list. A value that is not a
                        // list is caught here, so the promotion still gets an empty list instead
                        // of losing the event.
                        List<String> images = new LinkedList<>();
                        try {
                            ArrayList<String> objectList = (ArrayList<String>) object;
                            if (objectList != null && objectList.size() > 0) {
                                for (String o : objectList) {
                                    images.add(o);
                                }
                            } else {
                                Log.e(TAG, "publicidad list null");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "evaluateDataSnapshot|Exception " + e);
                            e.printStackTrace();
                        }

                        promociones.setPublicidad(images);
                    }
                }
                // Remaining offers are assigned minus available. Example: ofertasAsignadas 10 and
                // ofertasDisponibles 4 give ofertasRestantes 6.
                promociones.setOfertasRestantes(promociones.getOfertasAsignadas() - promociones.getOfertasDisponibles());

                Log.v(TAG, "promotios st " + promociones.getSt());

                // Because && binds tighter than ||, this reads as st > 0 and (reembolsoId == 1 or
                // statusReto). Example: st 1, reembolsoId 2, statusReto false is removed, while
                // the same values with statusReto true are added.
                if (promociones.getSt() > 0 && promociones.getReembolsoId() == 1 || promociones.getSt() > 0 && promociones.getReembolsoId() != 1 && promociones.isStatusReto()) {
                    Promociones.addPromotions(promociones);
                } else {
                    Promociones.removeFromListIfExist(promociones);
                }

                if (Promociones.getPromocionesList() != null) {
                    // The flag only records that the list existed once an event was handled; it is
                    // never read in this class.
                    if (flag == 0) {
                        flag = 1;
                    }
                } else {
                    Log.e(TAG, "promotions list null");
                }
            }
        });
    }

    /**
     * Same field parsing as evaluateDataSnapshot, without publicidad, so an update doesn't touch
     * the stored images. A qualifying promotion is updated in place, and any other one is removed
     * with removeCampainFromListIfExist. The adapter is reloaded after every update.
     */
    private static void evaluateUpdateDataSnapshot(final DataSnapshot dataSnapshot) {
        eventos.submit(new Runnable() {
            @Override
            public void run() {
                // As in evaluateDataSnapshot, a value that is not a map throws inside the
                // submitted task, and that update is lost.
                Iterator i = ((Map<String, Object>) dataSnapshot.getValue()).entrySet().iterator();
                Promociones promociones = new Promociones();
                promociones.setIdPromociones(dataSnapshot.getKey());

                while (i.hasNext()) {
                    Map.Entry<String, Object> entry = (Map.Entry) i.next();
                    String key = entry.getKey();
                    Object object = entry.getValue();
                    if (key.equals("oferdId")) {
                        promociones.setOferdId((Long) object);
                    } else if (key.equals("ofertasAsignadas")) {
                        promociones.setOfertasAsignadas((Long) object);
                    } else if (key.equals("ofertasDisponibles")) {
                        promociones.setOfertasDisponibles((Long) object);
                    } else if (key.equals("st")) {
                        promociones.setSt((Long) object);
                    } else if (key.equals("campaniaId")) {
                        promociones.setCampaniaId((String) object);
                    } else if (key.equals("reembolsoId")) {
                        promociones.setReembolsoId(Integer.parseInt(String.valueOf(object)));
                    } else if (key.equals("statusReto")) {
                        promociones.setStatusReto(Boolean.parseBoolean(String.valueOf(object)));
                    }
                }
                promociones.setOfertasRestantes(promociones.getOfertasAsignadas() - promociones.getOfertasDisponibles());
                Log.v(TAG, "promotios st " + promociones.getSt());
                if (promociones.getSt() > 0 && promociones.getReembolsoId() == 1 || promociones.getSt() > 0 && promociones.getReembolsoId() != 1 && promociones.isStatusReto()) {
                    Promociones.updatePromotions(promociones);
                } else {
                    Promociones.removeCampainFromListIfExist(promociones);
                }
                VentasUtilities.reloadAdapter();
            }
        });
    }

    /**
     * Handles one promotion snapshot, the value of a single promotion rather than a whole
     * campaign, on the eventos executor. Because it uses execute, all failures are caught inside
     * the task so that the size log and the adapter reload still happen.
     */
    public static void evaluateQuerySnapshot(final DataSnapshot dataSnapshot) {
        eventos.execute(new Runnable() {
            @Override
            public void run() {
                PromocionesBean promocionesBean;

                try {
                    promocionesBean = ParseUtil.getPromotionBean((Map<String, Object>) dataSnapshot.getValue());
                    if (promocionesBean != null) {
                        // check if offer start and end date is valid
                        boolean isOnDate = ParseUtil.isOfferOnDate(
                                promocionesBean.getOfertaDetallistaBean().getFechaInicio(),
                                promocionesBean.getOfertaDetallistaBean().getFechaFin()
                        );

                        if (isOnDate) {
                            // A promotion inside its date range joins the offer list, and the
                            // images are downloaded afterwards.
                            PromocionesBean.addPromotionBeanToList(promocionesBean);
                        } else {
                            // offer is out of its date range
                            PromocionesBean.removeFromListIfExist(promocionesBean.getOfertaDetallistaBean().getOferdId());

                            // An out-of-date promotion also has its TPV file and small banner file
                            // deleted. Its own catch keeps a failed delete from skipping the log
                            // and the later steps.
                            try {
                                Oferta.deleteFile(VentasUtilities.getContext(), promocionesBean.getOfertaDetallistaBean().getArchivoTPV(), promocionesBean.getOfertaDetallistaBean().getArchivoSmallBanner());
                            } catch (Exception e) {
                                Log.e(TAG,"downloadS3Images|Oferta.deleteFile|Exception " + e);
                                e.printStackTrace();
                            }
                            Log.e(TAG, "wrong end date");
                        }
                    } else {
                        Log.e(TAG, "evaluateDataSnapshotOfertas| promocionesBean null");
                    }

                    // The download runs after the date check and in its own try, so a failed
                    // download still leaves the list change made above.
                    try {
                        downloadS3Images(promocionesBean, VentasUtilities.getContext());
                    } catch (Exception e) {
                        Log.e(TAG, "downloadS3Images|Exception " + e);
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    Log.e(TAG, "evaluateDataSnapshotOfertas|Exception " + e);
                    e.printStackTrace();
                }
                if (PromocionesBean.getPromocionesBeanList() != null) {
                    Log.v(TAG, "offer list size " + PromocionesBean.getPromocionesBeanList().size());
                } else {
                    Log.e(TAG, "offer list null");
                }
                VentasUtilities.reloadAdapter();
            }
        });
    }

    /**
     * Handles a whole campaign node. It first reads st to decide between processing and removal,
     * then parses each child of its "promociones" map as one promotion. Each promotion has its own
     * try, so one bad entry doesn't stop the others in the same campaign.
     */
    private static void evaluateDataSnapshotOfertas(final DataSnapshot dataSnapshot, final boolean removed) {
        eventos.execute(new Runnable() {
            @Override
            public void run() {
                PromocionesBean promocionesBean;
                boolean add = !removed;
                Map<String, Object> dataOfertas = (Map<String, Object>) dataSnapshot.getValue();
                // Only the st key is looked at in this pass; a later st entry would overwrite an
                // earlier decision.
                for (Map.Entry<String, Object> firstDB : dataOfertas.entrySet()) {
                    if (firstDB.getKey().equals("st")) {
                        String status = String.valueOf(firstDB.getValue());
                        // A campaign is processed only when its st value reads exactly "2" (a
                        // stored number 2 prints as "2") and it was not removed. With no st key
                        // at all, add stays as it was: the promotions of a campaign still there
                        // are processed.
                        add = !removed && status.equals(ParametrosGenerales.STATUS_CAMPANIA);
                    }
                }
                if (add) {
                    for (Map.Entry<String, Object> firstDB : dataOfertas.entrySet()) {
                        // The campaign's promotions sit under "promociones", keyed by promotion;
                        // other campaign keys are skipped.
                        if (firstDB.getKey().equals("promociones")) {
                            Map<String, Object> dataPromociones = (Map<String, Object>) firstDB.getValue();

                            for (Map.Entry<String, Object> secondDB : dataPromociones.entrySet()) {
                                try {
                                    promocionesBean = ParseUtil.getPromotionBean((Map<String, Object>) secondDB.getValue());
                                    try {
                                        // Here the image download starts before the null and date
                                        // checks, so it runs even for promotions that are then
                                        // removed as out of date.
                                        downloadS3Images(promocionesBean, VentasUtilities.getContext());
                                    } catch (Exception e) {
                                        Log.e(TAG, "downloadS3Images|Exception " + e);
                                        e.printStackTrace();
                                    }
                                    if (promocionesBean != null) {
                                        // Same date rule as evaluateQuerySnapshot: inside its
                                        // range a promotion is added, outside it is removed and
                                        // its two stored files are deleted.
                                        boolean isOnDate = ParseUtil.isOfferOnDate(
                                                promocionesBean.getOfertaDetallistaBean().getFechaInicio(),
                                                promocionesBean.getOfertaDetallistaBean().getFechaFin()
                                        );

                                        if (isOnDate) {
                                            PromocionesBean.addPromotionBeanToList(promocionesBean);
                                        } else {
                                            PromocionesBean.removeFromListIfExist(promocionesBean.getOfertaDetallistaBean().getOferdId());
                                            try {
                                                Oferta.deleteFile(VentasUtilities.getContext(), promocionesBean.getOfertaDetallistaBean().getArchivoTPV(), promocionesBean.getOfertaDetallistaBean().getArchivoSmallBanner());
                                            } catch (Exception e) {
                                                Log.e(TAG,"downloadS3Images|Oferta.deleteFile|Exception " + e);
                                                e.printStackTrace();
                                            }
                                            Log.e(TAG, "wrong end date");
                                        }
                                    } else {
                                        Log.e(TAG, "evaluateDataSnapshotOfertas| promocionesBean null");
                                    }

                                } catch (Exception e) {
                                    Log.e(TAG, "evaluateDataSnapshotOfertas|Exception " + e);
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    // remove promotion if exist
                    PromocionesBean.removeFromListIfExist(String.valueOf(dataSnapshot.getKey()));
                }

                if (PromocionesBean.getPromocionesBeanList() != null) {
                    Log.v(TAG, "offer list size " + PromocionesBean.getPromocionesBeanList().size());
                } else {
                    Log.e(TAG, "offer list null");
                }
                VentasUtilities.reloadAdapter();
            }
        });
    }

    /**
     * Parses a new limits node and appends it to the shared list. A node that fails to parse adds
     * nothing and is only logged.
     */
    private static void evaluateDataSnapshotLimit(final DataSnapshot dataSnapshot) {
        Log.v(TAG, "evaluateDataSnapshotLimit|dataSnapshot " + dataSnapshot);

        OfferLimitBean offerLimitBean = evaluateDataSnapshotLimites(dataSnapshot);
        if (offerLimitBean != null){
            OfferLimitBean.addOfferLimitToList(offerLimitBean);
        } else {
            Log.e(TAG,"offerLimitBean null");
        }

        printLimitresult();
    }

    /**
     * Parses a limits node shaped as offer id → product id → day key → day fields into one
     * OfferLimitBean keyed by the snapshot key. A product is kept only when one of its days
     * matches today. A wrong shape at any level is caught by the outer catch, which makes the
     * whole result null.
     */
    private static OfferLimitBean evaluateDataSnapshotLimites(DataSnapshot dataSnapshot) {
        OfferLimitBean offerLimitBean = null;
        if (dataSnapshot != null){
            try {
                OfferLimitBean obj = new OfferLimitBean();
                obj.setOferd_id(dataSnapshot.getKey());

                List<ProductLimit> productLimits = new LinkedList<>();

                // Each key at this level is a product id whose value must itself be a map of day
                // entries.
                Map<String, Object> dataOfertas = (Map<String, Object>) dataSnapshot.getValue();
                for (Map.Entry<String, Object> firstDB : dataOfertas.entrySet()) {

                    ProductLimit productLimit = new ProductLimit();
                    productLimit.setProd_id(firstDB.getKey());

                    Map<String, Object> dataDias = (Map<String, Object>) firstDB.getValue();
                    Log.i(TAG, "product key: " + firstDB.getKey());
                    List<Dia> dias = new LinkedList<>();
                    for (Map.Entry<String, Object> secondDB : dataDias.entrySet()) {
                        Log.i(TAG, "day name: " + secondDB.getKey());

                        Map<String, Object> thirdDB = (Map<String, Object>) secondDB.getValue();
                        Dia dia = new Dia();
                        // fraudeId defaults to "0" and is replaced only when the day has its own
                        // fraudeId.
                        dia.setFraudeId("0");
                        // The day key is turned into a numeric id by LimitUtil.evaluateDay, and
                        // getCurrentDay compares that id with today's day.
                        dia.setDia_id(LimitUtil.evaluateDay(secondDB.getKey()));

                        for (Map.Entry<String, Object> entryDataDays : thirdDB.entrySet()) {
                            Log.i(TAG,"entryDataDays values: " + entryDataDays);

                            if (entryDataDays.getKey().equals("frecuencia")) {
                                dia.setFrecuencia((String) entryDataDays.getValue());
                            } else if (entryDataDays.getKey().equals("prod_estatus")) {
                                try {
                                    // Each numeric field has its own catch. Example: "ventas": 5
                                    // or "5" sets 5, while 5.5 is logged and leaves that field
                                    // unset without dropping the product.
                                    dia.setProd_estatus(Integer.parseInt(String.valueOf(entryDataDays.getValue())));
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception|prodStatus Error " + e);
                                    e.printStackTrace();
                                }
                            } else if (entryDataDays.getKey().equals("prod_x_ticket")) {
                                try {
                                    dia.setLimite_prod_x_ticket(Integer.parseInt(String.valueOf(entryDataDays.getValue())));
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception|limite_x_ticket Error " + e);
                                    e.printStackTrace();
                                }
                            } else if (entryDataDays.getKey().equals("ultima_frecuencia")) {
                                dia.setUltima_frecuencia(String.valueOf(entryDataDays.getValue()));
                            } else if (entryDataDays.getKey().equals("ventas")) {
                                try {
                                    dia.setLimite_ventas_diario(Integer.parseInt(String.valueOf(entryDataDays.getValue())));
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception|limite_ventas_diario Error " + e);
                                    e.printStackTrace();
                                }
                            } else if (entryDataDays.getKey().equals("ventas_contador")) {
                                // Both ventas_contador and limite_ventas_diario_contador set the
                                // same counter, so when a day has both, the one iterated last
                                // wins.
                                try {
                                    dia.setLimite_ventas_diario_contador(Integer.parseInt(String.valueOf(entryDataDays.getValue())));
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception|limite_ventas_diario_contador Error " + e);
                                    e.printStackTrace();
                                }
                            } else if (entryDataDays.getKey().equals("vtas_x_frecuencia")) {
                                try {
                                    dia.setVentas_x_frecuencia(Integer.parseInt(String.valueOf(entryDataDays.getValue())));
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception|vtas_x_frecuencia Error " + e);
                                    e.printStackTrace();
                                }
                            } else if (entryDataDays.getKey().equals("fraudeId")){
                                dia.setFraudeId(String.valueOf(entryDataDays.getValue()));
                            } else if (entryDataDays.getKey().equals("limite_ventas_diario_contador")){
                                try {
                                    dia.setLimite_ventas_diario_contador(Integer.parseInt(String.valueOf(entryDataDays.getValue())));
                                } catch (Exception e) {
                                    Log.e(TAG, "Exception|vtas_x_frecuencia Error " + e);
                                    e.printStackTrace();
                                }
                            } else if (entryDataDays.getKey().equals("ultima_frecuencia")){
                                dia.setUltima_frecuencia(String.valueOf(entryDataDays.getValue()));
                            }
                        }
                        dias.add(dia);
                    }

                    productLimit.setDias(dias);
                    // The current day is fixed when the node is parsed, so a list kept past
                    // midnight still holds the previous day's entry.
                    productLimit.setCurrentDay(getCurrentDay(productLimit.getDias()));

                    // A product with no entry for today is left out of productLimits, so an offer
                    // can end up with an empty product list.
                    if (productLimit.getCurrentDay() != null){
                        productLimits.add(productLimit);
                    } else {
                        Log.e(TAG, "productLimit current day null");
                    }
                }
                obj.setProductLimits(productLimits);

                offerLimitBean = obj;
            } catch (Exception e) {
                Log.e(TAG, "Exception " + e);
                e.printStackTrace();
            }
        } else {
            Log.e(TAG,"evaluateDataSnapshotLimites|dataSnapshot null");
        }
        return offerLimitBean;
    }

    private static void evaluateLimitesRemoved(DataSnapshot dataSnapshot) {
        Log.w(TAG, "evaluateChildRemoved " + dataSnapshot);
        // The node is parsed only for its logging side effects; the match below relies on the key
        // alone.
        OfferLimitBean obj = evaluateDataSnapshotLimites(dataSnapshot);

        if (OfferLimitBean.getOfferLimitBeanList() != null && OfferLimitBean.getOfferLimitBeanList().size() > 0) {
            for (int i = 0; i < OfferLimitBean.getOfferLimitBeanList().size(); i++) {
                // Entries are matched by the snapshot key, which becomes oferd_id, so a snapshot
                // that fails to parse still removes its entry. Only the first match is removed
                // because of the break.
                if (OfferLimitBean.getOfferLimitBeanList().get(i).getOferd_id().equals(dataSnapshot.getKey())) {
                    OfferLimitBean.getOfferLimitBeanList().remove(i);
                    break;
                }
            }
        } else {
            Log.e(TAG, "offerLimitBeanList: " + (OfferLimitBean.getOfferLimitBeanList() != null ? OfferLimitBean.getOfferLimitBeanList().size() : "null"));
        }

        printLimitresult();
    }

    /**
     * Replaces only the product limits of the first list entry whose oferd_id matches. An update
     * for an offer not already in the list adds nothing.
     */
    private static void evaluateLimitesUpdated(DataSnapshot dataSnapshot) {
        Log.w(TAG, "evaluateLimitesUpdated " + dataSnapshot);
        OfferLimitBean obj = evaluateDataSnapshotLimites(dataSnapshot);

        // With a snapshot that fails to parse, or a null or empty list, the update is dropped, and
        // only the list size is logged.
        if (obj != null && OfferLimitBean.getOfferLimitBeanList() != null && OfferLimitBean.getOfferLimitBeanList().size() > 0) {
            for (int i = 0; i < OfferLimitBean.getOfferLimitBeanList().size(); i++) {
                if (OfferLimitBean.getOfferLimitBeanList().get(i).getOferd_id().equals(obj.getOferd_id())) {
                    OfferLimitBean.getOfferLimitBeanList().get(i).setProductLimits(obj.getProductLimits());
                    break;
                }
            }
        } else {
            Log.e(TAG, "offerLimitBeanList: " + (OfferLimitBean.getOfferLimitBeanList() != null ? OfferLimitBean.getOfferLimitBeanList().size() : "null"));
        }

        printLimitresult();
    }

    /**
     * Logs only counts: the number of offers, then the number of day entries for each product of
     * each offer.
     */
    private static void printLimitresult() {
        if (OfferLimitBean.getOfferLimitBeanList() != null) {
            Log.i(TAG, "OfferLimitBean size " + OfferLimitBean.getOfferLimitBeanList().size());
            for (int i = 0; i < OfferLimitBean.getOfferLimitBeanList().size(); i++) {
                if (OfferLimitBean.getOfferLimitBeanList().get(i).getProductLimits() != null) {
                    for (int j = 0; j < OfferLimitBean.getOfferLimitBeanList().get(i).getProductLimits().size(); j++) {
                        Log.i(TAG, "dias: " + (OfferLimitBean.getOfferLimitBeanList().get(i).getProductLimits().get(j).getDias() != null ? OfferLimitBean.getOfferLimitBeanList().get(i).getProductLimits().get(j).getDias().size() : "null"));
                    }
                } else {
                    Log.e(TAG, "product limit list null");
                }
            }
        } else {
            Log.e(TAG, "OfferLimitBean null");
        }
    }

    /**
     * Returns the first Dia whose id equals today's Calendar day of week in the device's default
     * time zone, or null when none matches or the list is null. Example: on a Wednesday
     * DAY_OF_WEEK is 4, so the first Dia with id 4 is chosen.
     */
    private static Dia getCurrentDay(List<Dia> dias) {
        Dia dia = null;
        if (dias != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday).
            // Dia ids from LimitUtil.evaluateDay must use the same scale or no day will ever
            // match.
            int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
            Log.i(TAG, "dayOfMont: " + dayOfWeek);

            for (int i = 0; i < dias.size(); i++) {
                if (dayOfWeek == dias.get(i).getDia_id()) {
                    dia = dias.get(i);
                    break;
                }
            }
        } else {
            Log.e(TAG, "getCurrentDay|dias null");
        }
        return dia;
    }

    /**
     * Dispatches a second-screen child by its key: PowerOnOff, IP or DVLogos_GanaGol, and any
     * other key is ignored. Every failure is caught and logged, so a malformed child changes no
     * setting.
     */
    private static void evaluateDataSnapshotSegundaPantalla(DataSnapshot dataSnapshot) {
        Log.i(TAG, "evaluateDataSnapshotSegundaPantalla|dataSnapshot " + dataSnapshot);
        try {
            if (dataSnapshot.getKey().equals("PowerOnOff")) {
                Map<String, Object> dataSegundaPantalla = (Map<String, Object>) dataSnapshot.getValue();
                // Values are parsed from their string form. A missing PowerOn or PowerOff becomes
                // the text "null", fails to parse, and is caught below before anything is saved.
                int powerOn = Integer.parseInt(String.valueOf(dataSegundaPantalla.get("PowerOn")));
                int powerOff = Integer.parseInt(String.valueOf(dataSegundaPantalla.get("PowerOff")));

                SecondScreenUtil.savePowerSecondScreen(VentasUtilities.secondScreenCallback, powerOn, powerOff);
            } else if (dataSnapshot.getKey().equals("IP")) {
                Map<String, Object> dataSegundaPantalla = (Map<String, Object>) dataSnapshot.getValue();

                // A non-string value throws a ClassCastException that the catch logs, while a
                // missing one is passed on as null.
                String ipTPV = (String) dataSegundaPantalla.get("ipTPV");
                String ipSegundaPantalla = (String) dataSegundaPantalla.get("ipSegundaPantalla");

                SecondScreenUtil.saveIp(VentasUtilities.secondScreenCallback, ipTPV, ipSegundaPantalla);
            } else if (dataSnapshot.getKey().equals("DVLogos_GanaGol")) {
                Map<String, Object> dataSegundaPantalla = (Map<String, Object>) dataSnapshot.getValue();

                // The logos version is passed on as read, with no comparison against any stored
                // version here.
                String version = (String) dataSegundaPantalla.get("version");

                SecondScreenUtil.updateLogosGG(VentasUtilities.secondScreenCallback, version);
            }
        } catch (Exception e) {
            Log.e(TAG, "evaluateDataSnapshotSegundaPantalla|Exception " + e);
            e.printStackTrace();
        }
    }

    /**
     * Only logs, so settings saved from earlier second-screen events stay in place after their
     * node is removed.
     */
    private static void removeDataSnapshotSegundaPantalla(DataSnapshot dataSnapshot) {
        Log.i(TAG, "remove datasnapshot " + dataSnapshot);
    }

    /**
     * Starts a new download task for the bean each time it is called, but only when
     * VentasUtilities.isTPV is 0; otherwise nothing is downloaded.
     */
    private static void downloadS3Images(PromocionesBean bean, Context context) {
        if (VentasUtilities.isTPV == 0) {
            new DowloadFileTask(bean, context).execute();
        }
    }

}
