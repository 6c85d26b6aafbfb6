/*
 * Shows an AlertDialog file browser that lists a directory, moves up through a ".." row and down
 * into folders, and reports a chosen file, or in directory-select mode the current folder, to an
 * onFileListDialogListener. show builds the view, the buttons and the first list; refreshList
 * rebuilds the list after each move. getDirItems fills both the row strings and the sorted
 * _dialog_file_list, and the item-click handler indexes that array, so the two must be built
 * together in the same order. The Home and SD buttons jump to storage roots from
 * getExternalStorageDirectories. The listener must be set before the user picks anything, because
 * it starts null.
 */
package info.lantador.ebpocketfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileListDialog2 extends Activity {
	
    /**
     * Starts null; setOnFileListDialogListener must be called before a file or the OK button can
     * be chosen.
     */
    private onFileListDialogListener _listener = null;

    private boolean _is_directory_select = false;
    private Context _parent = null;
    /**
     * Sorted files of the current folder, in the same order as the rows that follow the optional
     * ".." row.
     */
    private File[] _dialog_file_list = null;
    private AlertDialog.Builder dialog = null;
    private String currentPath;
    /**
     * Index 0 is the first storage root, and index 1, when present, is the second volume.
     */
    private ArrayList<String> mExternalStorageDirectory;
    private ListView listView;
    private TextView pathName;
    private ImageButton homeButton;
    private ImageButton sdButton;
    
    public FileListDialog2(Context context) {
        _parent = context;
    }
    
    public void setDirectorySelect(boolean isDirSelect) {
        _is_directory_select = isDirSelect;
    }
    
    public boolean isDirectorySelect() {
        return _is_directory_select;
    }

    public void show(String sInitialPath, String Title) {
    	currentPath = sInitialPath;
        mExternalStorageDirectory = getExternalStorageDirectories(_parent);
        
        // Also fills _dialog_file_list, which the click handler needs before the first tap.
        String[] files = getDirItems(sInitialPath).toArray(new String[0]);
        
        dialog = new AlertDialog.Builder(_parent)
        .setTitle(R.string.pref_DictPath);
        
        LayoutInflater inflater = LayoutInflater.from(_parent);
        @SuppressLint("InflateParams") View rootView = inflater.inflate(R.layout.filerlist2,null);  
        pathName = rootView.findViewById(R.id.pathname);
        
        homeButton = rootView.findViewById(R.id.homeButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View view) {
        		// Jumps to the first storage root; the list always has at least one entry because
        		// of the fallback in getExternalStorageDirectories.
        		currentPath = mExternalStorageDirectory.get(0);
    			refreshList(currentPath);
            }
        });
        sdButton =  rootView.findViewById(R.id.sdButton);
        sdButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View view) {
        		if (mExternalStorageDirectory.size()>1) {
        			currentPath = mExternalStorageDirectory.get(1);
        			refreshList(currentPath);
        		}
            }
        });
        // With a single root the SD button is hidden, and its handler also checks the size.
        if (mExternalStorageDirectory.size()<2) { 
    		sdButton.setVisibility(View.INVISIBLE);
        }
        listView = rootView.findViewById(R.id.filerList);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(_parent, R.layout.dict_row, files);
        listView.setAdapter(adapter);

        // create a Click listener for a ListView item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
          @Override
          public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int itemPosition = position;
            // At "/" there is no ".." row, so positions map straight to array indexes.
            if (!currentPath.equals("/")) {
            	if (itemPosition==0) {
            		// '..' 
            		currentPath = currentPath.substring(0,currentPath.lastIndexOf("/"));
            		// Worked example: from "/storage", cutting at the last "/" leaves "", which
            		// becomes "/".
            		if (currentPath.length()==0) currentPath="/";
        			refreshList(currentPath);
                    return;
            	}
            	// Worked example: outside "/", row 3 maps to _dialog_file_list[2].
            	itemPosition--;	// skip the '..' entry
            }
            File file = _dialog_file_list[itemPosition];
            if (file.isDirectory()) {
            	currentPath = file.getAbsolutePath();
            	refreshList(currentPath);
            } else {
	            // In directory-select mode a tap on a file does nothing, and only the OK button
	            // reports a choice.
	            if (! _is_directory_select) {
	                _listener.onClickFileList(file);
	            }
            } 
          }
        });
        
        dialog.setView(rootView);
        pathName.setText(currentPath);
        
        if (isDirectorySelect()) {            
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Reports the folder currently shown, not a tapped entry.
                    File f = new File(currentPath);
                    _listener.onClickFileList(f);
                }
            }).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        dialog.show();
    }

    private void refreshList(String path) {
        String[] files = getDirItems(path).toArray(new String[0]);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(_parent, R.layout.dict_row, files);
        listView.setAdapter(adapter);
        dialog.setTitle(path);
        pathName.setText(path);
    }
    
    public static ArrayList<String> getExternalStorageDirectories(Context context) {
    	// Get folder list
        ArrayList<String> results = new ArrayList<String>();
        File[] externalDirs = context.getExternalFilesDirs(null);
        // Only several volumes are examined, and a single volume falls through to the fallback
        // below.
        if(externalDirs.length > 1 ) {
            for (File file : externalDirs) {
                try {
                    String canonical = file.getCanonicalPath();
                    // Worked example: "/storage/2F1B-0AEF/Android/data/pkg/files" is cut before
                    // "/Android/data/" to give "/storage/2F1B-0AEF"; index must be above 0 so that
                    // a root remains.
                    int index = canonical.indexOf("/Android/data/");
                    if (index > 0) {
                        results.add(canonical.substring(0,index));  // to canonical: "/storage/2F1B-0AEF/Android/data/"
                    }
                } catch (IOException | NullPointerException e) {
                }
            }
        }
        if (results.size() == 0) {
            // Before Android Q the shared storage root is used; from Q on, the app's own external
            // files folder is used.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                results.add(Environment.getExternalStorageDirectory().getPath());
            } else {
                results.add(context.getExternalFilesDir(null).getAbsolutePath());
            }
        }
        return results;
    }

    private ArrayList<String> getDirItems(String dirPath)
    {
        ArrayList<String> r = new  ArrayList<String>();  
      
      File dirF = new File(dirPath);
      _dialog_file_list = dirF.listFiles();
      
      // listFiles gives null for an unreadable path or a non-directory, and the empty array then
      // leaves only the ".." row.
      if (_dialog_file_list == null) {
          _dialog_file_list = new File[0];
      } 
      
      if (! dirPath.equals("/")){
        r.add("..");
      }
      // Sorted before the names are built, so the row order matches the array order the click
      // handler uses.
      Arrays.sort(_dialog_file_list, new MyComparator());

      for (File f : _dialog_file_list) {
          if (f.isDirectory()) {
              // A trailing "/" marks folders in the list.
              r.add(f.getName() + "/");
          } else {
              r.add(f.getName());
          }
      }

      return r;
      }

    public void setOnFileListDialogListener(onFileListDialogListener listener) {
        _listener = listener; 
    }
    
    public interface onFileListDialogListener {
        public void onClickFileList(File selected_file);
    }
    
    /**
     * Puts folders before files, then orders by name without regard to case; for example "b/",
     * "A.txt" and "a/" sort to "a/", "b/", "A.txt".
     */
    public class MyComparator implements Comparator {

        // Directories first, then by name ignoring case
        public int compare( Object a, Object b ) {
            File f_a = (File)a;
            File f_b = (File)b;
            
           
            if (f_a.isDirectory() ==f_b.isDirectory()) {
               return f_a.getName().compareToIgnoreCase(f_b.getName());
            } else if (f_a.isDirectory()) {
              return -1;
            } else {
              return 1;
            }
      }
                
        public boolean equals( Object a, Object b ) {
            File f_a = (File)a;
            File f_b = (File)b;
            return f_a.getName().equalsIgnoreCase(f_b.getName());

        }
        
    }
}
