package info.lantador.ebpocketfree;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

//
//  Profile class for
//      1, writing the Profile as a file to the device memory (local)
//      2, retrieving the Profile from the device memory (local)
//      3, provide an instance of the ArrayList<Map>

public class Profile {
   // ArrayList of the Profile
   public ArrayList<Map> mList = new ArrayList<Map>();


   // read the Profile from the device memory
   public void load(Context context, String filename) {
      // clear the profile list
      mList.clear();

      // m collects the current section. "NAME" holds the whole header line, brackets included, and
      // other keys come from "key=value" lines.
      Map m, n;
      m = new HashMap();

      try {
         String line, t, s;
         FileInputStream fis  = context.openFileInput(filename);
         // make sure that the content is read as MS932
         BufferedReader in    = new BufferedReader(new InputStreamReader(fis, "MS932"));
         // Loop through till the contents become null
         while ((line = in.readLine()) != null) {
         	t = line.trim();
         	if (t.length() == 0)
         		continue;
         	// Lines starting with '#' are skipped.
         	if (t.substring(0, 1).equals("#"))
         		continue;

         	if (t.substring(0, 1).equals("[")) {	// Section
                  // A finished section is kept only if it has a DICT entry. Keys before the first
                  // header go into a map with no NAME.
                  if (m.size() > 0 && (String)m.get("DICT") != null) {
                	  mList.add(m);
                  }

         		m = new HashMap();
         		m.put("NAME", t);

                 continue;
         	}

         	// Only the first two parts are used: "A=b=c" stores A -> "b", and "A=" is dropped.
         	String[] tt = t.split("=");
         	if (tt.length > 1) {
         		m.put(tt[0], tt[1]);
         	}
         }

         // The last section is kept even without DICT, unlike the earlier ones.
         if (m.size() > 0) {
   		 	mList.add(m);
   	     }

         in.close();
      } catch (IOException ioe) {
         // Log the IOException
         Log.e("EBPocket", ioe.toString());
      }
   }


   // Write the Profile to the device memory
   public void save(Context context, String filename) {
      try {
         // MS932 on both save and load, so the file reads back with the same text.
         FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
         // To ensure that the content is MS932 encoded
         PrintWriter  out = new PrintWriter(new OutputStreamWriter(fos,"MS932"));

         // Loop through the ArrayList<Map>
         Iterator<Map> it = mList.iterator();

         String t, s;
         Map m;
         while (it.hasNext()) { // if it has the data
        	 m = it.next();

        	 // Each map is written as a header line, a DICT line, then the other keys in HashMap
        	 // order, then a blank line. A missing NAME or DICT is written as the text "null".
        	 s = (String)m.get("NAME");
     		 out.write( s + "\n");

     		s = "DICT=" + (String)m.get("DICT");
     		out.write( s + "\n");

        	 Iterator keys = m.keySet().iterator();
        	 while (keys.hasNext()) {
        		 String key = (String) keys.next();
        		 s = (String)m.get(key);

        		 if (key.equals("NAME") || key.equals("DICT")) {
        		 	 continue;
        		 }

        		 t = key + "=" + s;
        		 out.write( t + "\n");
        	 }

     		 out.write( "\n");
          }
         // close the Writer
         out.close();
      } catch (IOException ioe) {
         // Log the IOException
         Log.e("EBPocket", ioe.getMessage());
      }
   }


   public void dump(Context context)
   {
         String t, s;
         Map m;
         String msg;

         msg = "";
         Iterator<Map> it = mList.iterator();
         while (it.hasNext()) { // if it has the data
        	 m = it.next();

        	 Iterator keys = m.keySet().iterator();
        	 while (keys.hasNext()) {
        		 String key = (String)keys.next();

        		 s = (String)m.get(key);

        		 // COMMENT is shown with a '#' prefix, NAME on its own, and everything else as
        		 // key=value.
        		 if (key.equals("COMMENT")) {
        			 msg += "#" + s + "\n";
        			 continue;
        		 }

        		 if (key.equals("NAME")) {
        			 msg += s + "\n";
        			 continue;
        		 }

        		 t = key + "=" + s;
        		 msg += t + "\n";
        	 }

        	 msg += "\n";
         }

         show_toast(context, msg);
   }

   private void show_toast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
   }


   /**
    * Returns the first map whose DICT equals dict, or null if none does.
    */
   public Map<String, String> find(String dict)
   {
   	Iterator it = mList.iterator();
   	Map t;

   	while (it.hasNext()) {
   		t = (Map)it.next();

       	String dict2 = (String)t.get("DICT");
       	if (dict2 != null && dict2.equals(dict)) {
       		return t;
       	}
   	}

   	return null;
   }

	/**
	 * Replaces the first map with the same DICT. If there is no match, or rec has no DICT, rec is
	 * appended.
	 */
	public void replace(Map<String, String> rec)
	{
		int i;

		for (i = 0; i < mList.size(); i++) {
       		String dict2 = (String)mList.get(i).get("DICT");
       		String dict = (String)rec.get("DICT");

       		if (dict2 != null && dict != null && dict2.equals(dict)) {
       			mList.set(i, rec);
       			return;
       		}
		}

		mList.add(rec);
	}

}
