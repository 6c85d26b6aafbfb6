/*
 * Keeps an ordered in-memory list of bookmarked dictionary words and persists it as tab-separated
 * UTF-8 lines in a private app file. Each entry is identified by an MD5 digest of its dictionary's
 * catalog string plus the document ID, page and offset. add and remove match entries on those
 * fields. getDictionaryNumber scans the Dictionary singleton to find which dictionary index a
 * stored entry belongs to.
 */
package info.lantador.ebpocketfree;

import android.content.Context;
import android.util.Log;

import info.lantador.ebpocketfree.Dictionary.Word;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Objects;

class Bookmark {
    /**
     * Newest bookmark comes first because add inserts at index 0; load keeps the order found in
     * the file.
     */
    public ArrayList<Word> mList = new ArrayList<>();

    public Bookmark() {
    }

    public void load(Context ctx, String fileName) {
        // Cleared first, so a missing or unreadable file leaves an empty list; the IOException is
        // only logged.
        mList.clear();
        try {
            FileInputStream in = ctx.openFileInput(fileName); // throws IOException
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8")); // throws
            // UnsupportedEncodingException
            for (String line = reader.readLine(); line != null; line = reader.readLine()) { // throws
                // IOException
                final String[] arg = line.split("\t");
                // Lines with fewer than seven fields are skipped, while a non-numeric number field
                // throws NumberFormatException, which is not caught here and ends the load.
                if (arg.length >= 7) {
                    String mWord = arg[0];
                    String mDef = arg[1];
                    String dictionaryName = arg[2];
                    int itemNumber = Integer.parseInt(arg[3]);
                    int dictionaryNumber = Integer.parseInt(arg[4]);
                    int page = Integer.parseInt(arg[5]);
                    int offs = Integer.parseInt(arg[6]);
                    String md5 = null;
                    int docId = 0;
                    // Seven-field records get md5 null and docId 0; add never replaces them, and
                    // remove matches them only with a target whose md5 is also null.
                    if (arg.length >= 9) {
                        md5 = arg[7];
                        docId = Integer.parseInt(arg[8]);
                    }
                    mList.add(new Word(mWord, mDef, dictionaryName, itemNumber, dictionaryNumber, page, offs, md5, docId));
                }
            }
            reader.close(); // throws IOException
        } catch (IOException e) {
            Log.e("EBPocket", e.toString());
        }
    }

    public void save(Context ctx, String fileName, int maxNum) {
        try {
            FileOutputStream out = ctx.openFileOutput(fileName, Context.MODE_PRIVATE); // throws
            // FileNotFoundException
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8")); // throws
            // UnsupportedEncodingException
            int count = 0;
            for (Word word : mList) {
                // Nine fields and a trailing tab are written; a null md5 becomes the text "null",
                // which load reads back as that string.
                writer.write(word.word + "\t" + word.definition + "\t" + word.dictionaryName + "\t" +
                        String.valueOf(word.itemNumber) + "\t" + String.valueOf(word.dictionaryNumber) +
                        "\t" + String.valueOf(word.page) + "\t" + String.valueOf(word.offs) +
                        "\t" + word.md5 + "\t" + String.valueOf(word.docId) + "\t" + "\n");
                count++;
                // A maxNum of zero or below writes every entry; with maxNum 50 and 80 entries only
                // the first 50, the newest, are written.
                if (maxNum > 0 && count >= maxNum) break;
            }
            writer.close();
        } catch (IOException e) {
            Log.e("EBPocket", e.getMessage());
        }
    }

    public void add(Word newWord) throws NoSuchAlgorithmException {
        try {
            Dictionary dic = Dictionary.getInstance();
            // A null catalog makes getStringDigest throw NullPointerException, which is ignored
            // below, so no entry is added.
            String md5 = getStringDigest(dic.getCatalog(newWord.dictionaryNumber));
            int docId = dic.getDocID(newWord.dictionaryNumber);
            int len = mList.size();
            for (int i = 0; i < len; i++) {
                Word w = mList.get(i);
                // Only the first match is removed before the new entry goes to the front, so
                // re-adding a bookmark moves it to the top instead of duplicating it.
                if (w != null && md5.equals(w.md5) && w.docId == docId && w.page == newWord.page &&
                        w.offs == newWord.offs) {
                    mList.remove(i);
                    break;
                }
            }
            mList.add(0, new Word(newWord.word, newWord.definition, newWord.dictionaryName,
                    newWord.itemNumber, newWord.dictionaryNumber, newWord.page, newWord.offs,
                    md5, docId));
        } catch (NullPointerException e) {
        }
    }

    public void remove(Word target) {
        int len = mList.size();
        // Walking backward keeps removals from shifting indices not yet visited, so every matching
        // entry is removed.
        for (int i = len - 1; i >= 0; i--) {
            Word w = mList.get(i);
            if (Objects.equals(w.md5, target.md5) && w.docId == target.docId && w.page == target.page &&
                    w.offs == target.offs) {
                mList.remove(i);
            }
        }
    }

    public static int getDictionaryNumber(Word target) throws NoSuchAlgorithmException {
        Dictionary dic = Dictionary.getInstance();
        // Returns the first index whose catalog digest and document ID both match, or -1 when none
        // does.
        for (int i = 0; i < dic.getDictionaryCount(); i++) {
            String catalog = dic.getCatalog(i);
            int docId = dic.getDocID(i);
            if (!getStringDigest(catalog).equals(target.md5)) continue;
            if (target.docId != docId) continue;
            return i;
        }
        return -1;
    }

    public void clear() {
        mList.clear();
    }

    public static String getStringDigest(String data) throws NoSuchAlgorithmException {
        StringBuilder hexString = new StringBuilder();
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(data.getBytes());
        final byte[] digestRaw = md.digest();
        for (int i = 0; i < digestRaw.length; i++) {
            // Pads bytes below 0x10 so each byte gives two hex digits, e.g. 0x0A becomes "0a",
            // making a 32-character result.
            if ((digestRaw[i] & 0xFF) < 0x10) {
                hexString.append("0");
            }
            hexString.append(Integer.toHexString((digestRaw[i] & 0xFF)));
        }
        return hexString.toString();
    }
}
