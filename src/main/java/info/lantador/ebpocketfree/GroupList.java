/*
 * Lets the user pick one of max_groups dictionary groups and rename them. onCreate builds two
 * lists indexed by group number, kept in step with the adapter rows: group file names
 * (EBPOCKET.GRP first, then EBPOCKET#n.GRP) and display names read from a tab-separated setting,
 * falling back to Group#n. A tap returns the chosen file name to the caller and closes the list. A
 * long press opens GroupNameEdit, and onActivityResult stores the new name, saves all names and
 * refills the adapter. bEditName stops a tap from closing the list while an edit is pending.
 */
package info.lantador.ebpocketfree;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class GroupList extends ListActivity {

    /**
     * Index i here matches index i of grpNamesArray and row i of the adapter.
     */
    private static ArrayList<String> groupFileNames;
    private ArrayList<String> grpNamesArray;

	/**
	 * Row being renamed; set in onCreateContextMenu and read back in onActivityResult.
	 */
	private int mEditGrpNumber;
    /**
     * True from the context menu opening until the edit result arrives; onListItemClick does
     * nothing while it is set.
     */
    private boolean bEditName = false;
    ListView mListView;
    ArrayAdapter<String> mAdapter;

    static public final String INTENT_GROUPNAME = "GROUPNAME";     // from activity - group name
    private static final int REQCODE_GROUPNAME = 0;  // request code of the edit box activity

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_list);

		mAdapter = new ArrayAdapter<>(getApplicationContext(),
            R.layout.list_row,
            new ArrayList<String>()
		);
		setListAdapter(mAdapter);

		String sGrpName;

		sGrpName = Settings.getGrpName(this);
        int max_groups = Settings.getMaxGroups(this);

		// Numbering is one-based after the first: i = 0 gives EBPOCKET.GRP, and i = 2 gives
		// EBPOCKET#3.GRP.
		groupFileNames = new ArrayList<>();
		for (int i = 0; i < max_groups; i++) {
			String s;
			if (i == 0)
				s = "EBPOCKET.GRP";
			else
				s = String.format("EBPOCKET#%d.GRP", i + 1);

			groupFileNames.add( s );
		}

        // An empty or missing entry gives Group#(i+1); e.g. "A\t\tC" with max_groups 4 gives A,
        // Group#2, C, Group#4. String.split drops trailing empty strings, so the trailing tab
        // written by savePreferences adds no entry.
        String[] ws = Settings.getGrpNamesArray(this).split("\t");
        grpNamesArray = new ArrayList<>();

        for (int i = 0; i < max_groups; i++) {
        	if (i < ws.length && ws[i].length() > 0) {
        		String s = ws[i];
        	    grpNamesArray.add( s );

                addStringData( s );

        		continue;
        	}

    	    String s = String.format("Group#%d", i + 1);
	        grpNamesArray.add( s );

        	addStringData( s );
        }

        mListView = getListView();
        registerForContextMenu(mListView);
        mListView.setItemsCanFocus(true);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    	// Checks the row whose file name equals the saved group file name; if none matches, row 0
    	// stays chosen.
    	int n = 0;
        for (int i = 0; i < max_groups; i++) {
        	if (i < groupFileNames.size() && sGrpName.compareTo( groupFileNames.get(i) ) == 0) {
        		n = i;
        		break;
        	}
        }

        mListView.setItemChecked(n, true);
        mListView.setSelection(n);

        bEditName = false;
    }

    private void addStringData(String s) {
        mAdapter.add(s);
    }

    /* リストの項目をタッチかクリックした時に呼ばれる */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (bEditName)
        	return;

        Intent intent = new Intent();
        // Returns the file name for the row, not its display name.
        intent.putExtra(GroupList.INTENT_GROUPNAME, groupFileNames.get(position));
        setResult(RESULT_OK, intent);
        finish();
    }

    /* コンテキストメニューの生成 */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        /**
         * Group Name Edit
         */

        String grpName;
        // Set before the editor starts, so a click that arrives meanwhile is ignored.
        bEditName = true;

        grpName = (info.position < grpNamesArray.size() ? grpNamesArray.get(info.position) : String.format("Group#%d", info.position + 1));
        mEditGrpNumber = info.position;

		Intent intent = new Intent();
		intent.setClass(this, GroupNameEdit.class);

		intent.putExtra(GroupNameEdit.INTENT_GRPNAME, grpName);

		startActivityForResult(intent, GroupList.REQCODE_GROUPNAME);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
	        case GroupList.REQCODE_GROUPNAME:
	            // The flag is cleared on both the cancel path and the OK path.
	            if (resultCode != RESULT_OK) {
	            	bEditName = false;
	                break;
	            }
                String sGrpName = intent.getStringExtra(GroupNameEdit.INTENT_NEW_GRPNAME);
	            bEditName = false;
                if (sGrpName != null) {

                	// Only the edited entry changes; all names are then saved and the adapter is
                	// rebuilt in group order.
                	grpNamesArray.set(mEditGrpNumber, sGrpName);
                	savePreferences();

                	mAdapter.clear();

                	int max_groups = Settings.getMaxGroups(this);
    		        for (int i = 0; i < max_groups; i++) {
    		        	String s;
    		        	s = grpNamesArray.get(i);

    		        	addStringData( s );
			        }
                	mAdapter.notifyDataSetChanged();
                	mListView.invalidateViews();
                }
        }
    }

    /**
     * Joins names with a tab after each one, e.g. A and B give "A\tB\t", which onCreate splits
     * back into names.
     */
    protected void savePreferences() {
        int max_groups = Settings.getMaxGroups(this);

        String s = "";
        for (int i = 0; i < max_groups; i++) {
	        String ws = grpNamesArray.get(i);
    		s = s.concat( ws + "\t" );
        }
       	Settings.setGrpNamesArray(this, s);
    }
}
