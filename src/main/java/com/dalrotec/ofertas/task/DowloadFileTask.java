package com.dalrotec.ofertas.task;

import android.content.Context;
import android.os.AsyncTask;

import com.dalrotec.ofertas.bean.PromocionesBean;
import com.dalrotec.ofertas.storage.Oferta;

import java.io.File;

/**
 * Resolves the offer's TPV and small-banner file names under getFilesDir(). The result is always
 * false.
 */
public class DowloadFileTask extends AsyncTask<Void, Void, Boolean> {

    private PromocionesBean promocionesBean;
    private static final String bucket = "content-spoc";
    private Context context;

    public DowloadFileTask(PromocionesBean promocionesBean, Context context) {
        this.promocionesBean = promocionesBean;
        this.context = context;
    }


    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean flagForResult = false;

        // Any exception, including a null promocionesBean or context, is caught and leaves the
        // result false.
        try{
            Oferta ofertaDetallistaBean = promocionesBean.getOfertaDetallistaBean();

            // A null or empty name is skipped, since new File(dir, "") would resolve to the
            // directory itself.
            if(ofertaDetallistaBean != null && ofertaDetallistaBean.getArchivoTPV() != null && !ofertaDetallistaBean.getArchivoTPV().isEmpty()) {
                File file = new File(context.getFilesDir(), ofertaDetallistaBean.getArchivoTPV());
            }

            if(ofertaDetallistaBean != null && ofertaDetallistaBean.getArchivoSmallBanner() != null && !ofertaDetallistaBean.getArchivoSmallBanner().isEmpty()) {
                File file = new File(context.getFilesDir(), ofertaDetallistaBean.getArchivoSmallBanner());
            }

        }catch(Exception e){
            e.printStackTrace();
        }

        return flagForResult;
    }
}
