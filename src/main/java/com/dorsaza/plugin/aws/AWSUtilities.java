/*
 * Downloads one object from an S3 bucket into the app's private files directory on a background
 * thread and reports the outcome as JSON. downloadS3File stores the context, names and parsed
 * config on the outer instance, then starts an AWSDownload task whose fields read the credentials
 * from that config when it is constructed. The task writes to a .temp file and renames it to the
 * final name. If the first key fails and a fallback key was given, it retries with that key under
 * the same local name. The running task reads the outer instance's fields, so they hold whatever
 * the latest downloadS3File call stored.
 */
package com.dorsaza.plugin.aws;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AWSUtilities {

    /**
     * Set by each downloadS3File call and read by the inner task while it runs.
     */
    private String bucket, fileName, urlFotosInventario;
    private Context context;
    /**
     * Starts empty and is replaced by the parsed config before the task is built; the task's
     * credential fields read it at construction.
     */
    private JSONObject s3Config = new JSONObject();

    public AsyncTask<Void, Void, String> downloadS3File(Context context, String fileName, String bucket, String fileSize, String s3Config,
                               String urlFotosInventario) throws JSONException {
        this.context = context;
        this.fileName = fileName;
        this.bucket = bucket;
        this.urlFotosInventario = urlFotosInventario;
        // This must run before new AWSDownload(), because the task's field initializers read
        // s3Config; a malformed config string throws JSONException here, before any task starts.
        this.s3Config = new JSONObject(s3Config);
        // The caller gets the running task: its get() is the JSON result of doInBackground.
        return new AWSDownload().execute();
    }

    /**
     * Runs doInBackground on a background thread through AsyncTask, but its field initializers run
     * at construction on the calling thread.
     */
    public class AWSDownload extends AsyncTask<Void, Void, String> {

        private String TAG = "AWS3Utilities";
        private String EXT_TEMP = ".temp";
        // Credentials read from the JSON config
        private String ACCESS_KEY = (String) s3Config.get("accessKeyId");
        /**
         * JSONObject.get throws JSONException when a key is absent, and a non-String value fails
         * the cast with ClassCastException.
         */
        private String SECRET_KEY = (String) s3Config.get("secretAccessKey");

        /**
         * The declared JSONException lets the field initializers above throw it, and it propagates
         * out of downloadS3File.
         */
        public AWSDownload() throws JSONException {

        }

        /**
         * The S3 client; the system property aws.s3.endpoint (unset by default) points it at an
         * S3-compatible server, for example http://127.0.0.1:9000, with path-style addressing.
         */
        private AmazonS3Client newS3Client() {
            AmazonS3Client client = new AmazonS3Client(new BasicAWSCredentials(ACCESS_KEY, SECRET_KEY));
            String endpoint = System.getProperty("aws.s3.endpoint");
            if (endpoint != null) {
                client.setEndpoint(endpoint);
                client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            }
            return client;
        }


        /**
         * Returns the JSON of an AWSResponse, e.g. {"codeResponse":200,"msgResponse":"Download
         * Success!"} on success or code 500 with Fail download otherwise; exceptions are caught
         * here and not thrown to the task.
         */
        @Override
        protected String doInBackground(Void... voids) {
            AWSResponse awsResponse = null;
            Gson gson = new Gson();
            try {
                // Preset to the failure value, so any exception before the success lines leaves a
                // 500 result.
                awsResponse = new AWSResponse(500, "Fail download");
                Log.e(TAG, "v6 file " + context + " bucket " + bucket + " root Path :" + context.getFilesDir());
                AmazonS3Client amazonS3Client = newS3Client();

                // The download goes to a .temp name first, so the final name appears only after
                // the copy completes.
                String fullPathFile = context.getFilesDir() + "/" + fileName + EXT_TEMP;
                File fileDownload = new File(fullPathFile);
                String pathSaveDownload = fileDownload.getPath();
                // Strips the file name off the path to get its folder, e.g. fileName fotos/a.jpg
                // gives .../files/fotos/a.jpg.temp and then .../files/fotos/.
                pathSaveDownload = pathSaveDownload.replace(fileDownload.getName(), "");
                Log.e(TAG, "dir path save: " + pathSaveDownload);
                File file = new File(pathSaveDownload);
                try {
                    if (!file.exists()) {
                        Log.e("AmazonS3Utilities", "crear directorio");
                        // mkdirs also creates the folders of a nested key.
                        file.mkdirs();
                    } else {
                        Log.e("AmazonS3Utilities", "Existe directorio");
                    }
                    S3Object o = amazonS3Client.getObject(new GetObjectRequest(bucket, fileName));
                    // Try-with-resources closes both streams, the writer first, even when the copy
                    // throws.
                    try (InputStream reader = new BufferedInputStream(
                            o.getObjectContent());
                    OutputStream writer = new BufferedOutputStream(new FileOutputStream(fileDownload))) {

                    int read = -1;
                    // Copies one byte per call, while the buffered wrappers batch the underlying
                    // reads and writes.
                    while ((read = reader.read()) != -1) {
                        writer.write(read);
                    }
                    writer.flush();
                    }
                    File finalFile = new File(context.getFilesDir() + "/" + fileName);
                    // Gives the downloaded file its final name, without the .temp suffix.
                    fileDownload.renameTo(finalFile);
                    awsResponse.setCodeResponse(200);
                    awsResponse.setMsgResponse("Download Success!");
                } catch (Exception e) {
                    e.printStackTrace();
                    // Resets to the failure value, which the fallback check below looks for.
                    awsResponse = new AWSResponse(500, "Fail download");
                    Log.e(TAG, "no se pudo descargar " + e.getMessage());
                }
            } catch (Exception e) {
                // Catches failures outside the inner try, such as building the client or the
                // paths.
                awsResponse = new AWSResponse(500, "Fail download");
                e.printStackTrace();
            }
            // Fall back to the inventory photo key when the main download failed
            if (urlFotosInventario != null && awsResponse.getMsgResponse() == "Fail download") {
                // The message is compared by reference; every failure path above assigns the same
                // string literal, which Java interns, so the test holds after any failure and not
                // after success, and a failure message built at run time would skip the fallback.
                try {
                    Log.e(TAG, "v6 file " + context + " bucket " + bucket + " root Path :" + context.getFilesDir());
                    AmazonS3Client amazonS3Client = newS3Client();

                    String fullPathFile = context.getFilesDir() + "/" + fileName + EXT_TEMP;
                    File fileDownload = new File(fullPathFile);
                    String pathSaveDownload = fileDownload.getPath();
                    pathSaveDownload = pathSaveDownload.replace(fileDownload.getName(), "");
                    Log.e(TAG, "dir path save: " + pathSaveDownload);
                    File file = new File(pathSaveDownload);
                    // Fetches the fallback key but writes it under the same .temp and final names
                    // as fileName, so the caller finds it where the main download would have put
                    // it.
                    S3Object o = amazonS3Client.getObject(new GetObjectRequest(bucket, urlFotosInventario));
                    InputStream reader = new BufferedInputStream(
                            o.getObjectContent());
                    OutputStream writer = new BufferedOutputStream(new FileOutputStream(fileDownload));

                    int read = -1;
                    while ((read = reader.read()) != -1) {
                        writer.write(read);
                    }
                    writer.flush();
                    writer.close();
                    reader.close();
                    File finalFile = new File(context.getFilesDir() + "/" + fileName);
                    fileDownload.renameTo(finalFile);
                    // On success the result switches to 200, as in the main path.
                    awsResponse.setCodeResponse(200);
                    awsResponse.setMsgResponse("Download Success!");
                } catch (Exception e) {
                    // A failure here keeps the 500 result from the first attempt.
                    e.printStackTrace();
                    Log.e(TAG, "no se pudo descargar again" + e.getMessage());
                }
            }

            Log.e("AmazonS3Utilities ", urlFotosInventario + "" + gson.toJson(awsResponse));
            // Gson serializes both fields by name, giving codeResponse and msgResponse keys; the
            // caller of downloadS3File receives this string from the task.
            return gson.toJson(awsResponse);
        }
    }
}
