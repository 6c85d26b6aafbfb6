/*
 * Builds a tabbed form for multi-field searches in one dictionary, runs the search and hands the
 * hit count back to the calling activity. onCreate reads the dictionary number and name from the
 * intent, then makes one tab per complex-search group (at most five), each holding up to five text
 * boxes, a ">>" button for each box that has a candidate list, and a search button. onClick tells
 * the two kinds of button apart by their tag. parseMenu and invokeMenu share the m_menu* fields:
 * parseMenu fills them from a candidate string and invokeMenu shows them as a list, where a choice
 * either opens a nested list or copies its text into the box.
 */
package info.lantador.ebpocketfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class ComplexSearch extends AppCompatActivity implements View.OnClickListener {
    /**
     * Result extra that carries the hit count returned by complexSearch; the two keys below are
     * the inputs read in onCreate, and a missing dictionary number falls back to 0.
     */
    public static final String INTENT_SEARCH_RESULT = "SEARCH_RESULT";
    public static final String INTENT_DICTNO = "DICTNO";
    public static final String INTENT_DICTNAME = "DICTNAME";

    Dictionary mDictionary = null;

    private int m_dictNumber;
    private int m_nCplxGrp;

    private String m_dictionaryName;
    private TabHost mTabs;
    /**
     * Indexed [group][item]; only columns 0 to 4 are ever filled, and any slot without a box stays
     * null.
     */
    Object[][] m_editBoxTable;
    /**
     * Candidate-list source for each [group][item], or null when the item has no ">>" button.
     */
    String[][] m_menuString;
    /**
     * Number of boxes made for each group after the cap of five; a group that got no tab keeps 0.
     */
    int[] m_nGrpItems;

    /**
     * Parallel arrays filled by parseMenu: label, page and offset of each entry; a page of 0 marks
     * an entry whose label is copied into the box instead of opening a nested list.
     */
    String[] m_menuItem;
    int[] m_menuPage;
    int[] m_menuOffs;
    int m_menuItems;
    /**
     * Styled labels, indexed like m_menuItem, built only when parseMenu gets HTML; null otherwise.
     */
    CharSequence[] m_menuItemHTML;

    /**
     * Row whose ">>" was pressed; it picks the dialog title, the box that receives a chosen label
     * and the text size used to scale images.
     */
    int m_curGrpItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_dictNumber = 0;
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            m_dictNumber = extras.getInt(INTENT_DICTNO, 0);
            m_dictionaryName = extras.getString(INTENT_DICTNAME);
        }

        setContentView(R.layout.complex);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle(m_dictionaryName);

        mTabs = (TabHost) findViewById(R.id.tabhost);
        mTabs.setup();

        mDictionary = Dictionary.getInstance();

        // With no groups the tab host stays empty, no buttons exist and the arrays below stay
        // null.
        m_nCplxGrp = mDictionary.getComplexCount(m_dictNumber);
        if(m_nCplxGrp == 0) {
            return;
        }
        m_editBoxTable = new Object[m_nCplxGrp][10];
        m_menuString = new String[m_nCplxGrp][10];
        m_nGrpItems = new int[m_nCplxGrp];

        for(int i = 0; i < m_nCplxGrp; i++) {
            TabHost.TabSpec spec = null;
            int resid = 0;
            // Only group indexes 0 to 4 map to a tab and content layout; any higher index leaves
            // spec null and is skipped.
            switch(i) {
                case 0:
                    spec = mTabs.newTabSpec("tab1");
                    resid = R.id.content1;
                    break;
                case 1:
                    spec = mTabs.newTabSpec("tab2");
                    resid = R.id.content2;
                    break;
                case 2:
                    spec = mTabs.newTabSpec("tab3");
                    resid = R.id.content3;
                    break;
                case 3:
                    spec = mTabs.newTabSpec("tab4");
                    resid = R.id.content4;
                    break;
                case 4:
                    spec = mTabs.newTabSpec("tab5");
                    resid = R.id.content5;
                    break;
            }
            if(spec == null) continue;
            String title = mDictionary.getComplexTitle(m_dictNumber, i);
            // An empty title is replaced on the tab by the 1-based group number, e.g. group 2
            // shows "3".
            if(title.length() == 0) {
                title = String.format("%d", i+1);
            }

            spec.setIndicator(title);
            spec.setContent(resid);
            mTabs.addTab(spec);

            LinearLayout ll0 = (LinearLayout) findViewById(resid);
            TextView tv = new TextView(this);
            // The label above the boxes uses the raw title again, so it can be empty while the tab
            // shows a number.
            title = mDictionary.getComplexTitle(m_dictNumber, i);

            tv.setText(title);
            ll0.addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            int nItems = mDictionary.getComplexItemCount(m_dictNumber, i);
            // The cap of five matches the five text slots passed to complexSearch in onClick.
            if(nItems > 5) nItems = 5;
            for(int j = 0; j < nItems; j++) {
                String itemTitle = mDictionary.getComplexItemTitle(m_dictNumber, i, j);
                LinearLayout ll1 = new LinearLayout(this);
                ll0.addView(ll1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                EditText et = new EditText(this);
                et.setInputType(InputType.TYPE_CLASS_TEXT);
                et.setHint(itemTitle);
                ll1.addView(et, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f));
                m_editBoxTable[i][j] = et;

                String menuStr = mDictionary.getComplexCandidate(m_dictNumber, i, j);
                if(menuStr != null) {
                    m_menuString[i][j] = menuStr;

                    Button bt = new Button(this);
                    bt.setOnClickListener(this);
                    // Row index 0 to 4; always below 100, so onClick treats it as a menu request.
                    bt.setTag(new Integer(j));
                    bt.setText(">>");
                    ll1.addView(bt, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }

            m_nGrpItems[i] = nItems;

            Button btnSearch = new Button(this);
            btnSearch.setText(getString(R.string.str_search));
            btnSearch.setOnClickListener(this);
            // Tag 100, 200 and so on; onClick only checks that it is 100 or more and takes the
            // group from the current tab.
            btnSearch.setTag(new Integer((i + 1) * 100));
            ll0.addView(btnSearch, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }

        mTabs.setCurrentTab(0);
    }

    public void onClick(View v) {
        // Buttons live only in the visible tab, so the current tab identifies the group of the
        // pressed button.
        int curTab = mTabs.getCurrentTab();

        int tag = ((Integer) v.getTag()).intValue();
        if(tag >= 100) {
            int nItems = m_nGrpItems[curTab];
            // All five slots start empty so that rows the group lacks are passed to the search as
            // "".
            String textEb[] = new String[5];
            textEb[0] = "";
            textEb[1] = "";
            textEb[2] = "";
            textEb[3] = "";
            textEb[4] = "";
            for(int i = 0; i < nItems; i++) {
                EditText et = null;
                switch(i) {
                    case 0:
                        et = (EditText)m_editBoxTable[curTab][i];
                        if(et != null) {
                            textEb[0] = et.getText().toString().trim();
                        }
                        break;
                    case 1:
                        et = (EditText)m_editBoxTable[curTab][i];
                        if(et != null) {
                            textEb[1] = et.getText().toString().trim();
                        }
                        break;
                    case 2:
                        et = (EditText)m_editBoxTable[curTab][i];
                        if(et != null) {
                            textEb[2] = et.getText().toString().trim();
                        }
                        break;
                    case 3:
                        et = (EditText)m_editBoxTable[curTab][i];
                        if(et != null) {
                            textEb[3] = et.getText().toString().trim();
                        }
                        break;
                    case 4:
                        et = (EditText)m_editBoxTable[curTab][i];
                        if(et != null) {
                            textEb[4] = et.getText().toString().trim();
                        }
                        break;
                }
            }
            // With every box empty nothing happens and the activity stays open.
            if(textEb[0].length() > 0 || textEb[1].length() > 0 || textEb[2].length() > 0 || textEb[3].length() > 0 || textEb[4].length() > 0) {
                mDictionary.setIncrementalSearch(false);
                // The hit count goes back as RESULT_OK under SEARCH_RESULT, and finish() returns
                // to the caller.
                int nHit = mDictionary.complexSearch(m_dictNumber, curTab, textEb[0], textEb[1], textEb[2], textEb[3], textEb[4]);

                Intent it = new Intent();
                it.putExtra(INTENT_SEARCH_RESULT, nHit);
                setResult(RESULT_OK, it);

                finish();
            }
        }
        else {
            // Here the tag is the row index set on the ">>" button.
            int grpItem = tag;

            m_curGrpItem = grpItem;

            // No HTML is passed, so the first list shows plain-text labels.
            parseMenu(m_menuString[curTab][grpItem], null);
            invokeMenu();
        }
    }

    /**
     * Strips BODY, BR and MENU tags and turns "]>" and "</MENU[" into line breaks, so lines
     * alternate between a label and its address; the address holds a hex page in characters 0 to 7
     * and a hex offset in characters 9 to 12, e.g. "0000012A 0040" gives page 298 and offset 64.
     */
    private void parseMenu(String str, String html) {
        str = str.replaceAll("<BODY>", "");
        str = str.replaceAll("</BODY>", "");
        str = str.replaceAll("<BR>", "");
        str = str.replaceAll("\\]>", "\n");
        str = str.replaceAll("<MENU>", "");
        str = str.replaceAll("</MENU\\[", "\n");

        String buff[] = str.split("\n");
        // Each entry takes two lines, so the arrays hold half the line count.
        m_menuItem = new String[buff.length / 2];
        m_menuPage = new int[buff.length / 2];
        m_menuOffs = new int[buff.length / 2];
        int pos = 0;
        for(int i = 0; i < buff.length; i += 2) {
            m_menuItem[pos] = buff[i];
            m_menuPage[pos] = Integer.parseInt(buff[i + 1].substring(0, 8), 16);
            m_menuOffs[pos] = Integer.parseInt(buff[i + 1].substring(9, 9 + 4), 16);
            pos++;
        }
        m_menuItems = pos;

        // Reset so styled labels from an earlier list are not shown for this one.
        m_menuItemHTML = null;
        if(html != null) {
            // Drops anchor and div opening tags and closing anchors, then splits on <BR>; each
            // piece is matched to a menu entry by position.
            html = html.replaceAll("<a.+?>", "");
            html = html.replaceAll("<div.+?>", "");
            html = html.replaceAll("</a>", "");
            buff = html.split("<BR>");
            if(buff.length > 0) {
                m_menuItemHTML = new CharSequence[buff.length];
                for(int i = 0; i < buff.length; i++) {
                    buff[i] = buff[i].trim();
                    // Images are loaded from the file path in the src attribute and scaled by a
                    // whole factor so their height nears the text size of the target box, e.g.
                    // text size 42 and image height 16 give factor 2 and a height of 32; an image
                    // taller than the text keeps factor 1.
                    Spanned spanned = Html.fromHtml(buff[i], new Html.ImageGetter() {
                        public Drawable getDrawable(String source) {
                            source = source.replaceAll("file://", "");

                            Drawable dr = Drawable.createFromPath(source);
                            if(dr != null) {
                                int curTab = mTabs.getCurrentTab();
                                EditText et = (EditText)m_editBoxTable[curTab][m_curGrpItem];

                                int f = 1;
                                if(et != null) {
                                    int j = (int) (et.getTextSize() / dr.getIntrinsicHeight());
                                    if(j >= 1) f = j;
                                }
                                int h = dr.getIntrinsicHeight() * f;
                                dr.setBounds(0, 0, dr.getIntrinsicWidth() * f, h);
                            }
                            return dr;
                        }
                    }, null);
                    m_menuItemHTML[i] = spanned;
                }
            }
        }
    }

    /**
     * Prefers the styled label for each index the HTML pieces cover and falls back to the plain
     * label beyond them.
     */
    private void invokeMenu() {
        CharSequence items[] = new CharSequence[m_menuItems];

        for(int i = 0; i < m_menuItems; i++) {
            if(m_menuItemHTML != null && i < m_menuItemHTML.length) {
                items[i] = m_menuItemHTML[i];
            }
            else {
                items[i] = m_menuItem[i];
            }
        }

        int curTab = mTabs.getCurrentTab();

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(mDictionary.getComplexItemTitle(m_dictNumber, curTab, m_curGrpItem));
        // A nonzero page reads the raw and HTML text at that address, reparses it over the shared
        // m_menu* fields and opens a new list; a page of 0 writes the chosen label into the row's
        // box.
        b.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int j) {
                if(m_menuPage[j] > 0) {
                    String ss = mDictionary.getRawTextByAddr(m_menuPage[j], m_menuOffs[j]);
                    String sh = mDictionary.getTextByAddr(m_menuPage[j], m_menuOffs[j]);

                    parseMenu(ss, sh);
                    invokeMenu();
                }
                else {
                    int curTab = mTabs.getCurrentTab();

                    EditText et = (EditText)m_editBoxTable[curTab][m_curGrpItem];
                    if(et != null) {
                        et.setText(m_menuItem[j]);
                    }
                }
            }
        });

        AlertDialog ald = b.create();
        ald.show();
    }

    /**
     * Shows a message with a "YES" button whose listener does nothing, so the button only closes
     * the dialog.
     */
    private void showDialog(String title) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(title).setNeutralButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
