/*
 * Deletes files given as names relative to the app's getFilesDir on a background thread, logs each
 * missing one, and reports whether any of them existed.
 */
package com.dalrotec.ofertas.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = DeleteFileTask.class.getName();
    private Context context;

    public DeleteFileTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... pathFile) {
        boolean flagDeleteFile = false;

        for(String pathName : pathFile) {
            Log.i(TAG, "pathFile " + context.getFilesDir()  + "/" + pathName);
            File file = new File(context.getFilesDir()  + "/" + pathName);

            if (file.exists()) {
                file.delete();
                // Set when the file existed, whatever delete returns. So two names with only the
                // first present still yield true, and no names yield false.
                flagDeleteFile = true;
            } else {
                Log.e(TAG, "El archivo no existe.");
            }
        }

        return flagDeleteFile;
    }

    @Override
    protected void onPostExecute(Boolean flagDeleteFile) {
        super.onPostExecute(flagDeleteFile);

        if(flagDeleteFile) {
            Log.i(TAG, "Archivo eliminado");
        }
    }

}
