/*
 * A single process-wide object that wraps the native dictionary library loaded at class setup.
 * Most methods forward straight to an ebx native call, while a few keep Java-side state that later
 * calls rely on: the last query, the dictionary number used for address lookups, the hit count and
 * the current item index. The normal order is initialize, set paths, select a group, then search
 * with searchWord or parseMenu. After that, selectItem, nextItem or previousItem move the native
 * cursor, and getTitle, getText, ebxGetPage and ebxGetOffs read the item under it. getMatches
 * walks every hit into Word rows for a list view.
 */
package info.lantador.ebpocketfree;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Dictionary {
	public static final int T_EB = 0;
	public static final int T_EPWING = 1;
	public static final int T_GAI = 2;
	public static final int T_DEFAULT = 3;
	public static final int T_PDIC = 4;
	public static final int T_SQL = 5;
	public static final int T_STAR = 6;
	public static final int T_MDICT = 7;

	/**
	 * Search-method codes for selectSearchMethod; ST_SEARCH_INCREMENT (10) is never passed to
	 * native code as is, but is turned into ST_SEARCH_WORD first.
	 */
	public static final int ST_SEARCH_WORD = 0;
    public static final int ST_SEARCH_ENDWORD = 1;
    public static final int ST_SEARCH_EXACT = 2;
    public static final int ST_SEARCH_CROSS = 3;
    public static final int ST_SEARCH_MENU = 8;
    public static final int ST_SEARCH_GRAPH_MENU = 9;
   
    public static final int ST_SEARCH_KEYWORD = 4;
    public static final int ST_SEARCH_FULL_TEXT = 5;
    public static final int ST_SEARCH_AUTO = 6;
    public static final int ST_SEARCH_MULTI = 7;
    public static final int ST_SEARCH_INCREMENT = 10;
    
    
	/**
	 * Strips bold, superscript and subscript tags from hit titles in any letter case, for example
	 * "<b>run</b><sup>2</sup>" becomes "run2".
	 */
	public static final Pattern pat = Pattern.compile("</?b>|</?SU[PB]>|", Pattern.CASE_INSENSITIVE);
	
	public int m_dictNumber;
	public String m_dictionaryPath;
	public String m_dictionaryPath2;
	public String m_dataPath;
	public String m_grpName;
	public String m_lastQuery;
	/**
	 * Reset to 0 by searchWord and overwritten by seachCallback.
	 */
	public int m_nRead;  //検索手がかり取得数（進捗状況の記憶）
	public int m_blks; //ヒット単語ブロック数
	
	/**
	 * Bounds every item index given to selectItem, nextItem and previousItem; set by searchWord,
	 * parseMenu and getMatches, and zeroed by clear and terminate.
	 */
	private int mWords; //ヒットした単語数(論理）
	/**
	 * Index last handed to ebxSelectItem; the navigation methods keep it between 0 and mWords-1
	 * whenever mWords is positive.
	 */
	private int mCurrentWord;
	
	/**
	 * Guards initialize so ebxInitializeDictionary runs once, until terminate clears the flag
	 * again.
	 */
	public  boolean mInitialized;
	
	/**
	 * Built during class setup before the library below is loaded; this works only because the
	 * constructor makes no native call.
	 */
	private static final Dictionary sInstance = new Dictionary();
	
	static {
		// Every native method in this class binds to this library; if loading fails, an
		// UnsatisfiedLinkError makes class setup fail.
		System.loadLibrary("eblib2-jni");
	}

	/**
	 * Private so that sInstance is the only instance; fields start empty, with zero counts and a
	 * blank last query.
	 */
	private Dictionary(){
		m_dataPath = m_dictionaryPath = m_dictionaryPath2 =null;
		m_grpName=null;
		m_lastQuery="";
		mWords = 0;
		mCurrentWord = 0;
		m_dictNumber = 0;
		mInitialized = false;
	}
	
	public static Dictionary getInstance(){
		return sInstance;
	}
	
	/**
	 * Frees native state and zeroes the hit count, so a later initialize call sets the native side
	 * up again.
	 */
	protected void terminate(){
		ebxFinalizeDictionary();
		mWords = 0;
		mInitialized = false;
	}
	
	public void initialize(){
		if(!mInitialized){
			ebxInitializeDictionary();
			mInitialized = true;
		}
	}
	
	/**
	 * Trims the path before both storing it and passing it on; a null path throws
	 * NullPointerException from trim.
	 */
	public  void setDictionaryPath(String path){
		m_dictionaryPath = path.trim();
		ebxSetDictionaryPath(m_dictionaryPath);
	}
	
	public  void setDictionaryPath2(String path){
		m_dictionaryPath2 = path.trim();
		ebxSetDictionaryPath2(m_dictionaryPath2 == null ? "" : m_dictionaryPath2);
	}
	
	public  void reloadProfile(){
		ebxReloadProfile();
	}
	
	/**
	 * A null data path is stored as null but handed to native code as an empty string.
	 */
	public void setDataPath(String path){
		m_dataPath = path;
		ebxSetDataPath(m_dataPath == null ? "" : m_dataPath);
	}
	
	/**
	 * Re-reads the hit count from native code, then selects each hit in turn to read its title,
	 * dictionary and address. For example, with two hits from dictionary 0, then one from
	 * dictionary 3 and headline true, the rows are: header 0, hit 0, hit 1, header 3, hit 2.
	 */
	public List<Word> getMatches(boolean headline){
		// Starts at -1 so the first hit whose dictionary number is not -1 fetches a name and, with
		// headline on, adds a header.
		int dic=-1;
		String name=null;
		List<Word> list= new ArrayList<Word>();
		mWords = ebxGetCount();
		int i;
		for(i=0;i<mWords;i++){
			// Must come first, since getTitle, getDictionaryNumber, ebxGetPage and ebxGetOffs all
			// read the selected item; its bounds check uses the count that was just refreshed.
			selectItem(i);
			String word = pat.matcher(getTitle()).replaceAll("");
			// A header is added at each change of dictionary, so one dictionary whose hits are not
			// adjacent gets more than one header.
			if(getDictionaryNumber()!=dic){
				dic = getDictionaryNumber();
				name = getDictionaryName(dic);
				// Header rows use "-----" as the word and item number -1, and the label shows the
				// name with the hit count, for example "Name(12)".
				if(headline) list.add(new Word("-----","", name +"("+ebxGetHitCount(dic)+")", -1, dic, 0, 0, null, 0));
			}				
			list.add(new Word(word, null, name, i, dic, ebxGetPage(), ebxGetOffs(), null, 0));

		}
		
		//WEB　dictionaries
		if (hasWebDictionary()) {
			WebDictionary webDic = WebDictionary.getInstance();
			if (headline && webDic.size()>0){
				list.add(new Word("-----","", "Web Dictionary", -1, WebDictionary.WEB_DICTIONARY_BASE, 0, 0, null, 0));
			}
			for (int j = 0; j < webDic.size(); j++) {
				WebDictionary.Info dic2 = webDic.get(j);
				if (dic2.use) {
					if (dic2.pre.length() > 0) {
						// Web rows reuse the last query as the word and continue item numbering
						// from i after the native hits. Their dictionary number is j plus
						// WEB_DICTIONARY_BASE, and a row is added only for entries marked use that
						// have a non-empty pre.
						list.add(new Word(m_lastQuery, null, dic2.title, i++, j + WebDictionary.WEB_DICTIONARY_BASE, 0, 0, null, 0));
					}
				}
			}
		}
		return list;
	}
	
	//JNI INTERFACE
	
	public native int ebxSetDictionaryPath(String path);
	public native int ebxSetDictionaryPath2(String path);
	public native void ebxReloadProfile();
	public native int ebxSetDataPath(String path);
	public native int ebxSelectGroup(String group_name, boolean overwrite);
	public native void ebxSaveGroup(String group_name);
	public native void ebxPreOpen();
	public native int ebxReloadGroup(String group_name);
	public native int ebxGetDictionaryCount();
	public native int ebxSelectDictionary(int num);
	public native String ebxGetDictionaryName(int num);
	public native String ebxGetDirName(int num);
	public native int ebxAddCatalog(String dir);
	public native int ebxAddDictionary(String dir, int type);
	public native int ebxDelDictionary(int num);
	public native void ebxMoveDictionary(int srcpos, int destpos);
	public native int ebxGetDictionaryNumber();
	public native int ebxGetDocID(int num);
	public native String ebxGetCatalog(int num);
	public native int ebxSearchWord(String query);
	public native String ebxGetText();	
	public native String ebxGetTextByAddr(int diclib, int page, int offset);
	public native String ebxGetNextText();
	public native String ebxGetPrevText();
	public native String ebxGetRawTextByAddr(int diclib, int page, int offset);
	public native String ebxGetTitle();
	public native int ebxParseMenu(int page);
	public native String ebxGetMenu(int num);
	public native String ebxGetGraphicMenu(int num);
	public native String ebxGetCopyright(int diclib);
	public native int ebxGetEBType();
	public native int ebxSelectItem(int item);
	public native void ebxFinalizeDictionary();
	public native void ebxInitializeDictionary();
	public native int ebxGetCount();
	public native int ebxGetPage();
	public native int ebxGetOffs();
	public native int ebxSetContinuousMode(int yes);
	public native int ebxSetMaxHit(int max);
	public native int ebxSelectSearchMethod(int method);
	public native int ebxSetIncrementalSearch(int boolvalue);
	public native int ebxSetRomakana(int boolvalue);
	public native int ebxSetUseUnicode(int boolvalue);	
	public native int ebxSetPDicPhonetic(int boolvalue);
	public native int ebxSetSearchAllDict(int boolvalue);
	public native int ebxHaveSearchMethod(int diclib, int method);
	public native int ebxSetWordInflect(int boolvalue);
	public native int ebxSetUnaccentedString(int boolvalue);
	public native int ebxSetHighlight(int boolvalue);
	public native int ebxSetWikipedia(int boolvalue);
	public native int ebxSetFontSize(int fontsize);
	
	public native int ebxGetCurrentDictionaryNumber();
	public native int ebxGetHitCount(int num);
	
	public native void ebxSetBMPColor(int bg, int fg, int hl, int ref, int gaiji, int sound);
	public native void ebxClearGaijiCache();
	
	public native int ebxComplexCount(int dic);
	public native String ebxComplexTitle(int dic, int no);
	public native int ebxComplexItemCount(int dic, int index);
	public native String ebxComplexItemTitle(int dic, int index, int item);
	public native String ebxComplexCandidate(int dic, int index, int item);
	public native int ebxComplexSearch(int dic, int method, String key1, String key2, String key3, String key4, String key5);
	public native void ebxStop();
	public native String ebxGetTextByRowId(int id);
	public native int  ebxSearchByID(String m);
	public native int  ebxCreateDSLIndex(String path, int ver, int compress);

	/**
	 * Remembers the name so that reloadGroup(null) can reload the same group later.
	 */
	public int selectGroup(String group_name, boolean overwrite){
		m_grpName = group_name;
		return ebxSelectGroup(group_name, overwrite);
	}
	
	public void saveGroup(String group_name){
		ebxSaveGroup(group_name);
	}
	
	public void preOpen(){
		ebxPreOpen();
	}
	
	/**
	 * A null name keeps the remembered group; if none was ever selected, null goes to native code.
	 */
	public int reloadGroup(String group_name){
		if(group_name != null) m_grpName = group_name;
		return ebxReloadGroup(m_grpName);
	}
	
	public int getDictionaryCount(){
		return ebxGetDictionaryCount();
	}
	
	/**
	 * The stored number is the dictionary that getTextByAddr and getRawTextByAddr read from.
	 */
	public int selectDictionary(int num){
		m_dictNumber = num;
		return ebxSelectDictionary(num);
	}
	
	public String getDictionaryName(int num){
		return ebxGetDictionaryName(num);
	}
	
	public String getDirName(int num){
		return ebxGetDirName(num);
	}
	
	public int addCatalog(String dir){
		return ebxAddCatalog(dir);
	}
	
	public int addDictionary(String dir, int type){
		return ebxAddDictionary(dir, type);
	}
	
	public int delDictionary(int num){
		return ebxDelDictionary(num);
	}
	
	public void moveDictionary(int srcpos, int destpos){
		ebxMoveDictionary(srcpos, destpos);
	}
	
	public int getDictionaryNumber(){
		return ebxGetDictionaryNumber();
	}
	
	public int getDocID(int num){
		return ebxGetDocID(num);
	}
	
	public String getCatalog(int num){
		return ebxGetCatalog(num);
	}
	
	/**
	 * Resets the progress fields and the cursor before the native search, then stores its hit
	 * count so item navigation is bounded by it.
	 */
	public int searchWord(String query){
		m_lastQuery = query;
		m_nRead = 0;
		m_blks = 0;
		mCurrentWord = 0;
		mWords = ebxSearchWord(query);
		return mWords;
	}

	/**
	 * Only zeroes the Java-side count; native results stay, but selectItem rejects every index
	 * until the next search or menu parse.
	 */
	public void clear(){
		mWords=0;
	}
	
	public int getCount(){
		return mWords;
	}
	
	public int getHitCount(int num){
		return ebxGetHitCount(num);
	}
	
	public String getText(){
		return ebxGetText();
	}
	
	/**
	 * Reads from the dictionary last passed to selectDictionary, not from the dictionary of the
	 * current hit.
	 */
	public String getTextByAddr(int page, int offs){
		return ebxGetTextByAddr(m_dictNumber, page, offs);
	}
	
	public String getNextText(){
		return ebxGetNextText();
	}
	
	public String getPrevText(){
		return ebxGetPrevText();
	}
	
	public String getRawTextByAddr(int page, int offs){
		return ebxGetRawTextByAddr(m_dictNumber,page,offs);
	}
	
	public String getTitle(){
		return ebxGetTitle();
	}
	
	public String getMenu(int num){
		return ebxGetMenu(num);
	}
	
	public String getGraphicMenu(int num){
		return ebxGetGraphicMenu(num);
	}
	
	/**
	 * Replaces the hit count with the menu entry count, so item navigation then walks the menu
	 * entries.
	 */
	public int parseMenu(int page){
		mWords = ebxParseMenu(page);
		return mWords;
	}
	
	public String getCopyright(int diclib){
		return ebxGetCopyright(diclib);
	}
	
	public int getEBType(){
		return ebxGetEBType();
	}
		
	/**
	 * Out-of-range indexes return 0 without any native call and leave the cursor where it was.
	 */
	public int selectItem(int nItem) {
		if(nItem < 0 || nItem>= mWords) return 0;
		mCurrentWord = nItem;
		return ebxSelectItem(mCurrentWord);
	}
	
	/**
	 * Stops at the last item but still reselects it; for example, with mWords 3 and the cursor at
	 * 2, item 2 is selected again.
	 */
	public int nextItem(){
		if(mCurrentWord<mWords-1) mCurrentWord++;
		return ebxSelectItem(mCurrentWord);
	}

	/**
	 * Stops at item 0 but still reselects it.
	 */
	public int previousItem(){
		if(mCurrentWord>0) mCurrentWord--;
		return ebxSelectItem(mCurrentWord);
	}
	
	public void setMaxHit(int max){
		ebxSetMaxHit(max);
	}
	
	/**
	 * The native setters take ints, so each boolean here and in the setters below is passed as 1
	 * or 0.
	 */
	public void setContinuousMode(boolean each){
		ebxSetContinuousMode(each?1:0);
	}
	
	public void setPDicPhonetic(boolean tf){
		ebxSetPDicPhonetic(tf?1:0);
	}

	public void setSearchAllDict(boolean all){
		ebxSetSearchAllDict(all?1:0);
	}
	
	public void selectSearchMethod(int method){
		if(method == ST_SEARCH_INCREMENT){
			ebxSelectSearchMethod(ST_SEARCH_WORD);
		} else {
			ebxSelectSearchMethod(method);
		}
	}
	
	public void setIncrementalSearch(boolean increment){
		ebxSetIncrementalSearch(increment?1:0);
	}
	
	public void setRomakana(boolean romakana){
		ebxSetRomakana(romakana?1:0);
	}

	public void setUseUnicode(boolean unicode){
		ebxSetUseUnicode(unicode?1:0);
	}
	
	public void setWordInflect(boolean inflect){
		ebxSetWordInflect(inflect?1:0);
	}
	
	public void setUnaccentString(boolean accent){
		ebxSetUnaccentedString(accent?1:0);
	}
	
	public void setHighlight(boolean hilite){
		ebxSetHighlight(hilite?1:0);
	}
	
	public void setWikipedia(boolean wiki){
		ebxSetWikipedia(wiki?1:0);
	}
	
	public void setFontSize(int fontsize){
		ebxSetFontSize(fontsize);
	}
	
	public void setBMPColor(int bg, int fg, int hilite, int ref, int gaiji, int sound) {
		ebxSetBMPColor(bg, fg, hilite, ref, gaiji, sound);
	}
	
	public void clearGaijiCache() {
		ebxClearGaijiCache();
	}
	
	public int  getComplexCount(int dic){
		return ebxComplexCount(dic);
	}
	public String getComplexTitle(int dic, int no){
		return ebxComplexTitle(dic, no);
	}
	public int getComplexItemCount(int dic, int index){
		return ebxComplexItemCount(dic, index);
	}
	public String getComplexItemTitle(int dic, int index, int item){
		return ebxComplexItemTitle(dic, index, item);
	}
	public String getComplexCandidate(int dic, int index, int item){
		return ebxComplexCandidate(dic, index, item);
	}
	public int complexSearch(int dic, int method, String key1, String key2, String key3, String key4, String key5){
		return ebxComplexSearch(dic, method, key1, key2, key3, key4, key5);
	}
	
	/**
	 * Any nonzero native answer counts as supported.
	 */
	public boolean haveSearchMethod(int dic, int method){
		return (ebxHaveSearchMethod(dic, method)!=0);	
	}
	
    //検索進捗状況の取得 
    public void seachCallback(int searched, int blocks) {
    	// Stores the progress counts it is given into the fields that searchWord resets to zero.
    	m_nRead = searched;
    	m_blks= blocks;
    }

    public void stop(){
    	ebxStop();
    }
    
    /**
     * Capitalised wrappers that pass their arguments straight to the matching native call.
     */
    public int  SearchByID(String m){ return ebxSearchByID(m); }
    public String GetTextByRowId(int id){ return ebxGetTextByRowId(id); }
    public int  CreateDSLIndex(String path, int ver, int compress){ return ebxCreateDSLIndex(path, ver, compress); }
  
    
    /**
     * Immutable row that getMatches builds; header rows carry item number -1, page and offset 0,
     * and an empty definition, while hit rows carry a null definition.
     */
    public static class Word{
    	public final String word;
    	public final String definition;
    	public final String dictionaryName;
    	public final int itemNumber;
    	public final int dictionaryNumber;
    	public final int page;
    	public final int offs;
    	public final String md5;
    	public final int docId;
    	
    	public Word(String term, String def, String dicName, int itemNo, int dicNo, int page, int offs, String md5, int docId){
    		word= term;
    		definition = def;
    		dictionaryName = dicName;
    		itemNumber = itemNo;
    		dictionaryNumber = dicNo;
    		this.page = page;
    		this.offs = offs;
    		this.md5 = md5;
    		this.docId = docId;
    	}
    }
    
    private boolean hasWebDictionary() {
    	return false;
    }    
}
