package info.lantador.ebpocketfree;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

//
//  History class for
//      1, writing the history as a file to the device memory (local)
//      2, retrieving the history from the device memory (local)
//      3, provide an instance of the ArrayList<String>

class History {
   // The static instance
   private static final History sInstance = new History();
   // ArrayList of the History
   public ArrayList<String> mList = new ArrayList<String>();

   // returns the instance 
   public static History getInstance() {
      return sInstance;
   }

   // Write the History to the device memory
   public void save(Context context, String filename) {
      try {
         FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
         // To ensure that the content is utf-8 encoded
         PrintWriter  out = new PrintWriter(new OutputStreamWriter(fos,"UTF-8"));

         // Loop through the ArrayList<String>
         Iterator<String> it = mList.iterator();
         while (it.hasNext()) { // if it has the data
             String s = it.next();
             // Empty entries are not written. One entry per line, front of the list first.
             if (s.length() > 0) // if the string is longer than zero
                 out.write( s + "\n");
          }
         // close the Writer
         out.close();
      } catch (IOException ioe) {
         // Log the IOException
         Log.e("EBPocket", ioe.getMessage());
      }
   }

   // read the History from the device memory
   public void load(Context context, String filename) {
      // clear the history List
      mList.clear();
      // If the file cannot be opened, the list stays empty after the clear above.
      try {
         String line;
         FileInputStream fis  = context.openFileInput(filename);
         // make sure that the content is utf-8 encoded
         BufferedReader in    = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
         // Loop through till the contents become null
         while ((line = in.readLine()) != null) {
            // Lines are kept in file order, so the newest-first order from add survives a reload.
            mList.add(line);
         }
         in.close();
      } catch (IOException ioe) {
         // Log the IOException
         Log.e("EBPocket", ioe.toString());
      }
   }
   
   // add a new history
   public void add(String data){
      if (data == null)
         return;
     if (data.length() == 0)
        return;
      
      // remove a duplicate item.
	  while (true) {
	     // Removes every copy, so each string appears at most once after add.
	     int n = mList.indexOf(data);
	     if (n == -1) { // if not exist
	        break;
	     }

	     mList.remove(n);  // remove it
	  }
      
      // Newest goes to the front, e.g. adding "b" to [a, b] gives [b, a].
      mList.add(0, data);
   }
   
   // clear the mList
   public void clear(){
      mList.clear();
   }
   
   // do history remove
   public void remove(int position) {
     // Out-of-range positions are ignored.
     if (position >= 0
        && position < mList.size()) {
     		mList.remove(position);
     }
   }
}
