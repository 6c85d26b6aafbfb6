/*
 * Activity that edits the dictionaries of the current group, shown as a multiple-choice list of
 * names read from the Dictionary singleton. Up and down move one checked entry, delete removes
 * every checked entry, delete all clears the list after a confirmation, and add opens FileList and
 * registers the returned file, or the first matching dictionary file in a returned folder. DSL
 * sources without an index are first indexed by a DSLIndexerTask whose callback adds the result
 * later. Every change goes to Dictionary at once and is mirrored in mNames; the complete button
 * saves the group under the Settings group name only when something changed, then returns
 * RESULT_OK.
 */
package info.lantador.ebpocketfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class GroupEditor extends Activity implements View.OnClickListener {
    public static final String INTENT_POSITION = "POSITION";
    private static final int REQCODE_FILELIST = 0;
    
    private ListView mListView;
    private ImageButton mUpButton;
    private ImageButton mDownButton;
    private ImageButton mDeleteButton;
    private Button mCompleteButton;
    private ImageButton mAddButton;
    private Button mDeleteAllButton;
    private ArrayAdapter<String> mAdapter;
    private ArrayList<String> mNames = new ArrayList<String>();

    /**
     * Lowest checked list position, or -1 when nothing is checked; the target of up, down and
     * delete.
     */
    private int mFromPosition;
    /**
     * True while at least one entry is checked; up and down act only then.
     */
    private boolean mInEdit;
    /**
     * Set by any change to the list, so the complete button knows whether to save the group.
     */
    private boolean mEdited;
    
    private Dictionary mDictionary;
    
    @Override
   public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dictionary_list_editor);
        
        mListView = (ListView)findViewById(R.id.list);
        // The adapter is backed by mNames, so mNames.remove and the adapter's add, insert and
        // clear all edit the same list.
        mAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_multiple_choice,
                mNames);
        
        int	count;
        String	name;
        /* 辞書名の取得 */
        count = Dictionary.getInstance().getDictionaryCount();
        for (int i = 0; i < count; i++) {
        	name = Dictionary.getInstance().getDictionaryName(i);
            mAdapter.add(name);
        }        
        mListView.setAdapter(mAdapter);
        mDictionary = Dictionary.getInstance();

        mListView.setItemsCanFocus(true);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mUpButton = (ImageButton)findViewById(R.id.upButton);
        mDownButton = (ImageButton)findViewById(R.id.downButton);
        mDeleteButton = (ImageButton)findViewById(R.id.deleteButton);
        mAddButton = (ImageButton)findViewById(R.id.addButton);
        mCompleteButton = (Button)findViewById(R.id.completeButton);
        mDeleteAllButton = (Button)findViewById(R.id.deleteAllButton);

        mUpButton.setImageResource(R.drawable.ic_action_up_light);
        mDownButton.setImageResource(R.drawable.ic_action_down_light);
        mDeleteButton.setImageResource(R.drawable.ic_action_delete_light);
        mAddButton.setImageResource(R.drawable.ic_action_add);

        mUpButton.setOnClickListener(this);
        mDownButton.setOnClickListener(this);
        mCompleteButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
        mAddButton.setOnClickListener(this);
        mDeleteAllButton.setOnClickListener(this);

        mDeleteButton.setEnabled(false);
        mUpButton.setEnabled(false);
        mDownButton.setEnabled(false);
        // Delete all starts enabled only when there is at least one dictionary.
        mDeleteAllButton.setEnabled(!(mAdapter.getCount() <= 0));
        
        mFromPosition = -1;
        mInEdit = false;
        mEdited = false;
        setTitle(R.string.ctxt_groupedit);
        
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
       	 @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
            	// The checked array can hold positions that were unchecked with value false, so
            	// only true entries count; keys come in ascending order, so mFromPosition ends as
            	// the lowest checked position. Checked {1, 4} gives count 2 and mFromPosition 1,
            	// enabling delete but not up or down.
            	SparseBooleanArray  checked = mListView.getCheckedItemPositions();
            	int size = checked.size();
            	mFromPosition = -1;
            	int	count = 0;
            	
            	for (int i = 0; i < size; i++) {
                 	if (checked.valueAt(i)) {
                 		count++;
                 		if( mFromPosition < 0 )
                 			mFromPosition = checked.keyAt(i);
                	}
                }
            	mDeleteButton.setEnabled(count > 0);
            	mUpButton.setEnabled(count == 1);
            	mDownButton.setEnabled(count == 1);
            	mDeleteAllButton.setEnabled(mAdapter.getCount() > 0);

            	if (count == 1) {
            		mUpButton.setImageResource(R.drawable.ic_action_up);
            		mDownButton.setImageResource(R.drawable.ic_action_down);
            	} else {
            		mUpButton.setImageResource(R.drawable.ic_action_up_light);
            		mDownButton.setImageResource(R.drawable.ic_action_down_light);
            	}
                
            	if (count > 0) {
            		mDeleteButton.setImageResource(R.drawable.ic_action_delete);
            	} else {
            		mDeleteButton.setImageResource(R.drawable.ic_action_delete_light);
            	}
        		mInEdit = (count > 0) ? true : false;
            }
            
        });
        
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.upButton) {
        	// Up needs a single checked entry above the top: an entry at 2 moves to 1, and its
        	// check mark and selection move with it.
        	if (mInEdit && mFromPosition > 0) {
	        	int newPosition = mFromPosition - 1;
	        	mListView.setItemChecked(mFromPosition, false);
	        	moveItem(mFromPosition, newPosition);
	        	mFromPosition = newPosition;
	        	mListView.setItemChecked(mFromPosition, true);
	        	mListView.setSelection(mFromPosition);
	            mEdited = true;
            }
        } else if (v.getId() == R.id.downButton) {
            // Down mirrors up and stops at the last position, mAdapter.getCount() - 1.
            if (mInEdit && mFromPosition >=0 && mFromPosition < mAdapter.getCount() - 1) {
	        	int newPosition = mFromPosition + 1;
	        	mListView.setItemChecked(mFromPosition, false);
	        	moveItem(mFromPosition, newPosition);
	        	mFromPosition = newPosition;
	        	mListView.setItemChecked(mFromPosition, true);
	        	mListView.setSelection(mFromPosition);
	        	mEdited = true;
            }
        } else if (v.getId() == R.id.addButton) {
        	if (mInEdit) {
        		mInEdit = false;
        	}
 	        // The picker opens in OPEN mode at the dictionary root path from Settings; its answer
 	        // arrives in onActivityResult.
 	        Intent intent = new Intent(this, FileList.class);
 	        intent.putExtra("MODE", "OPEN");
 	        intent.putExtra("ROOTPATH", Settings.getDictPath(this));
 	        startActivityForResult(intent, REQCODE_FILELIST);
        } else if (v.getId() == R.id.deleteButton) {
        	if( mFromPosition >= 0 ) {
            	SparseBooleanArray  checked = mListView.getCheckedItemPositions();
            	// Walks checked keys from highest to lowest so removing one entry does not shift
            	// the positions of lower ones still to process: checked {1, 3} removes 3 then 1.
            	int size = checked.size()-1;
            	int	idx;
            	
            	for (int i = size; i >= 0; i--) {
                	if (checked.valueAt(i)) {
                		idx = checked.keyAt(i);
                		mListView.setItemChecked(idx, false);
		                // Dictionary and mNames are changed with the same index so the two lists
		                // stay aligned.
		                mDictionary.delDictionary(idx);
		                mNames.remove(idx);
                	}
                }
	            mAdapter.notifyDataSetChanged();
	        	mListView.invalidateViews();
	        	mEdited = true;
	        	mInEdit = false;
	        	mFromPosition = -1;
        	}
        } else if (v.getId() == R.id.deleteAllButton) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.str_delete_ok).setCancelable(
                    false).setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        	// Removing index 0 until the count is zero empties Dictionary; the
                        	// adapter is then cleared to match.
                        	while (mDictionary.getDictionaryCount() > 0) {
        		                mDictionary.delDictionary(0);
                        	}
        		            mAdapter.clear();
        		            mAdapter.notifyDataSetChanged();
        		        	mListView.invalidateViews();
        		        	mEdited = true;
        		        	mInEdit = false;
        		        	mFromPosition = -1;
        		        	mDeleteAllButton.setEnabled(mAdapter.getCount() > 0);
                            dialog.cancel();
                        }
                    }).setNegativeButton("No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();       	
        } else if (v.getId() == R.id.completeButton) {
        	// Only a changed list is saved, under the group name from Settings; the result is
        	// RESULT_OK either way.
        	if( mEdited ) {
        		String grpName = Settings.getGrpName(this);
        		mDictionary.saveGroup(grpName);	        		
        	}
        	Intent intent = new Intent();
            setResult(RESULT_OK, intent);

            finish();
        }
    }
    
    /**
     * Ignores moves to the same place or outside the list; otherwise moves the entry in Dictionary
     * and in mNames alike, so names stay in step with dictionaries.
     */
    private void moveItem(int from, int to) {
       	if (from == to) return;
       	if (to < 0) return;
       	if (to >= mAdapter.getCount()) return;
       	
       	mEdited = true;
        mDictionary.moveDictionary(from, to);
        String fromStr = mNames.remove(from);
        mAdapter.insert(fromStr, to);
        mAdapter.notifyDataSetChanged();
        mListView.invalidateViews();
    }
    
    /**
     * 他のActivity で戻り値があったときの処理
     */
    @Override
    protected void onActivityResult(int requestCode, //startActivityForResult()の第二引数が渡される
                                    int resultCode,  //RESULT_OK, RESULT_CANCELEDなど終了時の状態
                                    Intent data) {   // 返却値
    	// On RESULT_OK the picker is expected to return the chosen path as FILEPATH.
    	if( requestCode == REQCODE_FILELIST && resultCode == RESULT_OK ) {
    		String filePath = data.getStringExtra("FILEPATH");
    		File file = new File(filePath);
    		String fileName	= file.getName();
        	
    		// For a folder, the first regular file whose name starts with "catalog" or ends in
    		// idx, dic, ebd, ifo or mdx is used instead; dsl and dz files are not searched for
    		// here, and if nothing matches the folder's own name is tested below.
    		if( file.isDirectory() ) {
    			File[] children = file.listFiles();
    			for( int i = 0; children != null && i < children.length; i++ ) {
    				File child = children[i];
    				if( child.isFile() ) {
    					String childName = child.getName();
    					if(	childName.toLowerCase().startsWith("catalog") ||
    						getSuffix(childName).compareToIgnoreCase("idx" ) == 0 ||
    						getSuffix(childName).compareToIgnoreCase("dic" ) == 0 ||
    						getSuffix(childName).compareToIgnoreCase("ebd" ) == 0 ||
    						getSuffix(childName).compareToIgnoreCase("ifo" ) == 0 ||
    						getSuffix(childName).compareToIgnoreCase("mdx" ) == 0 ) {
    						filePath = child.getAbsolutePath();
    						fileName = childName;
    						break;
    					}
    				}
    			}
    		}
    		
    		// A name is accepted if it starts with "catalog" in any case or its suffix is idx,
    		// dic, ebd, ifo, mdx, dsl or dz; since getSuffix returns a dotless name whole, a file
    		// named just "mdx" passes too.
    		if( (fileName.length() >= 7 && fileName.substring( 0, 7 ).compareToIgnoreCase( "catalog") == 0) ||
    			getSuffix(fileName).compareToIgnoreCase("idx" ) == 0 ||
    			getSuffix(fileName).compareToIgnoreCase("dic" ) == 0 ||
    			getSuffix(fileName).compareToIgnoreCase("ebd" ) == 0 ||
    			getSuffix(fileName).compareToIgnoreCase("ifo" ) == 0 ||
    			getSuffix(fileName).compareToIgnoreCase("mdx" ) == 0 ||
    			getSuffix(fileName).compareToIgnoreCase("dsl" ) == 0 ||
    			getSuffix(fileName).compareToIgnoreCase("dz" ) == 0 ) {
    			
    			if( getSuffix(fileName).compareToIgnoreCase("dsl" ) == 0
    			 || getSuffix(fileName).compareToIgnoreCase("dz" ) == 0) {
    				// 変換されてないか？
    				String	dslPath;
    				// A .dsl source maps to path + ".ebd"; a .dz file only when it ends in
    				// ".dsl.dz", so "w.dsl.dz" maps to "w.dsl.ebd", and any other .dz returns
    				// without adding anything.
    				if( getSuffix(fileName).compareToIgnoreCase("dsl" ) == 0 )
        				dslPath = filePath + ".ebd";
    				else {
    					if( filePath.endsWith(".dsl.dz"))
	        				dslPath = filePath.replace( ".dsl.dz", ".dsl.ebd");
    					else
		        			return;
    				}
    				
    				File edsl = new File(dslPath);
    				// Without an index the task runs asynchronously and this method returns at
    				// once; the callback later adds whatever value the task delivers, refreshes
    				// the list and marks it edited.
    				if( !edsl.exists() ) {
    					
    					DSLIndexerTask dit = new DSLIndexerTask(this);
    					dit.setCallBack( new DSLIndexerTask.CallBackTask() {
    						
    						@Override
							public void CallBack(String value) {
								super.CallBack(value);

								mDictionary.addCatalog(value);
								updateGroupList();
								mEdited = true;	        		
							}		    	
    					});
    					
    					dit.execute( filePath );
    					return;
    				} else
    					filePath = dslPath;
    			}
    			// 成否は問わない。見せるだけ
				Toast.makeText(this, filePath, Toast.LENGTH_SHORT).show();

				// An existing index file is registered in place of the DSL source; other accepted
				// files are registered as picked.
				mDictionary.addCatalog(filePath);
				updateGroupList();
				mEdited = true;
    		} else {
    			Toast.makeText(this, "invalid file name",  Toast.LENGTH_SHORT).show();
    		}
    	}
    }
    
    /**
     * Rebuilds the names from Dictionary rather than editing mNames, so it matches whatever
     * addCatalog put into the list.
     */
    private void updateGroupList() {
        mAdapter.clear();

        int	count;
        String	name;
        /* 辞書名の取得 */
        count = Dictionary.getInstance().getDictionaryCount();
        for (int i = 0; i < count; i++) {
        	name = Dictionary.getInstance().getDictionaryName(i);
            mAdapter.add(name);
        }
        mAdapter.notifyDataSetChanged();
        mListView.invalidateViews();    	
    }

    /**
     * 拡張子を取得する(拡張子がなければ元の文字列を返す)
     * @param fileName ファイル名
     * @return 拡張子
     */
    public static String getSuffix(String fileName) {
        // Returns the text after the last dot: "a.b.idx" gives "idx", "x." gives an empty string,
        // and "catalog" with no dot comes back unchanged.
        if (fileName == null) {
            return null;
        }
        int point = fileName.lastIndexOf(".");
        if (point != -1) {
            fileName = fileName.substring(point + 1);
        }
        return fileName;
    }
}
