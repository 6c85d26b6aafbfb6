/*
 * Preference dialog that downloads a file from a user-entered URL into the dictionary folder.
 * Pressing OK starts DownloadTask with this object as its callback; on success a .zip archive
 * there is unpacked into the same folder, deleted, and the shared Dictionary's group reloaded,
 * while a failure does nothing.
 */
package info.lantador.ebpocketfree;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

public class DownloadPreference extends DialogPreference implements AsyncTaskCallback {

	Context context;
	public EditText web_url;
	 
	
	public DownloadPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		PreferenceManager.getDefaultSharedPreferences(context);
		setDialogLayoutResource(R.layout.download);
    }
	
	@Override
	protected void onBindDialogView(View view) {

        super.onBindDialogView(view);

        web_url = (EditText)view.findViewById(R.id.web_URL);
        // Runs each time the dialog view is bound, so the default address replaces anything typed
        // before.
        web_url.setText("https://downloads.example/download/dict/EDICT2.zip");
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only OK starts a download; without a connection a toast is shown, and without a
		// dictionary folder nothing happens.
		if( which == DialogInterface.BUTTON_POSITIVE ) {
			String lbl = web_url.getText().toString();
			if(EBPocket.checkConnectivity(context)){
				DownloadTask task = new DownloadTask(context, this, true);
	    		String dictdir = Settings.getDictPath(context);
				// The task receives the URL first and the target folder second.
				if( dictdir != null )
					task.execute(lbl, dictdir);
			}else{
				Toast.makeText(context,context.getString(R.string.str_disactive),Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public void onSuccessTask(String filename) {

		String dictdir = Settings.getDictPath(context);
		// The name the task saved under. Keeps the leading slash: ".../EDICT2.zip" gives
		// "/EDICT2.zip" and extension ".zip".
		int i = filename.lastIndexOf("/");
		String orgname = filename.substring(i);
		i = orgname.lastIndexOf(".");
		// A name without a dot has no extension; the method returns before the completion toast.
		if(i < 0)
			return;
		String ext = orgname.substring(i);
		// Case-insensitive, so ".ZIP" also matches; other files skip extraction but still get the
		// completion toast.
		if(ext.compareToIgnoreCase(".zip") == 0) {
			String downfile = dictdir + "/" + orgname;
			File zipfile = new File( downfile );
			if(zipfile.exists()) {
				ZipHelper.extractFiles( downfile, dictdir );
				zipfile.delete();
				// Reloads the group on the shared Dictionary once the extracted files are in the
				// folder and the archive is gone.
				Dictionary.getInstance().reloadGroup(null);
			}
		}
		Toast.makeText(context,context.getString(R.string.str_complete),Toast.LENGTH_SHORT).show();
	}

	public void onFailedTask(String filename) {
	}


}
