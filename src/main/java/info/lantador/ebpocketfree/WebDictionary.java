/*
 * Keeps one shared, lazily loaded list of web search engines, each with a title, two URL strings,
 * an encoding code and an enabled flag. ensureLoaded starts a thread that fills the list from
 * engines.txt in the app files directory, or from the bundled raw resource when that file is
 * absent, then pads it to MIN_WEB_DICTIONARIES entries. save writes the list back to the files
 * copy in the same tab-separated format, so later loads read the edited copy. All list access is
 * synchronized on the single instance.
 */
package info.lantador.ebpocketfree;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class WebDictionary {
    public static final int WEB_DICTIONARY_BASE = 1000;
    /**
     * Shorter lists are padded with disabled (Reserved) entries; e.g. 10 loaded lines get 6
     * reserved ones.
     */
    private static final int MIN_WEB_DICTIONARIES = 16;

    /**
     * Values of Info.encode; loadEngines and save map them to and from the words utf8, euc and
     * sjis.
     */
    public static final int WEB_ENCODE_UTF8 = 0;
    public static final int WEB_ENCODE_EUC = 1;
    public static final int WEB_ENCODE_SJIS = 2;

    /**
     * One engine line. Fields appear in file order: title, pre, post, encoding word, use flag.
     */
    public static class Info {
        public String title;    // title
        public String pre;	// url
        public String post;	// url
        public int encode;	// encoding
        public boolean use;	// enabled or not

        public Info(String _title, String _pre, String _post, int _encode, boolean _use) {
        	title = _title;
        	pre = _pre;
        	post = _post;
        	encode = _encode;
        	use = _use;
        }
    }

    /**
     * Set only at the end of a completed loadEngines. After that, ensureLoaded and loadEngines
     * both return at once.
     */
    private boolean mLoaded = false;

    private List<Info> infoList = new ArrayList<Info>();

   // The static instance
   private static final WebDictionary sInstance = new WebDictionary();
   // returns the instance 
   public static WebDictionary getInstance() {
      return sInstance;
   }

   private WebDictionary()
   {
   }

   /**
    * Returns at once. Loading runs on a background thread; the list's readers and writers wait for
    * it, so size() and get() may see an empty list until it starts, never a partial one.
    */
   public synchronized void ensureLoaded(final Context context) {
	   if (mLoaded) {
	       return;
	   }

	   // Each call made before loading finishes starts another thread. Those threads wait on the
	   // lock, and loadEngines' own mLoaded check makes them return.
	   new Thread(new Runnable() {
	       public void run() {
	           try {
	               loadEngines(context);
	           } catch (IOException e) {
	               // Rethrown unchecked on the background thread. mLoaded stays false, so a later
	               // ensureLoaded tries again.
	               throw new RuntimeException(e);
	           }
	       }
	   }).start();
   }

   // load all the data in a "engines.txt" file.
   private synchronized void loadEngines(Context context) throws IOException {
       if (mLoaded) {
           return;
       }

       Resources res = context.getResources();
       BufferedReader reader;
       // The writable copy in the files directory is used in preference to the packaged default.
       File F = new File(context.getFilesDir().toString() + "/" + "engines.txt");
       if (F.exists()) {
	      FileReader fin = new FileReader(F);
	      reader = new BufferedReader(fin);
       } else {
           InputStream is = res.openRawResource(R.raw.engines);
           // Both sources are decoded with the platform default charset, since neither reader
           // names one.
           reader = new BufferedReader(new InputStreamReader(is));
       }

       try {
           String line;
           while ((line = reader.readLine()) != null) {
               String[] pieces = TextUtils.split(line, "\t");
               // Lines with fewer than five tab-separated fields are skipped; fields past the
               // fifth are ignored.
               if (pieces.length < 5) {
                   continue;
               }

               // An unknown encoding word falls back to UTF-8; e.g. "jis" gives WEB_ENCODE_UTF8.
               int e = WEB_ENCODE_UTF8;
               if (pieces[3].trim().equalsIgnoreCase("utf8"))
               	e = WEB_ENCODE_UTF8;
               else if (pieces[3].trim().equalsIgnoreCase("euc"))
               	e = WEB_ENCODE_EUC;
               else if (pieces[3].trim().equalsIgnoreCase("sjis"))
               	e = WEB_ENCODE_SJIS;

               // The use field is not trimmed, so only the exact text "true" enables the entry;
               // "True" or " true" gives false.
               boolean b = pieces[4].equals("true");

               infoList.add(new Info(pieces[0].trim(), pieces[1].trim(), pieces[2].trim(), e, b));
           }
       } finally {
           reader.close();
       }

       int n = infoList.size();
       while (n < MIN_WEB_DICTIONARIES) {
	   	   infoList.add(new Info("(Reserved)", "", "", WEB_ENCODE_UTF8, false));
	   	   n++;
       }

       mLoaded = true;
   }

   public synchronized void save(Context sContext) {
	      try {
	         // Overwrites the files copy, including padding entries, so a reload reads back every
	         // saved entry.
	         FileWriter fos = new FileWriter(sContext.getFilesDir().toString() + "/" + "engines.txt");
	         BufferedWriter  out = new BufferedWriter(fos);

	         int n = infoList.size();
	         for (int i = 0; i < n; i++) {
	        	 Info info = infoList.get(i);

	        	 // An unknown code is written as utf8, which loadEngines maps back to
	        	 // WEB_ENCODE_UTF8.
	        	 String sEncoding = "utf8";
	        	 switch(info.encode)
	        	 {
	        	 case WEB_ENCODE_UTF8:
	        		 sEncoding = "utf8";
	        		 break;
	        	 case WEB_ENCODE_EUC:
	        		 sEncoding = "euc";
	        		 break;
	        	 case WEB_ENCODE_SJIS:
	        		 sEncoding = "sjis";
	        		 break;
	        	 default:
	        		 break;
	        	 }

	        	 String sUse = "false";

	        	 if (info.use)
	        		 sUse = "true";

	        	 String sOutput;
	        	 sOutput = info.title + "\t" + info.pre + "\t" + info.post + "\t" + sEncoding + "\t" + sUse + "\n";

	        	 out.write( sOutput );
	         }

	         out.close();
	      } catch (FileNotFoundException e) {
	         // Log the FileNotFoundException
	         Log.e("error", e.toString());
	      } catch (IOException ioe) {
	         // Log the IOException
	         Log.e("error", ioe.toString());
	      }
   }

   public synchronized int size() {
       return (infoList != null) ? infoList.size() : 0;
   }

   public synchronized Info get(int position) {
	   // Out-of-range positions give null; set, remove and setUse likewise ignore them.
	   if (position < 0 || position >= infoList.size())
		   return null;

	   return infoList.get(position);
   }

   public synchronized void set(int position, Info info) {
	   if (position < 0 || position >= infoList.size())
		   return;

	   infoList.set(position, info);
   }

   public synchronized int add(Info info) {
	   infoList.add(info);

	   // Returns the new size, so the added entry's index is the result minus one.
	   return infoList.size();
   }

   public synchronized void remove(int position) {
	   if (position < 0 || position >= infoList.size())
		   return;

	   infoList.remove(position);
   }

   public synchronized void setUse(int position, boolean b) {
	   if (position < 0 || position >= infoList.size())
		   return;

	   Info info;
	   // The bounds check above means info is non-null. The same object is flagged and stored back
	   // at its position.
	   info = get(position);
	   info.use = b;
	   infoList.set(position, info);
   }

}
