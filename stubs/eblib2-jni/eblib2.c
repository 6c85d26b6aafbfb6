/*
 * Stand-in for the native library eblib2-jni, which can't be had. Own code, written from the
 * callers of Dictionary's native methods: it keeps the group of dictionaries, searches them and
 * returns their text as the HTML that WordFragment shows. EPWING/EB books are read through
 * Debian's libeb; DSL dictionaries (T_SQL) are in dsl.c.
 */
#include <jni.h>
#include <ctype.h>
#include <dirent.h>
#include <iconv.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <eb/eb.h>
#include <eb/appendix.h>
#include <eb/text.h>
#include <eb/binary.h>
#include <eb/error.h>
#include "eblib2.h"

#define T_EB 0
#define T_EPWING 1
#define ST_SEARCH_WORD 0
#define ST_SEARCH_ENDWORD 1
#define ST_SEARCH_EXACT 2
#define ST_SEARCH_CROSS 3
#define ST_SEARCH_KEYWORD 4
#define ST_SEARCH_MULTI 7
#define ST_SEARCH_MENU 8
#define ST_SEARCH_GRAPH_MENU 9
#define ST_SEARCH_INCREMENT 10
#define MAX_TEXT (1024 * 1024)
#define EOF_MARK "<!-- EOF -->"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char dict_path[PATH_MAX], dict_path2[PATH_MAX], data_path[PATH_MAX], group_name[PATH_MAX];
static Dic *dics;
static int ndics, cur_dic;
static Hit *hits;
static int nhits, cur_hit, max_hit = 1000, method, search_all, highlight, romakana, word_inflect;
/* Whether an item was selected after the dictionary: then ebxGetDictionaryNumber answers the item's. */
static int item_selected;
static volatile int stop_flag;
static char last_query[1024];
/* The entry last read: its dictionary, start and the start of the one after it (page 0: none). */
static int read_dic = -1, at_hit;
static EB_Position read_pos, next_pos;
static EB_Hookset html_hooks, heading_hooks, candidate_hooks;
/* An empty appendix: libeb's forward and backward moves need one. */
static EB_Appendix appendix;
/* Gaiji replacements from the profile's GAIJIMAP files: "dir h|z code" -> text. */
static char **gaiji_keys, **gaiji_values;
static int ngaiji;

/* ---- strings ---- */

static char *convert(const char *from, const char *to, const char *in)
{
	iconv_t cd = iconv_open(to, from);
	size_t inleft = strlen(in), outleft = inleft * 4 + 1;
	char *out = malloc(outleft), *p = out, *q = (char *)in;
	if (cd == (iconv_t)-1 || iconv(cd, &q, &inleft, &p, &outleft) == (size_t)-1) {
		free(out);
		out = NULL;
	} else {
		*p = '\0';
	}
	if (cd != (iconv_t)-1) iconv_close(cd);
	return out;
}

char *to_utf8(const char *euc)
{
	return convert("EUC-JP", "UTF-8", euc);
}

/* Full-width ASCII (U+FF01..U+FF5E) and the ideographic space become ordinary characters. */
static void normalize_width(char *s)
{
	unsigned char *r = (unsigned char *)s, *w = r;
	while (*r) {
		if (r[0] == 0xEF && (r[1] == 0xBC || r[1] == 0xBD) && r[2]) {
			int c = ((r[1] & 0x3F) << 6 | (r[2] & 0x3F)) + 0xF000 - 0xFF01 + 0x21;
			if (c >= 0x21 && c <= 0x7E) {
				*w++ = c;
				r += 3;
				continue;
			}
		}
		if (r[0] == 0xE3 && r[1] == 0x80 && r[2] == 0x80) {
			*w++ = ' ';
			r += 3;
			continue;
		}
		*w++ = *r++;
	}
	*w = '\0';
}

jstring jstr(JNIEnv *env, const char *utf8)
{
	if (utf8 == NULL) return NULL;
	jsize n = strlen(utf8);
	jbyteArray bytes = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)utf8);
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	return (*env)->NewObject(env, cls, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

char *cstr(JNIEnv *env, jstring s)
{
	if (s == NULL) return strdup("");
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

void buf_add(Buf *b, const char *s, size_t n)
{
	if (b->len + n + 1 > b->cap) {
		b->cap = (b->len + n + 1) * 2;
		b->data = realloc(b->data, b->cap);
	}
	memcpy(b->data + b->len, s, n);
	b->len += n;
	b->data[b->len] = '\0';
}

void buf_str(Buf *b, const char *s)
{
	buf_add(b, s, strlen(s));
}

/* ---- the group ---- */

static int add_dic(const Dic *d)
{
	int i;
	for (i = 0; i < ndics; i++) {
		if (strcmp(dics[i].path, d->path) == 0 && dics[i].subbook == d->subbook) return 0;
	}
	dics = realloc(dics, sizeof(Dic) * (ndics + 1));
	dics[ndics++] = *d;
	return 1;
}

static void close_dic(Dic *d)
{
	if (d->type == T_SQL) {
		dsl_close(d);
	} else {
		eb_finalize_book(&d->book);
	}
}

/* Opens the book whose CATALOGS file is path, and adds subbook `only` or, with -1, all of them. */
static int add_eb(const char *path, int only)
{
	EB_Book probe;
	EB_Subbook_Code list[EB_MAX_SUBBOOKS];
	EB_Disc_Code disc;
	char dir[PATH_MAX], *slash;
	int i, count, added = 0;

	snprintf(dir, sizeof(dir), "%s", path);
	slash = strrchr(dir, '/');
	if (slash == NULL) return -1;
	*slash = '\0';
	eb_initialize_book(&probe);
	if (eb_bind(&probe, dir) != EB_SUCCESS || eb_subbook_list(&probe, list, &count) != EB_SUCCESS) {
		eb_finalize_book(&probe);
		return -1;
	}
	eb_disc_type(&probe, &disc);
	for (i = 0; i < count; i++) {
		Dic d;
		char title[EB_MAX_TITLE_LENGTH + 1], *utf;
		if (only >= 0 && i != only) continue;
		memset(&d, 0, sizeof(d));
		snprintf(d.path, sizeof(d.path), "%s", path);
		d.subbook = i;
		d.type = disc == EB_DISC_EPWING ? T_EPWING : T_EB;
		eb_subbook_directory2(&probe, list[i], d.dir);
		eb_subbook_title2(&probe, list[i], title);
		utf = to_utf8(title);
		snprintf(d.title, sizeof(d.title), "%s", utf ? utf : d.dir);
		free(utf);
		normalize_width(d.title);
		eb_initialize_book(&d.book);
		if (eb_bind(&d.book, dir) != EB_SUCCESS || eb_set_subbook(&d.book, list[i]) != EB_SUCCESS) {
			eb_finalize_book(&d.book);
			continue;
		}
		if (add_dic(&d)) {
			added++;
		} else {
			eb_finalize_book(&d.book);
		}
	}
	eb_finalize_book(&probe);
	return added;
}

static int has_suffix(const char *name, const char *suffix)
{
	size_t n = strlen(name), m = strlen(suffix);
	return n >= m && strcasecmp(name + n - m, suffix) == 0;
}

static int is_catalog(const char *name)
{
	return strcasecmp(name, "catalogs") == 0 || strcasecmp(name, "catalog") == 0;
}

/* Adds what path names: a CATALOGS file, a book's folder or a .ebd index. Returns -1 if none. */
static int add_catalog(const char *path, int subbook)
{
	struct stat st;
	char file[PATH_MAX];
	if (stat(path, &st) != 0) return -1;
	if (S_ISDIR(st.st_mode)) {
		DIR *d = opendir(path);
		struct dirent *e;
		int found = 0;
		while (d && (e = readdir(d)) != NULL) {
			if (is_catalog(e->d_name)) {
				snprintf(file, sizeof(file), "%s/%s", path, e->d_name);
				found = 1;
				break;
			}
		}
		if (d) closedir(d);
		return found ? add_eb(file, subbook) : -1;
	}
	if (has_suffix(path, ".ebd")) {
		Dic d;
		memset(&d, 0, sizeof(d));
		snprintf(d.path, sizeof(d.path), "%s", path);
		d.type = T_SQL;
		if (dsl_open(&d) != 0) return -1;
		if (!add_dic(&d)) {
			dsl_close(&d);
			return 0;
		}
		return 1;
	}
	return add_eb(path, subbook);
}

static int compare_names(const struct dirent **a, const struct dirent **b)
{
	return strcmp((*a)->d_name, (*b)->d_name);
}

/* Adds the books below a dictionary folder, three levels deep, in name order. */
static void scan(const char *dir, int depth)
{
	struct dirent **names;
	char path[PATH_MAX];
	struct stat st;
	int i, n;
	if (dir[0] == '\0' || depth > 3 || (n = scandir(dir, &names, NULL, compare_names)) < 0) return;
	for (i = 0; i < n; i++) {
		const char *name = names[i]->d_name;
		snprintf(path, sizeof(path), "%s/%s", dir, name);
		if (name[0] != '.' && stat(path, &st) == 0) {
			if (S_ISDIR(st.st_mode)) {
				scan(path, depth + 1);
			} else if (is_catalog(name) || has_suffix(name, ".ebd")) {
				add_catalog(path, -1);
			}
		}
		free(names[i]);
	}
	free(names);
}

/* A file in the data path's files folder. */
static void files_path(char *file, const char *name)
{
	snprintf(file, PATH_MAX, "%s/files/%s", data_path, name);
}

static void clear_hits(void)
{
	int i;
	for (i = 0; i < nhits; i++) free(hits[i].title);
	free(hits);
	hits = NULL;
	nhits = cur_hit = 0;
}

static void clear_group(void)
{
	int i;
	clear_hits();
	for (i = 0; i < ndics; i++) close_dic(&dics[i]);
	free(dics);
	dics = NULL;
	ndics = cur_dic = 0;
	read_dic = -1;
}

/* Loads the group file, one "path<TAB>subbook" line a dictionary. Returns 0 if there is none. */
static int load_group(const char *name)
{
	char file[PATH_MAX], line[PATH_MAX + 16];
	FILE *f;
	files_path(file, name);
	if ((f = fopen(file, "r")) == NULL) return 0;
	while (fgets(line, sizeof(line), f)) {
		char *tab = strchr(line, '\t');
		line[strcspn(line, "\r\n")] = '\0';
		if (tab == NULL) continue;
		*tab = '\0';
		add_catalog(line, atoi(tab + 1));
	}
	fclose(f);
	return 1;
}

static void save_group(const char *name)
{
	char file[PATH_MAX];
	FILE *f;
	int i;
	files_path(file, name);
	if ((f = fopen(file, "w")) == NULL) return;
	for (i = 0; i < ndics; i++) fprintf(f, "%s\t%d\n", dics[i].path, dics[i].subbook);
	fclose(f);
}

static void scan_folders(void)
{
	scan(dict_path, 0);
	scan(dict_path2, 0);
}

/* The group file's books as saved; a group with no file yet gets the books in the folders when
 * scan_new is set. Returns whether the group has a file. */
static int select_group(const char *name, int scan_new)
{
	int saved;
	clear_group();
	snprintf(group_name, sizeof(group_name), "%s", name);
	saved = load_group(name);
	if (!saved && scan_new) scan_folders();
	return saved;
}

static Dic *dic_at(int n)
{
	return (n >= 0 && n < ndics) ? &dics[n] : NULL;
}

/* ---- gaiji maps ---- */

static void clear_gaiji(void)
{
	int i;
	for (i = 0; i < ngaiji; i++) {
		free(gaiji_keys[i]);
		free(gaiji_values[i]);
	}
	free(gaiji_keys);
	free(gaiji_values);
	gaiji_keys = gaiji_values = NULL;
	ngaiji = 0;
}

/* A map file has "h<code><TAB>text" (narrow) and "z<code><TAB>text" (wide) lines in UTF-8. */
static void load_gaiji_map(const char *dir, const char *map)
{
	char file[PATH_MAX], line[512];
	FILE *f;
	files_path(file, map);
	if ((f = fopen(file, "r")) == NULL) return;
	while (fgets(line, sizeof(line), f)) {
		char *tab = strchr(line, '\t'), key[64];
		line[strcspn(line, "\r\n")] = '\0';
		if (tab == NULL || (line[0] != 'h' && line[0] != 'z')) continue;
		*tab = '\0';
		snprintf(key, sizeof(key), "%s %c %X", dir, line[0], (unsigned)strtoul(line + 1, NULL, 16));
		gaiji_keys = realloc(gaiji_keys, sizeof(char *) * (ngaiji + 1));
		gaiji_values = realloc(gaiji_values, sizeof(char *) * (ngaiji + 1));
		gaiji_keys[ngaiji] = strdup(key);
		gaiji_values[ngaiji++] = strdup(tab + 1);
	}
	fclose(f);
}

/* profile.ini (MS932, as Profile.java writes it): sections whose DICT names a book's directory. */
static void reload_profile(void)
{
	char file[PATH_MAX], line[1024], dir[256] = "", map[256] = "";
	FILE *f;
	clear_gaiji();
	files_path(file, "profile.ini");
	if ((f = fopen(file, "r")) == NULL) return;
	for (;;) {
		char *ok = fgets(line, sizeof(line), f);
		line[strcspn(line, "\r\n")] = '\0';
		if (ok == NULL || line[0] == '[') {
			if (dir[0] && map[0]) load_gaiji_map(dir, map);
			dir[0] = map[0] = '\0';
			if (ok == NULL) break;
		} else if (strncmp(line, "DICT=", 5) == 0) {
			snprintf(dir, sizeof(dir), "%s", line + 5);
		} else if (strncmp(line, "GAIJIMAP=", 9) == 0) {
			snprintf(map, sizeof(map), "%s", line + 9);
		}
	}
	fclose(f);
}

static const char *gaiji_text(Dic *d, char width, unsigned code)
{
	char key[64];
	int i;
	snprintf(key, sizeof(key), "%s %c %X", d->dir, width, code);
	for (i = 0; i < ngaiji; i++) {
		if (strcmp(gaiji_keys[i], key) == 0) return gaiji_values[i];
	}
	return NULL;
}

/* ---- text hooks: the container is the Dic being read ---- */

static EB_Error_Code hook_write(EB_Book *book, const char *s)
{
	return eb_write_text_string(book, s);
}

static EB_Error_Code hook_narrow(EB_Book *book, EB_Appendix *app, void *c, EB_Hook_Code code, int argc, const unsigned int *argv)
{
	switch (argv[0]) {
	case 0xA1F7: return hook_write(book, "&amp;");
	case 0xA1E3: return hook_write(book, "&lt;");
	case 0xA1E4: return hook_write(book, "&gt;");
	case 0xA1C9: return hook_write(book, "&quot;");
	}
	return eb_hook_euc_to_ascii(book, app, c, code, argc, argv);
}

static EB_Error_Code hook_tag(EB_Book *book, EB_Appendix *app, void *c, EB_Hook_Code code, int argc, const unsigned int *argv)
{
	switch (code) {
	case EB_HOOK_NEWLINE: return hook_write(book, "<BR>");
	case EB_HOOK_BEGIN_EMPHASIS: case EB_HOOK_BEGIN_KEYWORD: return hook_write(book, "<b>");
	case EB_HOOK_END_EMPHASIS: case EB_HOOK_END_KEYWORD: return hook_write(book, "</b>");
	case EB_HOOK_BEGIN_SUBSCRIPT: return hook_write(book, "<SUB>");
	case EB_HOOK_END_SUBSCRIPT: return hook_write(book, "</SUB>");
	case EB_HOOK_BEGIN_SUPERSCRIPT: return hook_write(book, "<sup>");
	case EB_HOOK_END_SUPERSCRIPT: return hook_write(book, "</sup>");
	case EB_HOOK_BEGIN_REFERENCE: return hook_write(book, "<a href=\"#ref\">");
	}
	return EB_SUCCESS;
}

/* Only the end of a reference carries its target; the link is finished in finish_links(). */
static EB_Error_Code hook_end_reference(EB_Book *book, EB_Appendix *app, void *c, EB_Hook_Code code, int argc, const unsigned int *argv)
{
	char s[64];
	snprintf(s, sizeof(s), "</a><!--ref:%X:%X-->", argv[1], argv[2]);
	return hook_write(book, s);
}

static EB_Error_Code hook_gaiji(EB_Book *book, EB_Appendix *app, void *c, EB_Hook_Code code, int argc, const unsigned int *argv)
{
	const char *text = gaiji_text((Dic *)c, code == EB_HOOK_NARROW_FONT ? 'h' : 'z', argv[0]);
	char *euc = text ? convert("UTF-8", "EUC-JP", text) : NULL;
	EB_Error_Code e = hook_write(book, euc ? euc : "\xA2\xAE");
	free(euc);
	return e;
}

/* Graphics and sounds met in a text; they are written out once the text has been read. */
typedef struct {
	EB_Hook_Code code;
	EB_Position start, end;
	char name[64];
} Media;
static Media media[64];
static int nmedia;

/* Writes the media of the last text to the data path's files folder. */
static void save_media(EB_Book *book)
{
	char file[PATH_MAX], data[8192];
	ssize_t n;
	int i;
	for (i = 0; i < nmedia; i++) {
		Media *m = &media[i];
		EB_Error_Code e = m->code == EB_HOOK_BEGIN_WAVE ? eb_set_binary_wave(book, &m->start, &m->end)
			: eb_set_binary_color_graphic(book, &m->start);
		FILE *f;
		files_path(file, m->name);
		if (e != EB_SUCCESS || (f = fopen(file, "wb")) == NULL) continue;
		while (eb_read_binary(book, sizeof(data), data, &n) == EB_SUCCESS && n > 0) fwrite(data, 1, n, f);
		fclose(f);
	}
	nmedia = 0;
}

static EB_Error_Code hook_media(EB_Book *book, EB_Appendix *app, void *c, EB_Hook_Code code, int argc, const unsigned int *argv)
{
	char s[256];
	Media *m = &media[nmedia < 64 ? nmedia++ : 63];
	m->code = code;
	m->start.page = argv[2];
	m->start.offset = argv[3];
	if (code == EB_HOOK_BEGIN_WAVE) {
		m->end.page = argv[4];
		m->end.offset = argv[5];
	}
	snprintf(m->name, sizeof(m->name), "%d_%X_%X.%s", (int)((Dic *)c - dics), m->start.page, m->start.offset,
		code == EB_HOOK_BEGIN_WAVE ? "wav" : code == EB_HOOK_BEGIN_COLOR_JPEG ? "jpg" : "bmp");
	if (code == EB_HOOK_BEGIN_WAVE) {
		snprintf(s, sizeof(s), "<a href=\"javascript:window.android.mediaPlayer('%s')\"><img src=\"sound.png\">", m->name);
	} else {
		snprintf(s, sizeof(s), "<a href=\"javascript:window.android.image('%s')\">", m->name);
	}
	return hook_write(book, s);
}

static EB_Error_Code hook_end_media(EB_Book *book, EB_Appendix *app, void *c, EB_Hook_Code code, int argc, const unsigned int *argv)
{
	return hook_write(book, "</a>");
}

/* Marks where a candidate starts, and where it ends with the page and offset of its submenu (0:0
 * for a leaf); candidate_text() makes the menu form of them. */
static EB_Error_Code hook_candidate(EB_Book *book, EB_Appendix *app, void *c, EB_Hook_Code code, int argc, const unsigned int *argv)
{
	char s[64];
	int group = code == EB_HOOK_END_CANDIDATE_GROUP;
	if (code == EB_HOOK_BEGIN_CANDIDATE) return hook_write(book, "\x01");
	snprintf(s, sizeof(s), "\x02%X:%X\x03", group ? argv[1] : 0, group ? argv[2] : 0);
	return hook_write(book, s);
}

static void init_hooks(void)
{
	static const EB_Hook html[] = {
		{EB_HOOK_NARROW_JISX0208, hook_narrow}, {EB_HOOK_NEWLINE, hook_tag},
		{EB_HOOK_BEGIN_EMPHASIS, hook_tag}, {EB_HOOK_END_EMPHASIS, hook_tag},
		{EB_HOOK_BEGIN_KEYWORD, hook_tag}, {EB_HOOK_END_KEYWORD, hook_tag},
		{EB_HOOK_BEGIN_SUBSCRIPT, hook_tag}, {EB_HOOK_END_SUBSCRIPT, hook_tag},
		{EB_HOOK_BEGIN_SUPERSCRIPT, hook_tag}, {EB_HOOK_END_SUPERSCRIPT, hook_tag},
		{EB_HOOK_BEGIN_REFERENCE, hook_tag}, {EB_HOOK_END_REFERENCE, hook_end_reference},
		{EB_HOOK_NARROW_FONT, hook_gaiji}, {EB_HOOK_WIDE_FONT, hook_gaiji},
		{EB_HOOK_BEGIN_COLOR_BMP, hook_media}, {EB_HOOK_BEGIN_COLOR_JPEG, hook_media},
		{EB_HOOK_END_COLOR_GRAPHIC, hook_end_media}, {EB_HOOK_BEGIN_WAVE, hook_media},
		{EB_HOOK_END_WAVE, hook_end_media}, {EB_HOOK_NULL, NULL}
	};
	static const EB_Hook heading[] = {
		{EB_HOOK_NARROW_FONT, hook_gaiji}, {EB_HOOK_WIDE_FONT, hook_gaiji}, {EB_HOOK_NULL, NULL}
	};
	static const EB_Hook candidate[] = {
		{EB_HOOK_BEGIN_CANDIDATE, hook_candidate}, {EB_HOOK_END_CANDIDATE_LEAF, hook_candidate},
		{EB_HOOK_END_CANDIDATE_GROUP, hook_candidate},
		{EB_HOOK_NARROW_FONT, hook_gaiji}, {EB_HOOK_WIDE_FONT, hook_gaiji}, {EB_HOOK_NULL, NULL}
	};
	eb_initialize_appendix(&appendix);
	eb_initialize_hookset(&html_hooks);
	eb_set_hooks(&html_hooks, html);
	eb_initialize_hookset(&heading_hooks);
	eb_set_hooks(&heading_hooks, heading);
	eb_initialize_hookset(&candidate_hooks);
	eb_set_hooks(&candidate_hooks, candidate);
}

/* Turns each <a href="#ref">..</a><!--ref:P:O--> into a link that calls jumpPage('P:O'). */
static char *finish_links(char *html)
{
	Buf out = {0};
	char *p = html, *a;
	while ((a = strstr(p, "<a href=\"#ref\">")) != NULL) {
		char *end = strstr(a, "</a><!--ref:");
		unsigned page, offs;
		if (end == NULL || sscanf(end, "</a><!--ref:%X:%X-->", &page, &offs) != 2) break;
		char link[96];
		buf_add(&out, p, a - p);
		snprintf(link, sizeof(link), "<a href=\"javascript:window.android.jumpPage('%X:%X')\">", page, offs);
		buf_str(&out, link);
		buf_add(&out, a + 15, end - (a + 15));
		buf_str(&out, "</a>");
		p = strstr(end, "-->") + 3;
	}
	buf_str(&out, p);
	free(html);
	return out.data;
}

/* Marks the last query in the text, outside tags, when highlighting is on. */
static char *mark_query(char *html)
{
	size_t n = strlen(last_query);
	Buf out = {0};
	char *p = html;
	int in_tag = 0;
	if (!highlight || n == 0) return html;
	while (*p) {
		if (*p == '<') in_tag = 1;
		if (!in_tag && strncasecmp(p, last_query, n) == 0) {
			buf_str(&out, "<span style=\"background-color:#FFFF66\">");
			buf_add(&out, p, n);
			buf_str(&out, "</span>");
			p += n;
			continue;
		}
		if (*p == '>') in_tag = 0;
		buf_add(&out, p++, 1);
	}
	free(html);
	return out.data ? out.data : strdup("");
}

/* Reads one text of an EB book at pos with hooks, as UTF-8. With next, the start of the text
 * after it is stored there (page 0 where there is none). */
static char *read_eb(Dic *d, EB_Position pos, EB_Hookset *hooks, EB_Position *next)
{
	Buf euc = {0};
	char chunk[8192];
	ssize_t n;
	nmedia = 0;
	if (eb_seek_text(&d->book, &pos) != EB_SUCCESS) return NULL;
	buf_str(&euc, "");
	while (euc.len < MAX_TEXT) {
		if (eb_read_text(&d->book, NULL, hooks, d, sizeof(chunk) - 1, chunk, &n) != EB_SUCCESS) break;
		buf_add(&euc, chunk, n);
		if (eb_is_text_stopped(&d->book)) break;
	}
	if (next != NULL && (eb_forward_text(&d->book, &appendix) != EB_SUCCESS || eb_tell_text(&d->book, next) != EB_SUCCESS)) {
		next->page = 0;
	}
	if (nmedia > 0) save_media(&d->book);
	char *utf = to_utf8(euc.data);
	free(euc.data);
	return utf;
}

/* The candidates at pos in the raw menu form that ComplexSearch.parseMenu reads as pairs: each
 * candidate's text, "]>", its submenu's page and offset as %08X:%04X (0 for a leaf) and "</MENU[",
 * with nothing between them. */
static char *candidate_text(Dic *d, EB_Position pos)
{
	char *raw = read_eb(d, pos, &candidate_hooks, NULL), *p = raw, *start, *end, addr[64];
	unsigned page, offs;
	Buf out = {0};
	if (raw == NULL) return NULL;
	buf_str(&out, "");
	while (p != NULL && (start = strchr(p, '\x01')) != NULL && (end = strchr(start, '\x02')) != NULL
			&& sscanf(end + 1, "%X:%X", &page, &offs) == 2) {
		buf_add(&out, start + 1, end - start - 1);
		snprintf(addr, sizeof(addr), "]>%08X:%04X</MENU[", page, offs);
		buf_str(&out, addr);
		p = strchr(end, '\x03');
	}
	free(raw);
	return out.data;
}

/* A text with its links finished, or NULL for an empty one. */
static char *nonempty(char *html)
{
	if (html != NULL && html[0] == '\0') {
		free(html);
		return NULL;
	}
	return html ? finish_links(html) : NULL;
}

/* The entry at pos as HTML; remembers it for next and previous. */
static char *entry_html(int dic, EB_Position pos)
{
	Dic *d = dic_at(dic);
	char *html;
	if (d == NULL) return NULL;
	if (d->type == T_SQL) return dsl_text(d, pos.page);
	html = read_eb(d, pos, &html_hooks, &next_pos);
	if (html == NULL) return NULL;
	read_dic = dic;
	read_pos = pos;
	at_hit = 0;
	if (next_pos.page == 0) {
		html = realloc(html, strlen(html) + sizeof(EOF_MARK));
		strcat(html, EOF_MARK);
	}
	return mark_query(finish_links(html));
}

static char *heading(Dic *d, EB_Position pos)
{
	Buf euc = {0};
	char chunk[1024];
	ssize_t n;
	buf_str(&euc, "");
	if (eb_seek_text(&d->book, &pos) == EB_SUCCESS) {
		while (eb_read_heading(&d->book, NULL, &heading_hooks, d, sizeof(chunk) - 1, chunk, &n) == EB_SUCCESS && n > 0) {
			buf_add(&euc, chunk, n);
		}
	}
	char *utf = to_utf8(euc.data);
	free(euc.data);
	return utf ? utf : strdup("");
}

/* ---- search ---- */

void add_hit(int dic, int page, int offs, char *title)
{
	int i;
	for (i = 0; i < nhits; i++) {
		if (hits[i].dic == dic && hits[i].page == page && hits[i].offs == offs) {
			free(title);
			return;
		}
	}
	hits = realloc(hits, sizeof(Hit) * (nhits + 1));
	hits[nhits].dic = dic;
	hits[nhits].page = page;
	hits[nhits].offs = offs;
	hits[nhits++].title = title;
}

static int have_method(Dic *d, int m)
{
	if (d == NULL) return 0;
	if (d->type == T_SQL) return dsl_have(d, m);
	switch (m) {
	case ST_SEARCH_WORD: case ST_SEARCH_INCREMENT: return eb_have_word_search(&d->book);
	case ST_SEARCH_ENDWORD: return eb_have_endword_search(&d->book);
	case ST_SEARCH_EXACT: return eb_have_exactword_search(&d->book);
	case ST_SEARCH_CROSS: return eb_have_cross_search(&d->book);
	case ST_SEARCH_KEYWORD: return eb_have_keyword_search(&d->book);
	case ST_SEARCH_MULTI: return eb_have_multi_search(&d->book);
	case ST_SEARCH_MENU: return eb_have_menu(&d->book);
	case ST_SEARCH_GRAPH_MENU: return eb_have_image_menu(&d->book);
	}
	return 0;
}

/* Collects the hits of a search just started on an EB book, up to the hit limit. */
static void collect_eb(int dic)
{
	EB_Hit list[64];
	int i, n;
	while (!stop_flag && nhits < max_hit && eb_hit_list(&dics[dic].book, 64, list, &n) == EB_SUCCESS && n > 0) {
		for (i = 0; i < n && nhits < max_hit; i++) {
			add_hit(dic, list[i].text.page, list[i].text.offset, heading(&dics[dic], list[i].heading));
		}
	}
}

static void search_dic(int dic, const char *euc, const char *utf)
{
	Dic *d = &dics[dic];
	if (d->type == T_SQL) {
		dsl_search(d, dic, method, utf, max_hit - nhits);
		return;
	}
	EB_Error_Code e = EB_ERR_NO_SUCH_SEARCH;
	if (method == ST_SEARCH_KEYWORD) {
		char *copy = strdup(euc), *words[EB_MAX_KEYWORDS + 1], *save;
		int n = 0;
		for (char *w = strtok_r(copy, " ", &save); w && n < EB_MAX_KEYWORDS; w = strtok_r(NULL, " ", &save)) words[n++] = w;
		words[n] = NULL;
		if (n > 0) e = eb_search_keyword(&d->book, (const char * const *)words);
		free(copy);
	} else if (method == ST_SEARCH_ENDWORD) {
		e = eb_search_endword(&d->book, euc);
	} else if (method == ST_SEARCH_EXACT) {
		e = eb_search_exactword(&d->book, euc);
	} else {
		e = eb_search_word(&d->book, euc);
	}
	if (e == EB_SUCCESS) collect_eb(dic);
}

/* Adds the hits of one form of the query. */
static void search_form(const char *query)
{
	char *euc = convert("UTF-8", "EUC-JP", query);
	int i;
	for (i = 0; i < ndics && nhits < max_hit && !stop_flag; i++) {
		if (!search_all && i != cur_dic) continue;
		if (dics[i].type == T_SQL || (euc != NULL && have_method(&dics[i], method))) search_dic(i, euc, query);
	}
	free(euc);
}

/* Hiragana rows in the order a i u e o, "" where a row has no such syllable; a y after a row's
 * consonant gives its i syllable with a small ya, yu or yo. The first row that fits is taken. */
static const char *const kana_rows[][6] = {
	{"k", "か", "き", "く", "け", "こ"}, {"sh", "しゃ", "し", "しゅ", "しぇ", "しょ"},
	{"s", "さ", "し", "す", "せ", "そ"}, {"ch", "ちゃ", "ち", "ちゅ", "ちぇ", "ちょ"},
	{"ts", "", "", "つ", "", ""}, {"t", "た", "ち", "つ", "て", "と"},
	{"n", "な", "に", "ぬ", "ね", "の"}, {"h", "は", "ひ", "ふ", "へ", "ほ"},
	{"f", "", "", "ふ", "", ""}, {"m", "ま", "み", "む", "め", "も"},
	{"y", "や", "", "ゆ", "", "よ"}, {"r", "ら", "り", "る", "れ", "ろ"},
	{"w", "わ", "", "", "", "を"}, {"g", "が", "ぎ", "ぐ", "げ", "ご"},
	{"j", "じゃ", "じ", "じゅ", "じぇ", "じょ"}, {"z", "ざ", "じ", "ず", "ぜ", "ぞ"},
	{"d", "だ", "ぢ", "づ", "で", "ど"}, {"b", "ば", "び", "ぶ", "べ", "ぼ"},
	{"p", "ぱ", "ぴ", "ぷ", "ぺ", "ぽ"}, {"", "あ", "い", "う", "え", "お"}
};

/* A query of Latin letters as hiragana, e.g. "nekko" as ねっこ; NULL for any other query. */
static char *romaji_to_kana(const char *query)
{
	static const char vowels[] = "aiueo", *const small_y[] = {"ゃ", "", "ゅ", "", "ょ"};
	char *in = strdup(query), *p;
	const char *const *row, *v;
	Buf out = {0};
	size_t i, n;
	int ok;
	for (p = in; *p; p++) *p = tolower((unsigned char)*p);
	buf_str(&out, "");
	for (p = in; isalpha((unsigned char)*p); ) {
		if (*p == 'n' && !(p[1] && strchr("aiueoy", p[1]))) {
			/* n before a consonant or at the end, and nn before one */
			p += (p[1] == 'n' && !(p[2] && strchr("aiueoy", p[2]))) ? 2 : 1;
			buf_str(&out, "ん");
			continue;
		}
		if (*p == p[1] && !strchr(vowels, *p)) {
			buf_str(&out, "っ");
			p++;
			continue;
		}
		for (i = 0; strncmp(p, kana_rows[i][0], n = strlen(kana_rows[i][0])) != 0; i++);
		row = kana_rows[i];
		p += n;
		if (n > 0 && p[0] == 'y' && p[1] && (v = strchr("auo", p[1])) != NULL && row[2][0]) {
			buf_str(&out, row[2]);
			buf_str(&out, small_y[strchr(vowels, *v) - vowels]);
			p += 2;
		} else if (*p && (v = strchr(vowels, *p)) != NULL && row[1 + (v - vowels)][0]) {
			buf_str(&out, row[1 + (v - vowels)]);
			p++;
		} else {
			break;
		}
	}
	ok = *p == '\0' && out.len > 0;
	free(in);
	if (!ok) {
		free(out.data);
		return NULL;
	}
	return out.data;
}

/* Searches the base forms of an English word by the common rules (cats, boxes, tries, tried,
 * walked, liked, running, making, bigger, biggest, happier) until one finds something. */
static void search_base_forms(const char *word)
{
	static const char *const rules[][2] = {
		{"ies", "y"}, {"ied", "y"}, {"ier", "y"}, {"iest", "y"}, {"es", ""}, {"s", ""},
		{"ed", ""}, {"ed", "e"}, {"ing", ""}, {"ing", "e"}, {"er", ""}, {"er", "e"}, {"est", ""}, {"est", "e"}
	};
	size_t i, len = strlen(word);
	char form[256];
	for (i = 0; i < sizeof(rules) / sizeof(rules[0]) && nhits == 0 && !stop_flag; i++) {
		size_t n = strlen(rules[i][0]), stem = len - n;
		if (len <= n + 1 || len >= sizeof(form) || strcasecmp(word + stem, rules[i][0]) != 0) continue;
		snprintf(form, sizeof(form), "%.*s%s", (int)stem, word, rules[i][1]);
		/* a doubled last consonant of the stem is one: running, bigger */
		if (!rules[i][1][0] && rules[i][0][n - 1] != 's' && stem > 2 && form[stem - 1] == form[stem - 2] && !strchr("aeiou", form[stem - 1])) {
			form[stem - 1] = '\0';
			search_form(form);
			form[stem - 1] = form[stem - 2];
		}
		if (nhits == 0) search_form(form);
	}
}

/* The query, as hiragana too with romakana, and when it finds nothing, with word inflection,
 * its base forms. */
static int search_word(const char *query)
{
	char *kana = romakana ? romaji_to_kana(query) : NULL;
	clear_hits();
	stop_flag = 0;
	snprintf(last_query, sizeof(last_query), "%s", query);
	search_form(query);
	if (kana != NULL) search_form(kana);
	if (word_inflect && nhits == 0) search_base_forms(query);
	free(kana);
	return nhits;
}

/* The links of a menu text become the hit list, titled with their captions. */
static int parse_menu(int dic, const char *html)
{
	const char *p = html;
	clear_hits();
	while (html && (p = strstr(p, "jumpPage('")) != NULL) {
		unsigned page, offs;
		const char *start = strstr(p, "\">"), *end = start ? strstr(start, "</a>") : NULL;
		if (end == NULL || sscanf(p, "jumpPage('%X:%X')", &page, &offs) != 2) break;
		Buf title = {0};
		int in_tag = 0;
		buf_str(&title, "");
		for (const char *c = start + 2; c < end; c++) {
			if (*c == '<') in_tag = 1;
			if (!in_tag) buf_add(&title, c, 1);
			if (*c == '>') in_tag = 0;
		}
		add_hit(dic, page, offs, title.data);
		p = end;
	}
	cur_hit = 0;
	at_hit = 1;
	return nhits;
}

static char *menu_html(int dic, int graphic)
{
	Dic *d = dic_at(dic);
	EB_Position pos;
	if (d == NULL || d->type == T_SQL) return NULL;
	if (graphic ? (!eb_have_image_menu(&d->book) || eb_image_menu(&d->book, &pos) != EB_SUCCESS)
		: (!eb_have_menu(&d->book) || eb_menu(&d->book, &pos) != EB_SUCCESS)) return NULL;
	return nonempty(read_eb(d, pos, &html_hooks, NULL));
}

/* ---- JNI ---- */

#define JNI(type, name) JNIEXPORT type JNICALL Java_info_lantador_ebpocketfree_Dictionary_##name
#define LOCKED(type, expr) { pthread_mutex_lock(&lock); type r_ = (expr); pthread_mutex_unlock(&lock); return r_; }

static jstring take(JNIEnv *env, char *s)
{
	jstring r = jstr(env, s);
	free(s);
	return r;
}

static void set_path(char *dst, JNIEnv *env, jstring path)
{
	char *s = cstr(env, path);
	snprintf(dst, PATH_MAX, "%s", s);
	free(s);
}

JNI(void, ebxInitializeDictionary)(JNIEnv *env, jobject thiz)
{
	eb_initialize_library();
	init_hooks();
}

JNI(void, ebxFinalizeDictionary)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	clear_group();
	clear_gaiji();
	eb_finalize_library();
	pthread_mutex_unlock(&lock);
}

JNI(jint, ebxSetDictionaryPath)(JNIEnv *env, jobject thiz, jstring path) { set_path(dict_path, env, path); return 0; }
JNI(jint, ebxSetDictionaryPath2)(JNIEnv *env, jobject thiz, jstring path) { set_path(dict_path2, env, path); return 0; }

JNI(void, ebxReloadProfile)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	reload_profile();
	pthread_mutex_unlock(&lock);
}

JNI(jint, ebxSetDataPath)(JNIEnv *env, jobject thiz, jstring path)
{
	set_path(data_path, env, path);
	Java_info_lantador_ebpocketfree_Dictionary_ebxReloadProfile(env, thiz);
	return 0;
}

/* The gaiji texts are read from the maps again. */
JNI(void, ebxClearGaijiCache)(JNIEnv *env, jobject thiz)
{
	Java_info_lantador_ebpocketfree_Dictionary_ebxReloadProfile(env, thiz);
}

JNI(jint, ebxSelectGroup)(JNIEnv *env, jobject thiz, jstring name, jboolean overwrite)
{
	char *s = cstr(env, name);
	pthread_mutex_lock(&lock);
	select_group(s, overwrite);
	int r = ndics;
	pthread_mutex_unlock(&lock);
	free(s);
	return r;
}

/* The group's books and the books in the folders; a group that has a file keeps them in it. */
JNI(jint, ebxReloadGroup)(JNIEnv *env, jobject thiz, jstring name)
{
	char *s = name ? cstr(env, name) : strdup(group_name);
	pthread_mutex_lock(&lock);
	int saved = select_group(s, 0);
	scan_folders();
	if (saved) save_group(s);
	int r = ndics;
	pthread_mutex_unlock(&lock);
	free(s);
	return r;
}

JNI(void, ebxSaveGroup)(JNIEnv *env, jobject thiz, jstring name)
{
	char *s = cstr(env, name);
	pthread_mutex_lock(&lock);
	save_group(s);
	pthread_mutex_unlock(&lock);
	free(s);
}

JNI(void, ebxPreOpen)(JNIEnv *env, jobject thiz)
{
	/* Every dictionary of the group is opened when the group is selected. */
}

JNI(jint, ebxGetDictionaryCount)(JNIEnv *env, jobject thiz) { return ndics; }

JNI(jint, ebxSelectDictionary)(JNIEnv *env, jobject thiz, jint n)
{
	if (dic_at(n) == NULL) return -1;
	cur_dic = n;
	item_selected = 0;
	return 0;
}

JNI(jstring, ebxGetDictionaryName)(JNIEnv *env, jobject thiz, jint n)
{
	return dic_at(n) ? jstr(env, dics[n].title) : NULL;
}

JNI(jstring, ebxGetDirName)(JNIEnv *env, jobject thiz, jint n)
{
	return dic_at(n) ? jstr(env, dics[n].dir) : NULL;
}

JNI(jstring, ebxGetCatalog)(JNIEnv *env, jobject thiz, jint n)
{
	return dic_at(n) ? jstr(env, dics[n].path) : NULL;
}

JNI(jint, ebxGetDocID)(JNIEnv *env, jobject thiz, jint n)
{
	return dic_at(n) ? dics[n].subbook : -1;
}

JNI(jint, ebxGetEBType)(JNIEnv *env, jobject thiz)
{
	return dic_at(cur_dic) ? dics[cur_dic].type : -1;
}

JNI(jint, ebxAddCatalog)(JNIEnv *env, jobject thiz, jstring path)
{
	char *s = cstr(env, path);
	pthread_mutex_lock(&lock);
	int r = add_catalog(s, -1);
	pthread_mutex_unlock(&lock);
	free(s);
	return r < 0 ? -1 : 0;
}

JNI(jint, ebxAddDictionary)(JNIEnv *env, jobject thiz, jstring path, jint type)
{
	return Java_info_lantador_ebpocketfree_Dictionary_ebxAddCatalog(env, thiz, path);
}

JNI(jint, ebxDelDictionary)(JNIEnv *env, jobject thiz, jint n)
{
	pthread_mutex_lock(&lock);
	if (dic_at(n) != NULL) {
		clear_hits();
		close_dic(&dics[n]);
		memmove(&dics[n], &dics[n + 1], sizeof(Dic) * (ndics - n - 1));
		ndics--;
		if (cur_dic >= ndics) cur_dic = 0;
		read_dic = -1;
	}
	pthread_mutex_unlock(&lock);
	return ndics;
}

JNI(void, ebxMoveDictionary)(JNIEnv *env, jobject thiz, jint from, jint to)
{
	pthread_mutex_lock(&lock);
	if (dic_at(from) != NULL && dic_at(to) != NULL) {
		Dic d = dics[from];
		clear_hits();
		if (from < to) memmove(&dics[from], &dics[from + 1], sizeof(Dic) * (to - from));
		else memmove(&dics[to + 1], &dics[to], sizeof(Dic) * (from - to));
		dics[to] = d;
		read_dic = -1;
	}
	pthread_mutex_unlock(&lock);
}

JNI(jint, ebxHaveSearchMethod)(JNIEnv *env, jobject thiz, jint dic, jint m) LOCKED(int, have_method(dic_at(dic), m))
JNI(jint, ebxSelectSearchMethod)(JNIEnv *env, jobject thiz, jint m) { method = m; return 0; }
JNI(jint, ebxSetMaxHit)(JNIEnv *env, jobject thiz, jint n) { max_hit = n; return 0; }
JNI(jint, ebxSetSearchAllDict)(JNIEnv *env, jobject thiz, jint v) { search_all = v; return 0; }
JNI(jint, ebxSetHighlight)(JNIEnv *env, jobject thiz, jint v) { highlight = v; return 0; }
JNI(jint, ebxSetRomakana)(JNIEnv *env, jobject thiz, jint v) { romakana = v; return 0; }
JNI(jint, ebxSetWordInflect)(JNIEnv *env, jobject thiz, jint v) { word_inflect = v; return 0; }
/* Setters for what changes nothing in the texts made here: the continuous page, incremental
 * search, PDIC and Wikipedia options, the font size and the bitmap colours (gaiji are written as
 * text, not drawn). */
#define UNUSED_SETTER(name) JNI(jint, name)(JNIEnv *env, jobject thiz, jint v) { return 0; }
UNUSED_SETTER(ebxSetContinuousMode)
UNUSED_SETTER(ebxSetIncrementalSearch)
UNUSED_SETTER(ebxSetUseUnicode)
UNUSED_SETTER(ebxSetPDicPhonetic)
UNUSED_SETTER(ebxSetUnaccentedString)
UNUSED_SETTER(ebxSetWikipedia)
UNUSED_SETTER(ebxSetFontSize)

JNI(void, ebxSetBMPColor)(JNIEnv *env, jobject thiz, jint a, jint b, jint c, jint d, jint e, jint f)
{
}

JNI(void, ebxStop)(JNIEnv *env, jobject thiz) { stop_flag = 1; }

JNI(jint, ebxSearchWord)(JNIEnv *env, jobject thiz, jstring query)
{
	char *s = cstr(env, query);
	pthread_mutex_lock(&lock);
	int r = search_word(s);
	pthread_mutex_unlock(&lock);
	free(s);
	return r;
}

JNI(jint, ebxGetCount)(JNIEnv *env, jobject thiz) { return nhits; }

JNI(jint, ebxSelectItem)(JNIEnv *env, jobject thiz, jint n)
{
	if (n < 0 || n >= nhits) return -1;
	cur_hit = n;
	at_hit = 1;
	item_selected = 1;
	return 0;
}

JNI(jstring, ebxGetTitle)(JNIEnv *env, jobject thiz) { return nhits ? jstr(env, hits[cur_hit].title) : NULL; }
JNI(jint, ebxGetDictionaryNumber)(JNIEnv *env, jobject thiz) { return (nhits && item_selected) ? hits[cur_hit].dic : cur_dic; }
JNI(jint, ebxGetCurrentDictionaryNumber)(JNIEnv *env, jobject thiz) { return nhits ? hits[cur_hit].dic : cur_dic; }
/* The selected hit's position, or after a text was read, that text's. */
JNI(jint, ebxGetPage)(JNIEnv *env, jobject thiz) { return (at_hit || read_dic < 0) ? (nhits ? hits[cur_hit].page : 0) : read_pos.page; }
JNI(jint, ebxGetOffs)(JNIEnv *env, jobject thiz) { return (at_hit || read_dic < 0) ? (nhits ? hits[cur_hit].offs : 0) : read_pos.offset; }

JNI(jint, ebxGetHitCount)(JNIEnv *env, jobject thiz, jint dic)
{
	int i, n = 0;
	for (i = 0; i < nhits; i++) if (hits[i].dic == dic) n++;
	return n;
}

static char *hit_text(void)
{
	EB_Position pos;
	if (nhits == 0) return NULL;
	pos.page = hits[cur_hit].page;
	pos.offset = hits[cur_hit].offs;
	return entry_html(hits[cur_hit].dic, pos);
}

JNI(jstring, ebxGetText)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	char *s = hit_text();
	pthread_mutex_unlock(&lock);
	return take(env, s);
}

JNI(jstring, ebxGetTextByAddr)(JNIEnv *env, jobject thiz, jint dic, jint page, jint offs)
{
	EB_Position pos = {page, offs};
	pthread_mutex_lock(&lock);
	char *s = entry_html(dic, pos);
	pthread_mutex_unlock(&lock);
	return take(env, s);
}

JNI(jstring, ebxGetRawTextByAddr)(JNIEnv *env, jobject thiz, jint dic, jint page, jint offs)
{
	EB_Position pos = {page, offs};
	Dic *d = dic_at(dic);
	pthread_mutex_lock(&lock);
	char *s = (d && d->type != T_SQL) ? candidate_text(d, pos) : NULL;
	pthread_mutex_unlock(&lock);
	return take(env, s);
}

JNI(jstring, ebxGetNextText)(JNIEnv *env, jobject thiz)
{
	char *s = NULL;
	pthread_mutex_lock(&lock);
	if (read_dic >= 0 && next_pos.page > 0) s = entry_html(read_dic, next_pos);
	pthread_mutex_unlock(&lock);
	return take(env, s);
}

JNI(jstring, ebxGetPrevText)(JNIEnv *env, jobject thiz)
{
	char *s = NULL;
	EB_Position pos;
	pthread_mutex_lock(&lock);
	if (read_dic >= 0) {
		Dic *d = &dics[read_dic];
		if (eb_seek_text(&d->book, &read_pos) == EB_SUCCESS && eb_backward_text(&d->book, &appendix) == EB_SUCCESS
				&& eb_tell_text(&d->book, &pos) == EB_SUCCESS) {
			s = entry_html(read_dic, pos);
		}
	}
	pthread_mutex_unlock(&lock);
	return take(env, s);
}

JNI(jstring, ebxGetMenu)(JNIEnv *env, jobject thiz, jint dic)
{
	pthread_mutex_lock(&lock);
	char *s = menu_html(dic, 0);
	pthread_mutex_unlock(&lock);
	return take(env, s);
}

JNI(jstring, ebxGetGraphicMenu)(JNIEnv *env, jobject thiz, jint dic)
{
	pthread_mutex_lock(&lock);
	char *s = menu_html(dic, 1);
	pthread_mutex_unlock(&lock);
	return take(env, s);
}

JNI(jint, ebxParseMenu)(JNIEnv *env, jobject thiz, jint dic)
{
	pthread_mutex_lock(&lock);
	char *s = menu_html(dic, 0);
	int r = parse_menu(dic, s);
	pthread_mutex_unlock(&lock);
	free(s);
	return r;
}

JNI(jstring, ebxGetCopyright)(JNIEnv *env, jobject thiz, jint dic)
{
	Dic *d = dic_at(dic);
	EB_Position pos;
	char *s = NULL;
	pthread_mutex_lock(&lock);
	if (d && d->type == T_SQL) {
		s = dsl_copyright(d);
	} else if (d && eb_have_copyright(&d->book) && eb_copyright(&d->book, &pos) == EB_SUCCESS) {
		s = nonempty(read_eb(d, pos, &html_hooks, NULL));
	}
	pthread_mutex_unlock(&lock);
	return take(env, s);
}

/* An entry of the selected DSL dictionary by its headword (WordFragment.jumpById). */
JNI(jint, ebxSearchByID)(JNIEnv *env, jobject thiz, jstring id)
{
	char *s = cstr(env, id);
	Dic *d = dic_at(cur_dic);
	pthread_mutex_lock(&lock);
	int r = (d && d->type == T_SQL) ? dsl_find(d, s) : -1;
	pthread_mutex_unlock(&lock);
	free(s);
	return r;
}

JNI(jstring, ebxGetTextByRowId)(JNIEnv *env, jobject thiz, jint id)
{
	Dic *d = dic_at(cur_dic);
	pthread_mutex_lock(&lock);
	char *s = (d && d->type == T_SQL) ? dsl_text(d, id) : NULL;
	pthread_mutex_unlock(&lock);
	return take(env, s);
}

/* ---- complex (multi) search ---- */

static Dic *multi_dic(int dic)
{
	Dic *d = dic_at(dic);
	return (d && d->type != T_SQL && eb_have_multi_search(&d->book)) ? d : NULL;
}

JNI(jint, ebxComplexCount)(JNIEnv *env, jobject thiz, jint dic)
{
	EB_Multi_Search_Code list[EB_MAX_MULTI_SEARCHES];
	int n = 0;
	Dic *d = multi_dic(dic);
	if (d == NULL || eb_multi_search_list(&d->book, list, &n) != EB_SUCCESS) return 0;
	return n;
}

JNI(jstring, ebxComplexTitle)(JNIEnv *env, jobject thiz, jint dic, jint i)
{
	char title[EB_MAX_MULTI_TITLE_LENGTH + 1];
	Dic *d = multi_dic(dic);
	if (d == NULL || eb_multi_title(&d->book, i, title) != EB_SUCCESS) return jstr(env, "");
	return take(env, to_utf8(title));
}

JNI(jint, ebxComplexItemCount)(JNIEnv *env, jobject thiz, jint dic, jint i)
{
	int n = 0;
	Dic *d = multi_dic(dic);
	if (d == NULL || eb_multi_entry_count(&d->book, i, &n) != EB_SUCCESS) return 0;
	return n;
}

JNI(jstring, ebxComplexItemTitle)(JNIEnv *env, jobject thiz, jint dic, jint i, jint j)
{
	char label[EB_MAX_MULTI_LABEL_LENGTH + 1];
	Dic *d = multi_dic(dic);
	if (d == NULL || eb_multi_entry_label(&d->book, i, j, label) != EB_SUCCESS) return jstr(env, "");
	return take(env, to_utf8(label));
}

/* The candidates of an entry in the raw menu form that ComplexSearch.parseMenu reads. */
JNI(jstring, ebxComplexCandidate)(JNIEnv *env, jobject thiz, jint dic, jint i, jint j)
{
	EB_Position pos;
	char *s = NULL;
	Dic *d = multi_dic(dic);
	pthread_mutex_lock(&lock);
	if (d && eb_multi_entry_have_candidates(&d->book, i, j) && eb_multi_entry_candidates(&d->book, i, j, &pos) == EB_SUCCESS) {
		s = candidate_text(d, pos);
	}
	pthread_mutex_unlock(&lock);
	return take(env, s);
}

JNI(jint, ebxComplexSearch)(JNIEnv *env, jobject thiz, jint dic, jint i, jstring k1, jstring k2, jstring k3, jstring k4, jstring k5)
{
	jstring keys[5] = {k1, k2, k3, k4, k5};
	char *words[EB_MAX_MULTI_ENTRIES + 1];
	int j, n = 0;
	Dic *d = multi_dic(dic);
	pthread_mutex_lock(&lock);
	clear_hits();
	stop_flag = 0;
	last_query[0] = '\0';
	if (d != NULL && eb_multi_entry_count(&d->book, i, &n) == EB_SUCCESS) {
		for (j = 0; j < n && j < 5; j++) {
			char *s = cstr(env, keys[j]);
			words[j] = convert("UTF-8", "EUC-JP", s);
			free(s);
			if (words[j] == NULL) words[j] = strdup("");
		}
		words[j] = NULL;
		if (eb_search_multi(&d->book, i, (const char * const *)words) == EB_SUCCESS) collect_eb(dic);
		while (j-- > 0) free(words[j]);
	}
	pthread_mutex_unlock(&lock);
	return nhits;
}
