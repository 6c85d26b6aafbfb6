/*
 * Feeds a list of Dictionary.Word results to a list view. Rows whose word starts with "----" are
 * drawn as non-clickable headers that show the dictionary name, and the rest as single-line
 * entries. Entry rows render the word as HTML with inline images from local files, except for web
 * dictionary rows, which show only the dictionary name. Rows use two view types, so headers and
 * entries are recycled separately. A tap on an entry hides the keyboard, focuses the host's list
 * and asks the host to open the word; the host must be an EBPocket, because the constructor casts
 * the context to it.
 */
package info.lantador.ebpocketfree;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class WordAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener {
	private List<Dictionary.Word> mWords;
	private EBPocket savedContext = null;
	/**
	 * Position of the last tapped entry; -1 means none, and setItems resets it because positions
	 * refer to the old list.
	 */
	private int mShownCheckPosition = -1;
	private final LayoutInflater mInflater;

	public WordAdapter (Context context) {
		super();
		savedContext = (EBPocket)context;
		// Starts empty, so getCount is 0 until setItems is called.
		mWords = Collections.emptyList();
		mInflater = (LayoutInflater) savedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItems(List<Dictionary.Word> words) {
		mWords = words;
		mShownCheckPosition = -1;
	}

	@Override
	public int getCount() {
		return mWords.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null, which isEnabled treats as a clickable row.
		if (position < mWords.size())
			return mWords.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
		
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // A recycled view only ever comes from the same view type (see getItemViewType), so a
        // header never reuses an entry's styling and an entry never reuses a header's.
        TextView view = convertView != null ? (TextView) convertView : createView(parent);
        Dictionary.Word word = mWords.get(position);
        if (!isEnabled(position)) {
            view.setMinimumHeight(24);
            view.setText(word.dictionaryName);
            view.setBackgroundResource(R.drawable.gradient_header);
            view.setTextColor(Color.WHITE);
            view.setTextSize(16);
            view.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            bindView(view, word);
        }
        return view;
    }

	/**
	 * Font size and typeface are read from Settings only here, when a row is first created;
	 * recycled rows keep whatever they were built with.
	 */
	private TextView createView(ViewGroup parent) {
		TextView view = (TextView) mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        EBPocket ctx = savedContext;
        final Integer fontSize = Settings.getTitleFontSize(ctx);
        view.setMinimumHeight(32);
        view.setSingleLine();
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setTextSize(fontSize);
        
        String path = Settings.getCustomFont(ctx);
        if (path != null && path.length() > 0) {
	        // "(Serif)" selects the built-in serif face; any other non-empty value is taken as a
	        // font file name under the app's files directory.
	        if (path.compareTo("(Serif)") == 0) {
	        	view.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
	        } else {
	    		path = ctx.getFilesDir().getAbsolutePath() + "/" + path;
	    		view.setTypeface(Typeface.createFromFile(path));
	        }
        }

		return view;
	}

    private void bindView(TextView view, final Dictionary.Word word) {
        // Web dictionary results are shown by their dictionary name instead of HTML.
        if (word.dictionaryNumber >= WebDictionary.WEB_DICTIONARY_BASE) {
            view.setText(word.dictionaryName);
        } else {
            view.setText(Html.fromHtml(word.word
                    , new Html.ImageGetter() {
                public Drawable getDrawable(String source) {
                    Drawable draw = Drawable.createFromPath(source.replaceAll("file://", ""));
                    if (draw != null) {
                        // An integer scale factor grows images to roughly the text height. With a
                        // text size of 48 and a 16-pixel image the factor is 3, so the bounds are
                        // three times the image size. With a text size of 20 the factor is 1, and
                        // an image taller than the text also stays at 1.
                        int x = (int) (view.getTextSize() / draw.getIntrinsicHeight());
                        if (x < 1)
                            x = 1;
                        draw.setBounds(0, 0, draw.getIntrinsicWidth() * x, draw.getIntrinsicHeight() * x);
                    }
                    return draw;
                }
            }, null));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is an entry and type 1 is a header; getViewTypeCount must cover both values.
        return isEnabled(position) ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps on headers are ignored.
		if (!isEnabled(position)) return;
		mShownCheckPosition = position;
		Dictionary.Word w = mWords.get(position);
		
		savedContext.hideIME();
		savedContext.mListView.requestFocus();

		savedContext.launchWord(w, 0);
	}
	
	/**
	 * A row is a header only when its word is non-null and starts with "----"; missing items and
	 * null words count as entries.
	 */
	public boolean isEnabled(int position) {
		Object obItem = getItem(position);
        if (obItem == null) {
            return true;
        } else if (((Dictionary.Word)obItem).word == null) {
			return true;
		} else {
			return !((Dictionary.Word)obItem).word.startsWith("----");
        }
	}
}
