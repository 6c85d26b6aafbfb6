/*
 * Downloads one URL on a background thread into a given directory and reports the outcome to an
 * AsyncTaskCallback. execute must receive the URL first and the target directory second;
 * doInBackground hands the URL to doDownload, which picks a file name, follows at most one
 * redirect and streams the body to disk. doDownload returns null on success, and onPostExecute
 * then passes directory plus "/" plus file name to onSuccessTask. Any other result is the
 * exception text, which is shown as a toast and passed to onFailedTask. When the flag is set, a
 * progress dialog is shown before the run and dismissed after it.
 */
package info.lantador.ebpocketfree;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask extends AsyncTask<String, Integer, String> {
	
    private ProgressDialog mProgressDialog;
    private Context mActivity;
    private AsyncTaskCallback callback;
    /**
     * When true, onPreExecute creates the progress dialog and onPostExecute dismisses it; when
     * false, mProgressDialog stays null.
     */
    private boolean mMessage;
    /**
     * Set on the background thread and read in onPostExecute to build the success path.
     */
    private String mFilename;
    private String mDirPath;

    public DownloadTask(Context activity, AsyncTaskCallback cb, boolean progress_bar) {
        mActivity = activity;
        this.callback = cb;
        mMessage = progress_bar;
    }
    @Override
    protected void onPreExecute() {
    	if (mMessage) {
	        mProgressDialog = new ProgressDialog(mActivity);
	        mProgressDialog.setMessage(mActivity.getString(R.string.str_downloading));
	        mProgressDialog.show();
    	}
    }
    @Override
    protected void onPostExecute(String result) {
    	// Guarded by the same flag because the dialog exists only when the flag was set.
    	if (mMessage)
    		mProgressDialog.dismiss();
        
        // doInBackground returns null after a download and the error otherwise.
        if (result != null) {
            Toast.makeText(mActivity,result, Toast.LENGTH_SHORT).show();
            callback.onFailedTask(result);
        }
        else {
        	callback.onSuccessTask(mDirPath+"/"+mFilename);
        }
    }
    
	@Override
	protected String doInBackground(String... sURL) {
		// At least two arguments are required; with fewer, indexing throws before any network
		// access.
		String urlStr = sURL[0];
		mDirPath = sURL[1];
		// Reset on every run so that a name from an earlier run is never reused.
		mFilename = "";
	return doDownload(urlStr);
	}
	
	public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
		// Returns the builder it was given, unchanged.
		return client;
	}
	
	private OkHttpClient getNewHttpClient() {
	    // Follows HTTP and HTTPS redirects, retries after connection failures, uses no cache, and
	    // allows 5 seconds each for connect, write and read.
	    OkHttpClient.Builder builder = new OkHttpClient.Builder()
	    		.followRedirects(true)
				.followSslRedirects(true)
				.retryOnConnectionFailure(true)
				.cache(null)
				.connectTimeout(5,TimeUnit.SECONDS)
				.writeTimeout(5,TimeUnit.SECONDS)
				.readTimeout(5,TimeUnit.SECONDS);
	    
	    builder = enableTls12OnPreLollipop(builder);
	    OkHttpClient client = builder.build();
	    return client;
	}

	private void doDownloadViaOkHttp(String urlStr) {
		try {
			URL url = new URL(urlStr);
			mFilename = new File(url.getPath()).getName();
			// Strips only the final suffix, so "dict.images" becomes "dict", while "dict.zip" is
			// kept as is.
			if (mFilename.endsWith(".images")||mFilename.endsWith(".noimages")) {
				int pos = mFilename.lastIndexOf(".");
				mFilename = mFilename.substring(0,pos);
			}
			File outFile = new File(mDirPath,mFilename);

			OkHttpClient client = getNewHttpClient();
			Request request = new Request.Builder().url(urlStr).build();

			Response response = client.newCall(request).execute();
			if (!response.isSuccessful())
				throw new IOException("Failed to download file: " + response);

			FileOutputStream fos2 = new FileOutputStream(outFile, false);
			// Reads the whole body into memory before writing it; errors are only printed, and
			// this method returns nothing to the caller.
			fos2.write(response.body().bytes());
			fos2.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	private String doDownload(String urlStr) {
		URL url = null;
	    HttpURLConnection conn = null;   //URL connection to file.. 

	    try {
	    //initialize URL
	    url = new URL(urlStr);

	    //initialize connection
	    conn = (HttpURLConnection)url.openConnection();
	    // Connects before reading headers, so the file name below comes from the first response,
	    // even when a redirect follows.
	    conn.connect();

	    // Take the file name from Content-Disposition, otherwise from the URL path
	    Map < String, List < String >> map = conn.getHeaderFields();
	    if (map.get("Content-Disposition")!=null) {
	    	String s = map.get("Content-Disposition").toString();
		    if (s != null && s.indexOf("=")!=-1) {
		    	String[] aa = s.split("=");
		    	// Only the text between the first "=" and the next ";" or "=" is used.
		    	mFilename = aa[1].split(";")[0];
		    	// Worked example: the header list prints as "[attachment; filename=\"a.zip\"]",
		    	// the split yields "\"a.zip\"]", removing the bracket gives "\"a.zip\"", and
		    	// removing the quotes gives "a.zip".
		    	if (mFilename.endsWith("]")) mFilename = mFilename.substring(0,mFilename.length()-1);
                mFilename = mFilename.replaceAll("\"","");
                // Keeps only the last path segment, so a value such as "../x" becomes "x" and the
                // output stays directly under mDirPath.
                mFilename = new File(mFilename).getName();
		    }
	    }
	    else {
	    	  mFilename = new File(url.getPath()).getName();
	  	      if (mFilename.endsWith(".images")||mFilename.endsWith(".noimages")) {
	  	    	  int pos = mFilename.lastIndexOf(".");
	  	    	  mFilename = mFilename.substring(0,pos);
	  	    	}
	    }
	    // The output file is fixed here, before the status is checked, so a redirected download
	    // keeps the name taken from the first response.
	    File outFile = new File(mDirPath,mFilename);

	    // Keep track of the response code to check for errors and redirects.
	    int responseCode = conn.getResponseCode();
	    // 200 and 201 pass this check, 301, 302 and 303 are followed once, and every other code
	    // throws.
	    if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_CREATED) {
	        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
	            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
	               || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

	            // get redirect url from "location" header field
	            String newUrl = conn.getHeaderField("Location");

	            // get the cookie if need, for login
	            String cookies = conn.getHeaderField("Set-Cookie");

	            // open the new connection again
	            conn.disconnect();
	            // Only one hop is followed; if the new response is itself a redirect, its code is
	            // not 200, and it throws below.
	            conn = (HttpURLConnection) new URL(newUrl).openConnection();
	            // Forwards the first response's Set-Cookie value, so a redirect that depends on a
	            // login cookie can still succeed.
	            if (cookies != null) conn.setRequestProperty("Cookie", cookies);
	            responseCode = conn.getResponseCode();
	        }
	        else {
	        throw new IOException("Response code is " +  Integer.toString(responseCode));
	        }
	    }
	    // 201 passes the check above, but only 200 is written to the file; others fail.
	    if (responseCode == HttpURLConnection.HTTP_OK) {
		    InputStream is = conn.getInputStream();
		    // Both streams and the copy buffer use 10 KB.
		    BufferedInputStream bis = new BufferedInputStream(is, 1024*10); //fetch file in chunks of 10 kb
		    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile, false), 1024*10); //write file in chunks of 10 kb
		
		
		    byte[] b = new byte[1024*10]; 
		    int count = 0;
	
		    //start fetching and writing
		    while(-1 != (count = bis.read(b)))
		    {
		        // Writes only count bytes, because the last read usually fills only part of the
		        // buffer.
		        bos.write(b,0,count);
		    }
	
		
		    bos.flush();
		    bos.close();
		    bis.close();
		    is.close();
	    }
	    else {
	    throw new IOException("Response code is " +  Integer.toString(responseCode));
	    }
	
	    }
	    catch (MalformedURLException mue)
	    {
	    	// Errors are printed and returned as the task result.
	    	mue.printStackTrace();
	    	// toString gives the exception class and message, and this text becomes the toast and
	    	// the failure callback argument.
	    	return mue.toString();
	    }
	    catch (ProtocolException pe)
	    {
	    	pe.printStackTrace();
	    	return pe.toString();
	    }
	    catch (IOException ioe)
	    {
	    	ioe.printStackTrace();
	    	return ioe.toString();
	    }
	    finally
	    {
	        if(conn != null)
	        {
	        	// Disconnects whichever connection is current, which is the redirected one when a
	        	// redirect was followed.
	        	conn.disconnect(); //close the connection
	        }
	    }
	    // Null is the success signal that onPostExecute checks.
	    return null;
	} 
}
