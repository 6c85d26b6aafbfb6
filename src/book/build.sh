#!/bin/sh
# Builds an EPWING book with Debian's FreePWING from a source in the format of fpwbook.pl.
# Usage: build.sh SOURCE OUTDIR DIRECTORY TITLE [ZIP]
# The book goes to OUTDIR (CATALOGS and DIRECTORY/DATA/HONMON). With ZIP, HONMON is compressed
# with ebzip at level 0 into HONMON.EBZ. A colour graphic "figure" (a solid BMP) and a sound
# "chime" (a silent WAV) are generated for [img figure] and [snd chime], and a gaiji for [gaiji mark].
set -e
src=$(realpath "$1") out=$(realpath -m "$2") dir=$3 title=$4 here=$(dirname "$(realpath "$0")")
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cd "$work"
# A 4x4 24-bit BMP, one colour, and a WAV of 0.1 s of silence (8 kHz, 8 bit, mono).
perl -e 'print pack("A2 V v v V V V V v v V V V V V V", "BM", 54 + 48, 0, 0, 54, 40, 4, 4, 1, 24, 0, 48, 2835, 2835, 0, 0), pack("C3", 0x40, 0x80, 0xc0) x 16' > figure.bmp
perl -e 'print pack("A4 V A4 A4 V v v V V v v A4 V", "RIFF", 36 + 800, "WAVE", "fmt ", 16, 1, 1, 8000, 8000, 1, 8, "data", 800), chr(128) x 800' > chime.wav
# A full-width gaiji "mark" for [gaiji mark]: a solid 16x16 bitmap.
perl -e 'print "#define mark16_width 16\n#define mark16_height 16\nstatic unsigned char mark16_bits[] = {\n", join(",", ("0xff") x 32), "};\n"' > mark16.xbm
echo "mark mark16.xbm" > fullchar.txt
echo "figure figure.bmp" > cgraphs.txt
echo "chime chime.wav" > sounds.txt
# catalogs.txt is EUC-JP with a full-width title.
perl -CS -e 'my $t = shift; $t =~ tr/!-~/\x{ff01}-\x{ff5e}/; $t =~ s/ /\x{3000}/g;
	binmode(STDOUT, ":encoding(euc-jp)");
	print "[Catalog]\nFileName = catalogs\nType = EPWING1\nBooks = 1\n\n[Book]\nTitle = \"$t\"\nBookType = 6001\nDirectory = \"$ARGV[0]\"\n"' "$title" "$dir" > catalogs.txt
cat > Makefile <<MAKE
FPWPARSER = $here/fpwbook.pl
FPWPARSERFLAGS = $src
SOURCES = $src
CGRAPHS = cgraphs.txt
SOUNDS = sounds.txt
FULLCHARS = fullchar.txt
DIR = $(echo "$dir" | tr 'A-Z' 'a-z')
include fpwutils.mk
MAKE
fpwmake > build.log 2>&1 && fpwmake catalogs >> build.log 2>&1 && fpwmake INSTALLDIR=book install >> build.log 2>&1 || { cat build.log; exit 1; }
rm -rf "$out"
mkdir -p "$out"
lower=$(echo "$dir" | tr 'A-Z' 'a-z')
cp book/"$lower"/catalogs "$out"/CATALOGS
mkdir -p "$out/$dir/DATA"
if [ -n "$5" ]; then
	touch -d 2020-01-01 book/"$lower"/"$lower"/data/honmon
	mkdir z
	ebzip -q -k -f -l 0 -o z book/"$lower"
	cp z/"$lower"/data/honmon.ebz "$out/$dir/DATA/HONMON.EBZ"
else
	cp book/"$lower"/"$lower"/data/honmon "$out/$dir/DATA/HONMON"
fi
