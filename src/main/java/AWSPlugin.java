/*
 * A Cordova plugin that handles the "downloadS3File" action by starting an S3 download through
 * AWSUtilities and passing the task's JSON result back to JavaScript. execute reads five
 * positional string arguments and gets an AsyncTask back. A pool thread then waits on that task,
 * so the bridge thread is not held during the download. A codeResponse of 200 goes to success. Any
 * other code, or any exception while waiting or parsing, goes to error. Other actions return
 * false.
 */
import android.os.AsyncTask;
import android.util.Log;

import com.dorsaza.plugin.aws.AWSUtilities;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AWSPlugin extends CordovaPlugin {

	public static final String TAG = ".:AWS Plugin";
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		Log.v(TAG, "AWSPlugin");
		super.initialize(cordova, webView);
	}
	@Override
	public boolean execute(final String action, final JSONArray args,final CallbackContext callbackContext) throws JSONException {
		Log.v(TAG,"received:"+action);
        if (action.equals("downloadS3File")) {
        	AWSUtilities awsUtil = new AWSUtilities();
        	// Arguments are read by position: object key, bucket, size, credentials JSON
        	// ({accessKeyId, secretAccessKey}), fallback key.
        	String fileName=args.getString(0);
        	String bucketName=args.getString(1);
        	String fileSize=args.getString(2);
        	String s3Config=args.getString(3);
        	String fallbackFile=args.getString(4);
        	final AsyncTask<Void, Void, String> download = awsUtil.downloadS3File(this.cordova.getActivity(), fileName, bucketName, fileSize, s3Config, fallbackFile);
        	// The task's {codeResponse, msgResponse} goes to the caller when the download ends.
        	cordova.getThreadPool().execute(new Runnable() {
        		public void run() {
        			try {
        				// get() blocks this pool thread until the task ends, and the string it
        				// returns must be JSON with an integer codeResponse. Otherwise getInt or
        				// the constructor throws and the catch below answers.
        				JSONObject result = new JSONObject(download.get());
        				if (result.getInt("codeResponse") == 200) {
        					callbackContext.success(result);
        				} else {
        					callbackContext.error(result);
        				}
        			} catch (Exception e) {
        				// The error text is a leading space followed by the exception's
        				// toString().
        				callbackContext.error(" "+e);
        			}
        		}
        	});
        	// Returning true only marks the action as handled; the answer arrives later through
        	// callbackContext.
        	return true;
        }
		return false;
	}
}
