/*
 * Hosts a FilerFragment in the activity's content area, passes the intent extras to it, and
 * defines the context menu item IDs. In landscape the activity finishes straight away without
 * adding the fragment.
 */
package info.lantador.ebpocketfree;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class FilerActivity extends AppCompatActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Landscape closes the activity before any fragment is created.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
            return;
        }        
        // Adds the fragment only on first creation, because after recreation the fragment manager
        // restores the existing one and a second add would duplicate it.
        if (savedInstanceState == null) {
        	FilerFragment filer = new FilerFragment();
            filer.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, filer).commit();
        }
    	setTitle("");
        return ;
    }
    /**
     * Menu IDs run from BASE+1 to BASE+11, that is 5001 to 5011, and MAX at 5099 bounds the range.
     */
    public static final int CONTEXT_MENUID_BASE = 5000;
    public static final int CONTEXT_MENUID_BOOKSHELF= CONTEXT_MENUID_BASE+1;
    public static final int CONTEXT_MENUID_OPENFILE = CONTEXT_MENUID_BASE+2;
    public static final int CONTEXT_MENUID_NEWFOLDER = CONTEXT_MENUID_BASE+3;
    public static final int CONTEXT_MENUID_MOVEFILE = CONTEXT_MENUID_BASE+4;
    public static final int CONTEXT_MENUID_REMOVEFILE = CONTEXT_MENUID_BASE+5;
    public static final int CONTEXT_MENUID_RENAMEFILE = CONTEXT_MENUID_BASE+6;
    public static final int CONTEXT_MENUID_COPYFILE = CONTEXT_MENUID_BASE+7;
    public static final int CONTEXT_MENUID_SHARE= CONTEXT_MENUID_BASE+8;
    public static final int CONTEXT_MENUID_SELECTALL = CONTEXT_MENUID_BASE+9;
    public static final int CONTEXT_MENUID_SEARCH = CONTEXT_MENUID_BASE+10;
    public static final int CONTEXT_MENUID_IMPORT_BM = CONTEXT_MENUID_BASE+11;
    
    public static final int CONTEXT_MENUID_MAX = CONTEXT_MENUID_BASE + 99;

}
