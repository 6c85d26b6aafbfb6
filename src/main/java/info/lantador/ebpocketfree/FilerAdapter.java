/*
 * Builds each row of a file-browser list from FileItem entries: a folder or file icon, the name,
 * and a second line with the modification date plus either a count of visible children for folders
 * or a size in KB or MB for files. Folder children are counted either through a document-tree
 * query when the item carries a document (item.item) or through java.io.File under the last folder
 * from Settings. The checkbox image follows the item's checked state and is hidden for the ".."
 * entry. SetChecked changes one item and its already shown row without rebuilding the list.
 */
package info.lantador.ebpocketfree;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * ファイラ リスト用の汎用データアダプタ
 */
public class FilerAdapter extends ArrayAdapter {
	/** リスト */
	private List	<FileItem> items;
	/** inflater */
	private	LayoutInflater	inflater;
	/** リソースID */
	private int	resId;

	// ViewHolder(ListView高速化のため)
	static class ViewHolder {
	    /**
	     * Widgets of one row, found once when the row is inflated and then reused through the
	     * view's tag; checkbox is an ImageView that swaps between checked and unchecked drawables.
	     */
	    TextView appInfoText1;
		TextView appInfoText2;
	    ImageView appInfoImage;
		ImageView checkbox;
	}

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param textViewResourceId リソースID
	 * @param objects リスト
	 */
	public FilerAdapter(Context context, int textViewResourceId, List<FileItem> objects) {
		super(context, textViewResourceId, objects);
		// The list and layout id are kept so getView can read items by position and inflate new
		// rows.
		items = objects;
		resId = textViewResourceId;
        inflater = LayoutInflater.from(context);
	}

	/**
	 * リストの行のビューを編集する
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View	view;
		String	path;
		ViewHolder viewHolder;

		// Only used for items without a document, to build the child folder's path from the
		// current folder and the file name.
		path = Settings.getLastFolder(this.getContext());
		
		FileItem item = items.get(position);
		final boolean isDirectory = item.isDirectory;
		final long lastModified = item.lastModified;
		final long fileSize = item.size;

        // A recycled row already holds its ViewHolder in its tag, so only a fresh row needs
        // inflating and lookups.
        if (convertView == null) {
            view = inflater.inflate(resId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.appInfoText1 = (TextView)view.findViewById(R.id.list_row_text1);
            viewHolder.appInfoText2 = (TextView)view.findViewById(R.id.list_row_text2);
            viewHolder.appInfoImage = (ImageView)view.findViewById(R.id.cell_image);
			viewHolder.checkbox     = (ImageView)view.findViewById(R.id.checkbox);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder)view.getTag();
        }

		// リストの各行にアイコンの表示
		if (isDirectory) {
			viewHolder.appInfoImage.setImageResource(R.drawable.folder2);
		} else {
			viewHolder.appInfoImage.setImageResource(R.drawable.file);
		}

		final String fileName = item.filename;
		String line1  = fileName;

		// The trailing "/" is added only for document-tree folders (item.item set); plain File
		// folders keep their bare name.
		if (isDirectory && item.item != null && item.filename != "..") {
			line1 = fileName + "/";
		}
		viewHolder.appInfoText1.setText(line1);

		String line2 = "";
		// A lastModified of 0 is taken as unknown, and the date is left out; otherwise line2
		// starts with a space then the date as yyyy-MM-dd.
		if (lastModified != 0) {
			SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
			line2 = " " + sdf.format (lastModified);
		}
		if (isDirectory) {
			if (item.item != null) {
				/* フォルダ内の要素数を数える */
				if (item.filename != "..") {
					// Builds the URI listing the direct children of this folder's document inside
					// its tree; only the display name column is requested.
					Uri childUri = DocumentsContract.buildChildDocumentsUriUsingTree(item.item.getUri(), DocumentsContract.getDocumentId(item.item.getUri()));
					Cursor query = null;
					int  elements = 0;
					final String cols[] = new String[] { DocumentsContract.Document.COLUMN_DISPLAY_NAME};
					query = this.getContext().getContentResolver().query(childUri, cols, null, null, null, null);
					try {
						if( query != null && query.moveToFirst() ) {
							do {
								String name = query.getString(query.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME));
								// Hidden names are skipped, so children "a.txt", ".nomedia" and
								// "b" give elements 2, shown as " (2)".
								if (name.startsWith(".")) {
									continue;
								} else {
									elements++;
								}
							} while( query.moveToNext() );
						}
					} finally {
						// The cursor is closed in finally, so it is released even if reading a row
						// throws.
						if (query != null)
							query.close();
					}
					line2 += " (" + String.format("%d", elements) + ")";
				}
			} else if (item.filename.length() > 0 && !item.filename.startsWith(".")) {
				// list() gives null when the path is not a readable folder, and then no count is
				// appended.
				String list[] = (new File(path + "/" + item.filename)).list();
				if (list != null) {
					int elements = 0;
					for (int i = 0; i < list.length; i++) {
						if (list[i].startsWith(".")) {
							continue;
						} else {
							elements++;
						}
					}
					line2 += " (" + String.format("%d", elements) + ")";
				}
			}
		} else {
			if (fileSize != 0) {
				// Under 1 MiB the size is shown in KB, otherwise in MB: 1536 bytes gives "1.5 KB",
				// 3145728 gives "3.0 MB"; a size of 0 shows nothing.
				if (fileSize < (1024 * 1024)) {
					float fsk = fileSize / 1024f;
					line2 += "   " + String.format("%.1f ", fsk) + "KB";
				} else {
					float fsk = fileSize / (1024f * 1024f);
					line2 += "   " + String.format("%.1f ", fsk) + "MB";
				}
			}
		}

		viewHolder.appInfoText2.setText(line2);

		int fontcolor;
		// Both text lines share one colour, light gray in night mode and dark gray otherwise.
		if( EBPocket.isNightMode() == true )
			fontcolor = Color.LTGRAY;
		else
			fontcolor = Color.DKGRAY;
		viewHolder.appInfoText1.setTextColor( fontcolor );
		viewHolder.appInfoText2.setTextColor( fontcolor );

		// The ".." row hides its checkbox, but the image is still reset so a recycled row does not
		// keep a checked drawable.
		if (item.filename.equals("..")) {
			viewHolder.checkbox.setVisibility(View.INVISIBLE);
			viewHolder.checkbox.setImageResource(R.drawable.ic_action_unchecked);
		} else {
			viewHolder.checkbox.setVisibility(View.VISIBLE);
			if (item.getChecked()) {
				viewHolder.checkbox.setImageResource(R.drawable.ic_action_checked);
			} else {
				viewHolder.checkbox.setImageResource(R.drawable.ic_action_unchecked);
			}
		}
		return view;
	}
	
	/**
	 * リストのチェック状態を変える
	 * @param position ポジション
	 * @param view ビュー
	 * @param checked 設定する真偽値
	 */
	
	public	void	SetChecked(int position, View view, boolean checked) {
		// view must be a row built by getView, since its tag is read as a ViewHolder; when view is
		// null the method returns before the item's checked state is changed.
		FileItem	item = items.get(position);
		ViewHolder viewHolder;
		
		if( view == null )
			return;
		viewHolder = (ViewHolder) view.getTag();
		item.setChecked(checked);
		if (item.filename.equals("..")) {
			viewHolder.checkbox.setVisibility(View.INVISIBLE);
			viewHolder.checkbox.setImageResource(R.drawable.ic_action_unchecked);
		} else {
			viewHolder.checkbox.setVisibility(View.VISIBLE);
			if (checked) {
				viewHolder.checkbox.setImageResource(R.drawable.ic_action_checked);
			} else {
				viewHolder.checkbox.setImageResource(R.drawable.ic_action_unchecked);
			}
		}
	}
}
