/*
 * Edits one entry of the WebDictionary singleton. onCreate reads the entry at the position passed
 * in the launching intent and fills in the title, URL prefix, suffix and encoding controls. The OK
 * handler builds a replacement entry from those controls and stores it back at the same position.
 * Both buttons close the screen, but only OK writes the entry and sets RESULT_OK, which is the
 * result the caller checks before refreshing its list.
 */
package info.lantador.ebpocketfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

public class WebDictionaryInfo extends Activity implements View.OnClickListener {
    /**
     * Entry as loaded in onCreate; kept so the OK handler can carry over its use flag, which this
     * screen does not let the user change.
     */
    WebDictionary.Info info;
    public final static String INTENT_POSITION = "POSITION";
    private Button mOKButton;
    private Button mCancelButton;
    private EditText mTitleText;
    private EditText mUrlText;
    private EditText mPostText;
    private RadioButton mRadioUtf8;
    private RadioButton mRadioEUC;
    private RadioButton mRadioSJIS;
    private int location;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_dictionary_info);
        
        mTitleText = (EditText) findViewById(R.id.web_title);
        mUrlText = (EditText) findViewById(R.id.web_URL);
        mPostText = (EditText) findViewById(R.id.web_post);

        mOKButton = (Button) findViewById(R.id.okButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);
        
        mRadioUtf8 = (RadioButton) findViewById(R.id.RadioUTF8);
        mRadioEUC = (RadioButton) findViewById(R.id.RadioEUC);
        mRadioSJIS = (RadioButton) findViewById(R.id.RadioSJIS);
        
        mOKButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        
        Intent i = getIntent();
        // A missing extra falls back to position 0, so the first entry is edited.
        location = i.getIntExtra(INTENT_POSITION, 0);

        WebDictionary m = WebDictionary.getInstance();	
        info = m.get(location);
	    mTitleText.setText(info.title);
	    mUrlText.setText(info.pre);
	    mPostText.setText(info.post);
	    // エンコード: 0 = UTF-8, 1 = EUC, 2 = SJIS
	    mRadioUtf8.setChecked(info.encode == WebDictionary.WEB_ENCODE_UTF8);
	    mRadioEUC.setChecked(info.encode == WebDictionary.WEB_ENCODE_EUC);
	    mRadioSJIS.setChecked(info.encode == WebDictionary.WEB_ENCODE_SJIS);
    }

	public void onClick(View v) {
		if (v.getId() == R.id.okButton) {
            boolean u8 = mRadioUtf8.isChecked();
            boolean euc = mRadioEUC.isChecked();
            boolean sjis = mRadioSJIS.isChecked();
            // UTF-8 is the value kept when no button is checked; if more than one were checked,
            // the later tests win, so SJIS beats EUC and EUC beats UTF-8.
            int code = WebDictionary.WEB_ENCODE_UTF8;
            if (u8) code = WebDictionary.WEB_ENCODE_UTF8;
            if (euc) code = WebDictionary.WEB_ENCODE_EUC;
            if (sjis) code = WebDictionary.WEB_ENCODE_SJIS;

            WebDictionary.Info info = 
            	new WebDictionary.Info(mTitleText.getText().toString(),
            			mUrlText.getText().toString(),mPostText.getText().toString(),code, this.info.use);
    		WebDictionary m = WebDictionary.getInstance();	
    		// Replaces the entry in place; no save call is made on this screen.
    		m.set(location, info);
		    Intent data = new Intent();
		    setResult(RESULT_OK, data);

		} else if (v.getId() == R.id.cancelButton) {
		}

		// Runs for both buttons; cancel leaves the result unset, so the caller receives
		// RESULT_CANCELED.
		finish();
	}
}
