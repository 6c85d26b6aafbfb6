/*
 * Screen for editing one dictionary's settings in profile.ini: a gaiji map name, a stop code and a
 * stop count. The launching intent gives a list position, which is used to get the directory name
 * and title from the Dictionary singleton; the directory name then finds the matching profile
 * section, whose values fill the fields. OK writes the fields back into that section, saves the
 * file and tells the native side to reload it. Cancel closes without writing anything. The gaiji
 * button lets the user pick a map name from a resource list.
 */
package info.lantador.ebpocketfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.HashMap;
import java.util.Map;

public class DictionaryInfo extends Activity implements View.OnClickListener {
	public static final String INTENT_POSITION = "POSITION";
	private String dirName;
	private String dicTitle;
	private Profile mProfile;
	private Map<String, String> curMap;
	private Button mOKButton;
	private Button mCancelButton;
	private ImageButton mGaijiSelectButton;
	private EditText mGaiji_mapname;
	private EditText mStopcode;
	private EditText mStopcount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dict_info);
		mOKButton = (Button) findViewById(R.id.okButton);
		mCancelButton = (Button) findViewById(R.id.cancelButton);
		mGaijiSelectButton = (ImageButton) findViewById(R.id.gaijiSelectButton);

		mOKButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mGaijiSelectButton.setOnClickListener(this);
		
		Intent intent = getIntent();
		// With no extra given, the first dictionary is edited.
		int position = intent.getIntExtra(INTENT_POSITION, 0);
		// Trimmed because it is both the lookup key for Profile.find and the value stored under
		// DICT.
		dirName = Dictionary.getInstance().getDirName(position).trim();
		dicTitle = Dictionary.getInstance().getDictionaryName(position);
		
		setTitle(dicTitle);
		
		loadProfile();
		// A null result means the profile has no section for this directory yet.
		curMap = mProfile.find(dirName);

		mGaiji_mapname = (EditText) findViewById(R.id.gaiji_mapname);
		mStopcode = (EditText) findViewById(R.id.stopcode);
		mStopcount = (EditText) findViewById(R.id.stopcount);

		// For an existing section, fills in DICT when it is missing and pre-fills only the fields
		// whose keys are present.
		if (curMap != null) {
			String key = "DICT";
			String info = curMap.get(key);
			if (info == null)
				curMap.put(key, dirName);

			key = "GAIJIMAP";
			info = curMap.get(key);
			if (info != null)
				mGaiji_mapname.setText(info);

			key = "STOP";
			info = curMap.get(key);
			if (info != null)
				mStopcode.setText(info);

			key = "STOPCOUNT";
			info = curMap.get(key);
			if (info != null)
				mStopcount.setText(info);

		} else {
			// For a new section, the name is the title in brackets, for example "[Title]"; nothing
			// is written until OK is pressed.
			curMap = new HashMap<String, String>();
			curMap.put("NAME", "[" + dicTitle + "]");
			curMap.put("DICT", dirName);
		}
	}

	@Override
	public void onClick(android.view.View v) {

		if (v.getId() == R.id.okButton) {
			// Each field is stored even when blank, so clearing a field saves an empty value
			// instead of removing the key.
			String info = mGaiji_mapname.getText().toString();
			if (info != null)
				curMap.put("GAIJIMAP", info);

			info = mStopcode.getText().toString();
			if (info != null)
				curMap.put("STOP", info);

			info = mStopcount.getText().toString();
			if (info != null)
				curMap.put("STOPCOUNT", info);

			// The section must be replaced before saving so the written file holds the edits;
			// saveProfile then makes the native side read it.
			mProfile.replace(curMap);
			saveProfile();

			Intent data = new Intent();
			// Reports success with an empty intent; Cancel leaves the default canceled result.
			setResult(RESULT_OK, data);
			finish();
		} else if (v.getId() == R.id.cancelButton) {
			finish();
		} else if (v.getId() == R.id.gaijiSelectButton) {
			final String[] names = getResources().getStringArray(R.array.list_gaiji_maps);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("GAIJI MAPs");
			builder.setItems(names, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int position) {
					// Only fills the text field; the choice is saved when OK is pressed.
					mGaiji_mapname.setText(names[position]);
				}
			} );
			AlertDialog alert = builder.create();
			alert.show();
			
		}

	}

	/**
	 * A fresh Profile is loaded from profile.ini every time the screen is created.
	 */
	private void loadProfile() {
		mProfile = new Profile();
		mProfile.load(this, "profile.ini");
	}

	private void saveProfile() {
		if (mProfile != null) {
			mProfile.save(this, "profile.ini");
			// Runs after the save so the native side reads the new file.
			Dictionary.getInstance().reloadProfile(); // profile読み込み
		}
	}

}
