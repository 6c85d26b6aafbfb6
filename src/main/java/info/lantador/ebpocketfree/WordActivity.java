/*
 * Hosts a WordFragment that shows one dictionary word, and adds search and text-to-speech items to
 * the text-selection action mode. The launching intent's extras, under the keys declared here, are
 * handed unchanged to the fragment as its arguments. onActionModeStarted inflates the extra menu
 * into the first action mode and remembers that mode. onActionItemClicked sends the chosen action
 * to the fragment in the container and then finishes the mode. onActionModeFinished forgets the
 * mode, so the next one gets the menu again.
 */
package info.lantador.ebpocketfree;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class WordActivity extends AppCompatActivity {
    /**
     * Extra keys the caller puts on the intent; they reach WordFragment only through the arguments
     * bundle built in onCreate.
     */
    public static final String INTENT_ITEMNUMBER = "itemNumber";
    public static final String INTENT_PAGE = "page";
    public final static String INTENT_OFFS = "offs";
    public final static String INTENT_WORD = "word";
    public final static String INTENT_DEFINITION = "definition";
    public final static String INTENT_DICTNUMBER = "dictionaryNumber";
    public final static String INTENT_DICTNAME = "dictionaryName";
    public final static String INTENT_GRAPH_MENU = "graph_menu";
    public static final String INTENT_THEME = "theme";
    public static final String INTENT_CUSTOM_FONT = "customFont";

    /**
     * The action mode the extra menu was added to, or null when none is held.
     */
    private ActionMode mActionMode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the chosen theme is in effect when the layout is
        // inflated.
        EBPocket.setCurrentTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            WordFragment fragment = new WordFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes this screen rather than starting a parent activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Only the first action mode gets the extra items; a mode that starts while one is held is
        // passed on unchanged.
        if (mActionMode == null) {
            // 最初のアクションモードだけを保持してメニューを追加する
            mActionMode = mode;

            Menu menu = mode.getMenu();
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_action_mode, menu);
        }
        super.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        mActionMode = null;
        super.onActionModeFinished(mode);
    }

    /**
     * onActionItemClicked() ：コンテキストメニュー選択時に呼び出される
     */
    public boolean onActionItemClicked(MenuItem item) {
        // The fragment is looked up in the container each time, because it was added by a
        // transaction and not kept in a field; the null check covers the case where no fragment is
        // found.
        switch (item.getItemId()) {
            case R.id.action_menu_item_search:
                WordFragment wordFragment = (WordFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.item_detail_container);
                if (wordFragment != null) {
                    wordFragment.getSelectedTextAndSearch();
                }
                break;

            case R.id.action_menu_item_tts:
                wordFragment = (WordFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.item_detail_container);
                if (wordFragment != null) {
                    wordFragment.getSelectedTextAndSpeech();
                }
                break;

            default:
                // Other items return false without finishing the mode, which leaves them to other
                // handlers.
                return false;
        }

        // Finishing the held mode after either action dismisses the selection menu;
        // onActionModeFinished then resets the field.
        if (mActionMode != null) {
            mActionMode.finish();
        }
        return true;
    }
}
