/*
 * Copies the bundled dictionary from the app's assets into a directory tree under a base path on a
 * background thread, with a progress dialog shown meanwhile. doInBackground creates the epwing,
 * EDICT2, DATA and GAIJI directories, copies the CATALOGS asset, joins the sorted assets whose
 * names start with "x" into HONMON.ebz, then writes a version marker file. onPostExecute closes
 * the dialog, shows any error in a toast and asks the shared Dictionary to reload its groups.
 */
package info.lantador.ebpocketfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The String result is null on success and the exception text on failure.
 */
public class CopyDictionaryTask extends AsyncTask<String, Integer, String> {
    private Activity mActivity;
    private ProgressDialog mProgressDialog;

    public CopyDictionaryTask(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        // Created on the UI thread before the background work starts, and dismissed in
        // onPostExecute.
        mProgressDialog = new ProgressDialog(this.mActivity);
        mProgressDialog.setMessage(this.mActivity.getString(R.string.str_copying));
        mProgressDialog.show();
    }

    @Override
    protected void onPostExecute(String result) {
        mProgressDialog.dismiss();
        // A failed copy returns its error, which is shown; the reload runs either way.
        if (result != null) {
            Toast.makeText(this.mActivity, result, Toast.LENGTH_SHORT).show();
        }
        Dictionary.getInstance().reloadGroup(null);
    }

    @Override
    protected String doInBackground(String... args) {
        // args[0] is the base directory; mkdir makes one level at a time, so each parent is
        // created before its child.
        String path = args[0];
        path = path + "/files/epwing";
        File f = null;
        try {
            f = new File(path);
            if(!f.exists()) {
                f.mkdir();
            }
            f = new File(path + "/EDICT2");
            if(!f.exists()) {
                f.mkdir();
            }
            f = new File(path + "/EDICT2/DATA");
            if(!f.exists()) {
                f.mkdir();
            }
            f = new File(path + "/EDICT2/GAIJI");
            if(!f.exists()) {
                f.mkdir();
            }
            // Existing files are kept. A file left partial by a failed copy is deleted, so the next
            // run copies it again.
            f = new File(args[0] + "/files/epwing/CATALOGS");
            if(!f.exists()){
                InputStream fis = mActivity.getAssets().open("epwing/CATALOGS");
                // The buffer is sized from available() and the asset is read in a single call.
                int length = fis.available();
                byte[] buffer = new byte[length];
                fis.read(buffer);
                OutputStream fos = new FileOutputStream(f.getPath());
                fos.write(buffer);
                fos.close();
                fis.close();
            }
            String[] list = mActivity.getAssets().list("epwing");
            // Sorting by String.compareTo fixes the join order of the parts, e.g. "xaa" before
            // "xab" before "xb".
            Arrays.sort(list, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    return s1.compareTo(s2);
                }
            });

            // the dictionary body is shipped as split "x*" assets and joined in name order
            f = new File(args[0] + "/files/epwing/EDICT2/DATA/HONMON.ebz");
            if(!f.exists()){
                OutputStream fos = new FileOutputStream(f.getPath());
                for(int i = 0; i < list.length; i++) {
                    String fn = list[i];
                    // Only assets whose names start with "x" are appended; CATALOGS and other
                    // assets are skipped.
                    String fn1 = fn.substring(0, 1);
                    if(fn1.equals("x")) {
                        InputStream fis = mActivity.getAssets().open("epwing/" + fn);
                        byte[] buffer = new byte[1024];
                        int readBytes = 0;
                        // Copies in 1024-byte chunks until read returns -1 at the end of the part.
                        while((readBytes = fis.read(buffer)) > 0) {
                            fos.write(buffer, 0, readBytes);
                        }
                        fis.close();
                    }
                }
                fos.flush();
                fos.close();
            }
            // The marker, named by EBPocket.INTERNAL_DICT_VERSION and holding its own path as
            // content, is rewritten on each successful run, even when nothing else was copied; an
            // exception earlier skips it.
            String p2 = args[0] + "/files/" + EBPocket.INTERNAL_DICT_VERSION;
            OutputStream fos = new FileOutputStream(p2);
            fos.write(p2.getBytes());
            fos.close();
        } catch(FileNotFoundException fe) {
            Log.e("error", fe.toString());
            f.delete();
            return fe.toString();
        } catch(IOException ioe) {
            Log.e("error", ioe.toString());
            f.delete();
            return ioe.toString();
        }
        return null;
    }

}
