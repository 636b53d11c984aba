/*
 * Runs the downloads for one PromocionesBean off the main thread. It builds an S3 client,
 * optionally points it at another endpoint, then fetches the TPV file and the small-banner file in
 * that order.
 */
package com.dalrotec.ofertas.task;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.dalrotec.ofertas.bean.PromocionesBean;
import com.dalrotec.ofertas.storage.Oferta;

import java.io.File;

/**
 * Downloads the offer's TPV and small-banner files from the bucket into getFilesDir(), with the AWS
 * SDK's default credentials (the system properties aws.accessKeyId and aws.secretKey). The system
 * property aws.s3.endpoint (unset by default) points it at an S3-compatible server. The result is
 * true when every file the offer names was downloaded.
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

        try{
            Oferta ofertaDetallistaBean = promocionesBean.getOfertaDetallistaBean();

            AmazonS3Client amazonS3Client = new AmazonS3Client(new DefaultAWSCredentialsProviderChain());
            String endpoint = System.getProperty("aws.s3.endpoint");
            if (endpoint != null) {
                amazonS3Client.setEndpoint(endpoint);
                // Path-style access puts the bucket in the URL path instead of the host name,
                // which S3-compatible servers at a custom endpoint commonly need.
                amazonS3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            }

            if(ofertaDetallistaBean != null && ofertaDetallistaBean.getArchivoTPV() != null && !ofertaDetallistaBean.getArchivoTPV().isEmpty()) {
                File file = new File(context.getFilesDir(), ofertaDetallistaBean.getArchivoTPV());
                // The key may contain folders, so the parent directories are created first.
                // getParentFile is never null here because the file was built with a parent.
                file.getParentFile().mkdirs();
                amazonS3Client.getObject(new GetObjectRequest(bucket, ofertaDetallistaBean.getArchivoTPV()), file);
                // Set only after getObject returns; an offer that names neither file leaves it
                // false.
                flagForResult = true;
            }

            if(ofertaDetallistaBean != null && ofertaDetallistaBean.getArchivoSmallBanner() != null && !ofertaDetallistaBean.getArchivoSmallBanner().isEmpty()) {
                File file = new File(context.getFilesDir(), ofertaDetallistaBean.getArchivoSmallBanner());
                file.getParentFile().mkdirs();
                amazonS3Client.getObject(new GetObjectRequest(bucket, ofertaDetallistaBean.getArchivoSmallBanner()), file);
                flagForResult = true;
            }

        }catch(Exception e){
            e.printStackTrace();
            // Any failure, including one in the second download, resets the result to false even
            // if the first file was already saved. For example, TPV saved and banner failed gives
            // false.
            flagForResult = false;
        }

        return flagForResult;
    }
}
