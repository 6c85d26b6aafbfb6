/*
 * Stand-in for the native library eblib2-jni: DSL dictionaries. ebxCreateDSLIndex reads a DSL
 * source (UTF-16LE with a BOM, or UTF-8; .dsl.dz through zlib) and writes its index beside it as
 * x.dsl.ebd, an SQLite database that the group opens as a T_SQL dictionary. Own code, written
 * from DSLIndexerTask, GroupEditor and WordFragment's type-5 branch.
 */
#include <iconv.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sqlite3.h>
#include <zlib.h>
#include "eblib2.h"

#define ST_SEARCH_WORD 0
#define ST_SEARCH_ENDWORD 1
#define ST_SEARCH_EXACT 2
#define ST_SEARCH_INCREMENT 10

static const char *SCHEMA =
	"CREATE TABLE info(key TEXT PRIMARY KEY, value TEXT);"
	"CREATE TABLE entry(id INTEGER PRIMARY KEY, headword TEXT, body TEXT);"
	"CREATE TABLE word(word TEXT, folded TEXT, reversed TEXT, entry INTEGER);"
	"CREATE INDEX word_folded ON word(folded);"
	"CREATE INDEX word_reversed ON word(reversed);";

/* Reads a whole file, through zlib, which passes plain files through as they are. */
static char *read_all(const char *path, size_t *len)
{
	gzFile f = gzopen(path, "rb");
	Buf b = {0};
	char chunk[65536];
	int n;
	if (f == NULL) return NULL;
	while ((n = gzread(f, chunk, sizeof(chunk))) > 0) buf_add(&b, chunk, n);
	gzclose(f);
	*len = b.len;
	return b.data;
}

/* The source as UTF-8: UTF-16LE after a BOM FF FE, else UTF-8 (a BOM EF BB BF is skipped). */
static char *source_utf8(const char *path)
{
	size_t len = 0, outleft;
	char *raw = read_all(path, &len), *in, *out, *p;
	if (raw == NULL || len == 0) {
		free(raw);
		return NULL;
	}
	if (len >= 2 && (unsigned char)raw[0] == 0xFF && (unsigned char)raw[1] == 0xFE) {
		iconv_t cd = iconv_open("UTF-8", "UTF-16LE");
		size_t inleft = len - 2;
		in = raw + 2;
		outleft = len * 2 + 1;
		out = p = malloc(outleft);
		iconv(cd, &in, &inleft, &p, &outleft);
		iconv_close(cd);
		*p = '\0';
		free(raw);
		return out;
	}
	if (len >= 3 && memcmp(raw, "\xEF\xBB\xBF", 3) == 0) memmove(raw, raw + 3, len - 2);
	return raw;
}

/* Lowercases ASCII; the folded form is what searches compare. */
static char *fold(const char *s)
{
	char *r = strdup(s), *p;
	for (p = r; *p; p++) if (*p >= 'A' && *p <= 'Z') *p += 'a' - 'A';
	return r;
}

/* The characters of a UTF-8 string in reverse order, for backward search. */
static char *reverse_utf8(const char *s)
{
	size_t n = strlen(s), i = 0;
	char *r = malloc(n + 1);
	r[n] = '\0';
	while (i < n) {
		size_t k = 1;
		while (i + k < n && ((unsigned char)s[i + k] & 0xC0) == 0x80) k++;
		memcpy(r + n - i - k, s + i, k);
		i += k;
	}
	return r;
}

/* A headword without its unsorted {...} parts and DSL escapes. */
static char *clean_headword(const char *s)
{
	char *r = malloc(strlen(s) + 1), *w = r;
	int braces = 0;
	for (; *s; s++) {
		if (*s == '\\' && s[1]) {
			*w++ = *++s;
		} else if (*s == '{') {
			braces++;
		} else if (*s == '}') {
			braces--;
		} else if (!braces) {
			*w++ = *s;
		}
	}
	while (w > r && (w[-1] == ' ' || w[-1] == '\t')) w--;
	*w = '\0';
	memmove(r, r + strspn(r, " \t"), strlen(r + strspn(r, " \t")) + 1);
	return r;
}

static void bind_text(sqlite3_stmt *st, int i, const char *s)
{
	sqlite3_bind_text(st, i, s, -1, SQLITE_TRANSIENT);
}

static void add_word(sqlite3 *db, sqlite3_stmt *st, const char *headword, sqlite3_int64 entry)
{
	char *word = clean_headword(headword), *folded = fold(word), *reversed = reverse_utf8(folded);
	bind_text(st, 1, word);
	bind_text(st, 2, folded);
	bind_text(st, 3, reversed);
	sqlite3_bind_int64(st, 4, entry);
	sqlite3_step(st);
	sqlite3_reset(st);
	free(word);
	free(folded);
	free(reversed);
}

/* Headwords start at column 0, their body lines are indented; # lines are the header. */
static int create_index(const char *src, const char *ebd)
{
	char *text = source_utf8(src), *line, *save;
	sqlite3 *db;
	sqlite3_stmt *info, *entry, *word;
	char *heads[64];
	int nheads = 0, in_body = 0;
	Buf body = {0};
	if (text == NULL) return -1;
	remove(ebd);
	if (sqlite3_open(ebd, &db) != SQLITE_OK || sqlite3_exec(db, SCHEMA, NULL, NULL, NULL) != SQLITE_OK) {
		sqlite3_close(db);
		free(text);
		remove(ebd);
		return -1;
	}
	sqlite3_exec(db, "BEGIN", NULL, NULL, NULL);
	sqlite3_prepare_v2(db, "INSERT OR REPLACE INTO info VALUES(?, ?)", -1, &info, NULL);
	sqlite3_prepare_v2(db, "INSERT INTO entry(headword, body) VALUES(?, ?)", -1, &entry, NULL);
	sqlite3_prepare_v2(db, "INSERT INTO word VALUES(?, ?, ?, ?)", -1, &word, NULL);
	for (line = strtok_r(text, "\n", &save);; line = strtok_r(NULL, "\n", &save)) {
		if (line) line[strcspn(line, "\r")] = '\0';
		int indented = line && (line[0] == ' ' || line[0] == '\t');
		if (line == NULL || (!indented && line[0] != '\0' && in_body)) {
			/* The entry so far is complete. */
			if (nheads > 0) {
				int i;
				char *head = clean_headword(heads[0]);
				bind_text(entry, 1, head);
				bind_text(entry, 2, body.data ? body.data : "");
				sqlite3_step(entry);
				sqlite3_reset(entry);
				for (i = 0; i < nheads; i++) add_word(db, word, heads[i], sqlite3_last_insert_rowid(db));
				free(head);
			}
			nheads = in_body = 0;
			body.len = 0;
			if (body.data) body.data[0] = '\0';
			if (line == NULL) break;
		}
		if (line[0] == '#') {
			char key[64], value[1024];
			if (sscanf(line, "#%63s \"%1023[^\"]\"", key, value) == 2) {
				bind_text(info, 1, key);
				bind_text(info, 2, value);
				sqlite3_step(info);
				sqlite3_reset(info);
			}
		} else if (indented) {
			in_body = 1;
			if (body.len > 0) buf_str(&body, "\n");
			buf_str(&body, line + strspn(line, " \t"));
		} else if (line[0] != '\0' && nheads < 64) {
			heads[nheads++] = line;
		}
	}
	sqlite3_finalize(info);
	sqlite3_finalize(entry);
	sqlite3_finalize(word);
	sqlite3_exec(db, "COMMIT", NULL, NULL, NULL);
	sqlite3_close(db);
	free(body.data);
	free(text);
	return 0;
}

static char *info_value(Dic *d, const char *key)
{
	sqlite3_stmt *st;
	char *r = NULL;
	sqlite3_prepare_v2(d->db, "SELECT value FROM info WHERE key = ?", -1, &st, NULL);
	bind_text(st, 1, key);
	if (sqlite3_step(st) == SQLITE_ROW) r = strdup((const char *)sqlite3_column_text(st, 0));
	sqlite3_finalize(st);
	return r;
}

int dsl_open(Dic *d)
{
	sqlite3 *db;
	sqlite3_stmt *st;
	const char *base = strrchr(d->path, '/');
	if (sqlite3_open_v2(d->path, &db, SQLITE_OPEN_READONLY, NULL) != SQLITE_OK
			|| sqlite3_prepare_v2(db, "SELECT count(*) FROM entry", -1, &st, NULL) != SQLITE_OK) {
		sqlite3_close(db);
		return -1;
	}
	sqlite3_finalize(st);
	d->db = db;
	char *name = info_value(d, "NAME");
	snprintf(d->title, sizeof(d->title), "%s", name ? name : (base ? base + 1 : d->path));
	snprintf(d->dir, sizeof(d->dir), "%s", base ? base + 1 : d->path);
	free(name);
	return 0;
}

void dsl_close(Dic *d)
{
	sqlite3_close(d->db);
	d->db = NULL;
}

int dsl_have(Dic *d, int method)
{
	return method == ST_SEARCH_WORD || method == ST_SEARCH_ENDWORD || method == ST_SEARCH_EXACT
		|| method == ST_SEARCH_INCREMENT;
}

void dsl_search(Dic *d, int dic, int method, const char *query, int max)
{
	static const char *const sql[] = {
		"SELECT word, entry FROM word WHERE folded >= ?1 AND folded < ?1 || char(1114111) ORDER BY folded LIMIT ?2",
		"SELECT word, entry FROM word WHERE reversed >= ?1 AND reversed < ?1 || char(1114111) ORDER BY reversed LIMIT ?2",
		"SELECT word, entry FROM word WHERE folded = ?1 LIMIT ?2"
	};
	sqlite3_stmt *st;
	char *folded = fold(query), *key = method == ST_SEARCH_ENDWORD ? reverse_utf8(folded) : strdup(folded);
	int which = method == ST_SEARCH_ENDWORD ? 1 : method == ST_SEARCH_EXACT ? 2 : 0;
	if (max > 0 && sqlite3_prepare_v2(d->db, sql[which], -1, &st, NULL) == SQLITE_OK) {
		bind_text(st, 1, key);
		sqlite3_bind_int(st, 2, max);
		while (sqlite3_step(st) == SQLITE_ROW) {
			add_hit(dic, sqlite3_column_int(st, 1), 0, strdup((const char *)sqlite3_column_text(st, 0)));
		}
		sqlite3_finalize(st);
	}
	free(folded);
	free(key);
}

static int has_ext(const char *name, const char *const exts[])
{
	const char *dot = strrchr(name, '.');
	for (; dot && *exts; exts++) if (strcasecmp(dot + 1, *exts) == 0) return 1;
	return 0;
}

/* One character of text, escaped for HTML. */
static void put_char(Buf *out, char ch)
{
	char c[2] = {ch, 0};
	buf_str(out, ch == '<' ? "&lt;" : ch == '>' ? "&gt;" : ch == '&' ? "&amp;" : c);
}

/* DSL markup as the HTML of WordFragment's type-5 branch. */
static void markup(Buf *out, const char *s)
{
	static const char *const images[] = {"png", "jpg", "jpeg", "gif", "bmp", NULL};
	Buf media = {0};
	int in_media = 0;
	while (*s) {
		if (*s == '\\' && s[1]) {
			put_char(in_media ? &media : out, s[1]);
			s += 2;
		} else if (s[0] == '<' && s[1] == '<') {
			const char *end = strstr(s, ">>");
			if (end == NULL) end = s + strlen(s);
			buf_str(out, "<A HREF=\"#");
			buf_add(out, s + 2, end - s - 2);
			buf_str(out, "\">");
			buf_add(out, s + 2, end - s - 2);
			buf_str(out, "</A>");
			s = *end ? end + 2 : end;
		} else if (*s == '[') {
			const char *end = strchr(s, ']');
			char tag[64];
			size_t n = end ? (size_t)(end - s - 1) : 0;
			if (end == NULL || n >= sizeof(tag)) {
				buf_str(out, "[");
				s++;
				continue;
			}
			memcpy(tag, s + 1, n);
			tag[n] = '\0';
			s = end + 1;
			if (!strcmp(tag, "b") || !strcmp(tag, "i") || !strcmp(tag, "u") || !strcmp(tag, "/b") || !strcmp(tag, "/i") || !strcmp(tag, "/u")) {
				buf_str(out, "<");
				buf_str(out, tag);
				buf_str(out, ">");
			} else if (tag[0] == 'c' && (tag[1] == '\0' || tag[1] == ' ')) {
				buf_str(out, "<font color=\"");
				buf_str(out, tag[1] ? tag + 2 : "green");
				buf_str(out, "\">");
			} else if (!strcmp(tag, "/c")) {
				buf_str(out, "</font>");
			} else if (tag[0] == 'm' && tag[1] >= '0' && tag[1] <= '9') {
				char div[64];
				snprintf(div, sizeof(div), "<div style=\"margin-left:%dem\">", tag[1] - '0');
				buf_str(out, div);
			} else if (!strcmp(tag, "/m")) {
				buf_str(out, "</div>");
			} else if (!strcmp(tag, "ref")) {
				const char *close = strstr(s, "[/ref]");
				if (close == NULL) close = s + strlen(s);
				buf_str(out, "<A HREF=\"#");
				buf_add(out, s, close - s);
				buf_str(out, "\">");
				buf_add(out, s, close - s);
				buf_str(out, "</A>");
				s = *close ? close + 6 : close;
			} else if (!strcmp(tag, "s")) {
				in_media = 1;
				media.len = 0;
				buf_str(&media, "");
			} else if (!strcmp(tag, "/s") && in_media) {
				in_media = 0;
				if (has_ext(media.data, images)) {
					buf_str(out, "<IMG SRC=\"");
					buf_str(out, media.data);
					buf_str(out, "\">");
				} else {
					buf_str(out, "<A HREF=\"");
					buf_str(out, media.data);
					buf_str(out, "\">");
					buf_str(out, media.data);
					buf_str(out, "</A>");
				}
			}
			/* [trn], [ex], [com] and other tags leave their text as it is. */
		} else {
			put_char(in_media ? &media : out, *s++);
		}
	}
	free(media.data);
}

char *dsl_text(Dic *d, int rowid)
{
	sqlite3_stmt *st;
	Buf out = {0};
	if (sqlite3_prepare_v2(d->db, "SELECT headword, body FROM entry WHERE id = ?", -1, &st, NULL) != SQLITE_OK) return NULL;
	sqlite3_bind_int(st, 1, rowid);
	if (sqlite3_step(st) == SQLITE_ROW) {
		char *body = strdup((const char *)sqlite3_column_text(st, 1)), *line, *save;
		buf_str(&out, "<b>");
		markup(&out, (const char *)sqlite3_column_text(st, 0));
		buf_str(&out, "</b>");
		for (line = strtok_r(body, "\n", &save); line; line = strtok_r(NULL, "\n", &save)) {
			buf_str(&out, "<BR>");
			markup(&out, line);
		}
		free(body);
	}
	sqlite3_finalize(st);
	return out.data;
}

/* The entry whose headword is word exactly, or -1. */
int dsl_find(Dic *d, const char *word)
{
	sqlite3_stmt *st;
	char *folded = fold(word);
	int r = -1;
	if (sqlite3_prepare_v2(d->db, "SELECT entry FROM word WHERE folded = ? LIMIT 1", -1, &st, NULL) == SQLITE_OK) {
		bind_text(st, 1, folded);
		if (sqlite3_step(st) == SQLITE_ROW) r = sqlite3_column_int(st, 0);
		sqlite3_finalize(st);
	}
	free(folded);
	return r;
}

/* The header's name and languages. */
char *dsl_copyright(Dic *d)
{
	static const char *const keys[] = {"NAME", "INDEX_LANGUAGE", "CONTENTS_LANGUAGE", NULL};
	const char *const *k;
	Buf out = {0};
	for (k = keys; *k; k++) {
		char *v = info_value(d, *k);
		if (v == NULL) continue;
		if (out.len > 0) buf_str(&out, "<BR>");
		markup(&out, v);
		free(v);
	}
	return out.data;
}

/* The index's name beside the source: x.dsl gives x.dsl.ebd, and x.dsl.dz gives x.dsl.ebd too. */
JNIEXPORT jint JNICALL Java_info_lantador_ebpocketfree_Dictionary_ebxCreateDSLIndex(JNIEnv *env, jobject thiz, jstring path, jint ver, jint compress)
{
	char *src = cstr(env, path), ebd[PATH_MAX];
	size_t n = strlen(src);
	int r;
	if (n > 3 && strcasecmp(src + n - 3, ".dz") == 0) n -= 3;
	snprintf(ebd, sizeof(ebd), "%.*s.ebd", (int)n, src);
	r = create_index(src, ebd);
	free(src);
	return r;
}
