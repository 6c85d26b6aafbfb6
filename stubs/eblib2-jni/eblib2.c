#include <jni.h>

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetDictionaryPath(JNIEnv *env, jobject thiz, jstring path)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetDictionaryPath2(JNIEnv *env, jobject thiz, jstring path)
{
	return 0;
}

JNIEXPORT void JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxReloadProfile(JNIEnv *env, jobject thiz)
{
	
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetDataPath(JNIEnv *env, jobject thiz, jstring path)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSelectGroup(JNIEnv *env, jobject thiz, jstring group_name, jboolean overwrite)
{
	return 0;
}

JNIEXPORT void JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSaveGroup(JNIEnv *env, jobject thiz, jstring group_name)
{
	
}

JNIEXPORT void JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxPreOpen(JNIEnv *env, jobject thiz)
{
	
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxReloadGroup(JNIEnv *env, jobject thiz, jstring group_name)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetDictionaryCount(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSelectDictionary(JNIEnv *env, jobject thiz, jint num)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetDictionaryName(JNIEnv *env, jobject thiz, jint num)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetDirName(JNIEnv *env, jobject thiz, jint num)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxAddCatalog(JNIEnv *env, jobject thiz, jstring dir)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxAddDictionary(JNIEnv *env, jobject thiz, jstring dir, jint type)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxDelDictionary(JNIEnv *env, jobject thiz, jint num)
{
	return 0;
}

JNIEXPORT void JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxMoveDictionary(JNIEnv *env, jobject thiz, jint srcpos, jint destpos)
{
	
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetDictionaryNumber(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetDocID(JNIEnv *env, jobject thiz, jint argc)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetCatalog(JNIEnv *env, jobject thiz, jint argc)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSearchWord(JNIEnv *env, jobject thiz, jstring query)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetText(JNIEnv *env, jobject thiz)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetTextByAddr(JNIEnv *env, jobject thiz, jint diclib, jint page, jint offset)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetNextText(JNIEnv *env, jobject thiz)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetPrevText(JNIEnv *env, jobject thiz)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetRawTextByAddr(JNIEnv *env, jobject thiz, jint diclib, jint page, jint offset)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetTitle(JNIEnv *env, jobject thiz)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxParseMenu(JNIEnv *env, jobject thiz, jint page)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetMenu(JNIEnv *env, jobject thiz, jint argc)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetGraphicMenu(JNIEnv *env, jobject thiz, jint argc)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetCopyright(JNIEnv *env, jobject thiz, jint diclib)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetEBType(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSelectItem(JNIEnv *env, jobject thiz, jint argc)
{
	return 0;
}

JNIEXPORT void JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxFinalizeDictionary(JNIEnv *env, jobject thiz)
{
	
}

JNIEXPORT void JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxInitializeDictionary(JNIEnv *env, jobject thiz)
{
	
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetCount(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetPage(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetOffs(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetContinuousMode(JNIEnv *env, jobject thiz, jint yes)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetMaxHit(JNIEnv *env, jobject thiz, jint max)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSelectSearchMethod(JNIEnv *env, jobject thiz, jint argc)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetIncrementalSearch(JNIEnv *env, jobject thiz, jint boolvalue)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetRomakana(JNIEnv *env, jobject thiz, jint boolvalue)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetUseUnicode(JNIEnv *env, jobject thiz, jint boolvalue)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetPDicPhonetic(JNIEnv *env, jobject thiz, jint boolvalue)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetSearchAllDict(JNIEnv *env, jobject thiz, jint boolvalue)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxHaveSearchMethod(JNIEnv *env, jobject thiz, jint diclib, jint method)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetWordInflect(JNIEnv *env, jobject thiz, jint boolvalue)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetUnaccentedString(JNIEnv *env, jobject thiz, jint boolvalue)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetHighlight(JNIEnv *env, jobject thiz, jint boolvalue)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetWikipedia(JNIEnv *env, jobject thiz, jint boolvalue)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetFontSize(JNIEnv *env, jobject thiz, jint fontsize)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetCurrentDictionaryNumber(JNIEnv *env, jobject thiz)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetHitCount(JNIEnv *env, jobject thiz, jint num)
{
	return 0;
}

JNIEXPORT void JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSetBMPColor(JNIEnv *env, jobject thiz, jint bg, jint fg, jint hl, jint ref, jint gaiji, jint sound)
{
	
}

JNIEXPORT void JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxClearGaijiCache(JNIEnv *env, jobject thiz)
{
	
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxComplexCount(JNIEnv *env, jobject thiz, jint dic)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxComplexTitle(JNIEnv *env, jobject thiz, jint dic, jint no)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxComplexItemCount(JNIEnv *env, jobject thiz, jint dic, jint index)
{
	return 0;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxComplexItemTitle(JNIEnv *env, jobject thiz, jint dic, jint index, jint argc)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxComplexCandidate(JNIEnv *env, jobject thiz, jint dic, jint index, jint argc)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxComplexSearch(JNIEnv *env, jobject thiz, jint dic, jint method, jstring key1, jstring key2, jstring key3, jstring key4, jstring key5)
{
	return 0;
}

JNIEXPORT void JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxStop(JNIEnv *env, jobject thiz)
{
	
}

JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetTextByRowId(JNIEnv *env, jobject thiz, jint id)
{
	return NULL;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSearchByID(JNIEnv *env, jobject thiz, jstring m)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxCreateDSLIndex(JNIEnv *env, jobject thiz, jstring path, jint ver, jint compress)
{
	return 0;
}
