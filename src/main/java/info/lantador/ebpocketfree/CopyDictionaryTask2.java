/*
 * Copies the same bundled dictionary assets as CopyDictionaryTask in the background, but into a
 * tree rooted at args[0] plus "/EDICT2", and writes no version marker. The catalog file sits at
 * the root beside an inner EDICT2 directory holding DATA and GAIJI, and the body is joined from
 * the sorted "x" parts into HONMON.ebz. onPostExecute closes the progress dialog, shows any error
 * and reloads the Dictionary groups.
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
 * Returns null on success and the exception text on failure, which onPostExecute shows as a toast.
 */
public class CopyDictionaryTask2 extends AsyncTask<String, Integer, String> {
    private Activity mActivity;
    private ProgressDialog mProgressDialog;

    public CopyDictionaryTask2(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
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
        String path = args[0];
        // With args[0] "/base", CATALOGS goes to /base/EDICT2/CATALOGS and the body to
        // /base/EDICT2/EDICT2/DATA/HONMON.ebz.
        path = path + "/EDICT2";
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
            // Copied only when absent, reading the whole asset in one call with a buffer sized by
            // available().
            f = new File(path + "/CATALOGS");
            if(!f.exists()){
                InputStream fis = mActivity.getAssets().open("epwing/CATALOGS");
                int length = fis.available();
                byte[] buffer = new byte[length];
                fis.read(buffer);
                OutputStream fos = new FileOutputStream(f.getPath());
                fos.write(buffer);
                fos.close();
                fis.close();
            }
            String[] list = mActivity.getAssets().list("epwing");
            // The parts are joined in String.compareTo order, so their names set the byte order of
            // HONMON.ebz.
            Arrays.sort(list, new Comparator<String>() {
                public int compare(String s1, String s2) {
                    return s1.compareTo(s2);
                }
            });

            // the dictionary body is shipped as split "x*" assets and joined in name order
            f = new File(path + "/EDICT2/DATA/HONMON.ebz");
            // An existing file is kept as is; one left incomplete by a failed copy was deleted.
            if(!f.exists()){
                OutputStream fos = new FileOutputStream(f.getPath());
                for(int i = 0; i < list.length; i++) {
                    String fn = list[i];
                    String fn1 = fn.substring(0, 1);
                    // Assets not starting with "x", such as CATALOGS, are left out of the body.
                    if(fn1.equals("x")) {
                        InputStream fis = mActivity.getAssets().open("epwing/" + fn);
                        byte[] buffer = new byte[1024];
                        int readBytes = 0;
                        // Copies in 1024-byte chunks until the part is exhausted.
                        while((readBytes = fis.read(buffer)) > 0) {
                            fos.write(buffer, 0, readBytes);
                        }
                        fis.close();
                    }
                }
                fos.flush();
                fos.close();
            }
        } catch(FileNotFoundException fe) {
            Log.e("error", fe.toString());
            f.delete();
            return fe.toString();
        } catch(IOException ioe) {
            Log.e("error", ioe.toString());
            f.delete();
            return ioe.toString();
        }
        // Success is reported as null, so onPostExecute shows no toast.
        return null;
    }

}
