import android.util.Log;

import com.dorsaza.plugin.aws.AWSUtilities;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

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
        // Only downloadS3File is handled; any other action still returns true below and gets no
        // callback.
        if (action.equals("downloadS3File")) {
        	AWSUtilities awsUtil = new AWSUtilities();
        	String bucketName=args.getString(0);
        	String folderName=args.getString(1);
        	String fileName=args.getString(2);
        	// Arguments are read by position: bucket, folder, file name, remote folder, local
        	// file.
        	String remoteFolder=args.getString(3);
        	String localFile=args.getString(4);
        	awsUtil.downloadS3File(this.cordova.getActivity(), bucketName, folderName, fileName, remoteFolder, localFile);
            // Success is sent as soon as downloadS3File returns.
            callbackContext.success("success");
        }
		return true;
	}
}
