#!/usr/bin/perl
# FreePWING parser for the books of this project: the bundled EDICT2 book and the test books.
# Source (UTF-8), one directive per line:
#   %entry TAG       a new entry with a reference tag
#   = HEADING        its heading
#   + WORD           a key for word, endword and exact search
#   ? WORD           a key for keyword search
#   %menu            the lines that follow make the menu
#   %copyright       the lines that follow make the copyright text
#   # ...            a comment
# Other lines are text. In text, [b]..[/b] is emphasis, [ref TAG]..[/ref] a reference,
# [img NAME]..[/img] a colour graphic, [snd NAME]..[/snd] a sound and [gaiji NAME] a full-width gaiji.
use FreePWING::FPWUtils::FPWParser;
use Encode;

initialize_fpwparser('text' => \$text, 'heading' => \$heading, 'word2' => \$word2,
	'keyword' => \$keyword, 'menu' => \$menu, 'copyright' => \$copyright);

my $out = $text;
my $opened = 0;

sub euc { return encode('euc-jp', $_[0]); }
sub check { $_[0] || die "$0: " . $out->error_message() . "\n"; }

sub add_line {
	my ($line) = @_;
	foreach my $part (split(/(\[[^\]]*\])/, $line)) {
		if ($part =~ /^\[b\]$/) { check($out->add_emphasis_start()); }
		elsif ($part =~ /^\[\/b\]$/) { check($out->add_emphasis_end()); }
		elsif ($part =~ /^\[ref (\S+)\]$/) { $ref = $1; check($out->add_reference_start()); }
		elsif ($part =~ /^\[\/ref\]$/) { check($out->add_reference_end($ref)); }
		elsif ($part =~ /^\[img (\S+)\]$/) { check($out->add_color_graphic_start($1)); }
		elsif ($part =~ /^\[\/img\]$/) { check($out->add_color_graphic_end()); }
		elsif ($part =~ /^\[snd (\S+)\]$/) { check($out->add_sound_start($1)); }
		elsif ($part =~ /^\[\/snd\]$/) { check($out->add_sound_end()); }
		elsif ($part =~ /^\[gaiji (\S+)\]$/) { check($out->add_full_user_character($1)); }
		elsif (length($part) > 0) { check($out->add_text(euc($part))); }
	}
	check($out->add_newline());
}

open(SRC, '<:encoding(UTF-8)', $ARGV[0]) || die "$0: $ARGV[0]: $!\n";
while (my $line = <SRC>) {
	chomp($line);
	next if ($line =~ /^#/);
	if ($line =~ /^%entry (\S+)/) {
		$out = $text;
		check($text->new_entry());
		check($text->add_entry_tag($1));
		check($heading->new_entry());
	} elsif ($line =~ /^%(menu|copyright)$/) {
		$out = ($1 eq 'menu') ? $menu : $copyright;
		check($out->new_context());
	} elsif ($line =~ /^= (.*)/) {
		check($heading->add_text(euc($1)));
		check($text->add_keyword_start());
		check($text->add_text(euc($1)));
		check($text->add_keyword_end());
		check($text->add_newline());
	} elsif ($line =~ /^([+?]) (.*)/) {
		my $index = ($1 eq '+') ? $word2 : $keyword;
		check($index->add_entry(euc($2), $heading->entry_position(), $text->entry_position()));
	} else {
		add_line($line);
	}
}
close(SRC);

finalize_fpwparser('text' => \$text, 'heading' => \$heading, 'word2' => \$word2,
	'keyword' => \$keyword, 'menu' => \$menu, 'copyright' => \$copyright);
