/*
 * Builds an index for a DSL dictionary file off the UI thread while a progress dialog is shown.
 * doInBackground calls Dictionary.CreateDSLIndex on the path passed to execute; onPostExecute
 * turns success into the index file name for the optional callback, and failure into an error
 * toast.
 */
package info.lantador.ebpocketfree;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

public class DSLIndexerTask extends AsyncTask<String, Integer, String> {

	// Index flags passed to the native indexer
	private final static int SQL_IDX_FWD = 0x01;
	/**
	 * 0x02 << 1 is 4 and 0x01 << 4 is 16, so the three flags occupy bits 0, 2 and 4.
	 */
	private final static int SQL_IDX_BWD = 0x02 << 1;
	private final static int SQL_IDX_CROSS = 0x01 << 4;

	// Text flag passed to the native indexer
	private final static int SQL_TEXT_DSL_INDEX = 4;

	private ProgressDialog mProgressDialog;
	private Activity mActivity;
	private CallBackTask callbacktask;

	public DSLIndexerTask(Activity activity) {
		this.mActivity = activity;
	}

	@Override
	protected void onPreExecute() {
		// Build ProgressDialog
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(mActivity.getString(R.string.str_indexing_dsl));
		mProgressDialog.show();
	}

	protected void onPostExecute(String result) {
		mProgressDialog.dismiss();
		if (result != null) {
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
			Dictionary.getInstance();
			String ebd = null;
			// "en.dsl.dz" gives "en.dsl.ebd"; any other path gets ".ebd" appended, e.g. "en.dsl"
			// gives "en.dsl.ebd".
			if(result.endsWith(".dsl.dz"))
				ebd = result.replace(".dsl.dz", ".dsl.ebd");
			else
				ebd = result + ".ebd";
			if(this.callbacktask != null)
				this.callbacktask.CallBack(ebd);
		} else {
			Toast.makeText(mActivity, mActivity.getString(R.string.str_indexing_dsl_error), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Must be set before the task finishes; without it the index name is computed but delivered
	 * nowhere.
	 */
	public void setCallBack( CallBackTask call)
	{
		this.callbacktask = call;
	}

	@Override
	protected String doInBackground(String... target) {
		// Only the first argument is read, so execute needs at least one path.
		final String dslpath = target[0];

		Dictionary coredic = Dictionary.getInstance();
		int ret = coredic.CreateDSLIndex(dslpath, SQL_IDX_FWD, SQL_TEXT_DSL_INDEX);
		// A return of 0 means success and yields the path; any other code yields null.
		if (ret == 0)
			return dslpath;
		else
			return null;
	}

	/**
	 * Does nothing by default; callers subclass it and override CallBack to receive the index
	 * path.
	 */
	public static class CallBackTask {
		public void CallBack(String result) {
		};
	}
}
