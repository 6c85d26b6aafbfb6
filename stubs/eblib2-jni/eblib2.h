/*
 * Stand-in for the native library eblib2-jni: what eblib2.c (EPWING/EB books) and dsl.c (DSL
 * dictionaries) share.
 */
#ifndef EBLIB2_H
#define EBLIB2_H

#include <jni.h>
#include <limits.h>
#include <eb/eb.h>

#define T_SQL 5

/* A dictionary of the group: an EB subbook, or a DSL index (.ebd) in SQLite. */
typedef struct {
	char path[PATH_MAX];
	int type, subbook;
	char title[256], dir[64];
	EB_Book book;
	void *db;
} Dic;

/* A hit: the dictionary and the entry's text position (a DSL entry's row id as page). */
typedef struct {
	int dic, page, offs;
	char *title;
} Hit;

typedef struct {
	char *data;
	size_t len, cap;
} Buf;

void buf_add(Buf *b, const char *s, size_t n);
void buf_str(Buf *b, const char *s);
char *to_utf8(const char *euc);
jstring jstr(JNIEnv *env, const char *utf8);
char *cstr(JNIEnv *env, jstring s);
void add_hit(int dic, int page, int offs, char *title);

int dsl_open(Dic *d);
void dsl_close(Dic *d);
int dsl_have(Dic *d, int method);
void dsl_search(Dic *d, int dic, int method, const char *query, int max);
char *dsl_text(Dic *d, int rowid);
char *dsl_copyright(Dic *d);
int dsl_find(Dic *d, const char *word);

#endif
