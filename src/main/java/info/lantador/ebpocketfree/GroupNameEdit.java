/*
 * Shows a text field filled with the name passed under INTENT_GRPNAME and returns the edited text
 * under INTENT_NEW_GRPNAME when OK is pressed. Cancel sets no result, so the caller receives
 * RESULT_CANCELED.
 */
package info.lantador.ebpocketfree;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class GroupNameEdit extends Activity implements View.OnClickListener {

    static public final String INTENT_GRPNAME = "GRPNAME";     // to activity - a group name
    static public final String INTENT_NEW_GRPNAME = "NEW_GRPNAME";      // from activity - a new group name

    private EditText mEditText;
    private Button mOKButton;
    private Button mCancelButton;

    private String grpName;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.group_name_editor);

        mEditText = (EditText) findViewById(R.id.textField);

        mOKButton = (Button) findViewById(R.id.okButton);
        mCancelButton = (Button) findViewById(R.id.cancelButton);

        mOKButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

		Intent i;
		i = getIntent();

		Bundle b;
		b = i.getExtras();

		// Without extras, the field keeps the layout's initial text and grpName stays null.
		if (b != null) {
	        grpName = b.getString(GroupNameEdit.INTENT_GRPNAME);
			mEditText.setText( grpName );
		}

    }

    public void onClick(View v) {
        // The text is returned as typed and may be empty. GroupList stores an empty name as is,
        // and the next load shows it as Group#n.
        if (v.getId() == R.id.okButton) {
            Intent intent = new Intent();
            intent.putExtra(GroupNameEdit.INTENT_NEW_GRPNAME, mEditText.getText().toString());
            setResult(RESULT_OK, intent);
        } else if (v.getId() == R.id.cancelButton) {
            ;
        }

        // Both buttons end the activity, so the result is delivered as soon as either is pressed.
        finish();
    }

}
