/*
 * Stand-in for the native library eblib2-jni: DSL dictionaries, indexed into SQLite (.ebd).
 */
#include <stdlib.h>
#include "eblib2.h"

int dsl_open(Dic *d) { return -1; }
void dsl_close(Dic *d) { }
int dsl_have(Dic *d, int method) { return 0; }
void dsl_search(Dic *d, int dic, int method, const char *query, int max) { }
char *dsl_text(Dic *d, int rowid) { return NULL; }
char *dsl_copyright(Dic *d) { return NULL; }

JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxCreateDSLIndex(JNIEnv *env, jobject thiz, jstring path, jint ver, jint compress) { return -1; }
JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxSearchByID(JNIEnv *env, jobject thiz, jstring id) { return -1; }
JNIEXPORT jstring JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxGetTextByRowId(JNIEnv *env, jobject thiz, jint id) { return NULL; }
