/*
 * Preference holding a folder path that the user picks with FileListDialog2 in directory mode and
 * then confirms in this preference's own dialog, whose message carries the chosen path. On OK that
 * message is stored under the preference key and the summary is redrawn. The start value is the
 * XML defaultValue attribute, or else the Settings dictionary path matching key DictPath or
 * DictPath2.
 */
package info.lantador.ebpocketfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

/**
 * フォルダ選択ダイアログ付きのプリファレンス
 */
public class FolderSelectPreference extends DialogPreference
							implements FileListDialog2.onFileListDialogListener{
	/** デフォルトパス */
	private String	_defaultPath = "";
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 * @param attrs 属性セット
	 */
	public FolderSelectPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute is read with a null namespace, so it matches a plain defaultValue
		// attribute in the layout XML.
		String def = attrs.getAttributeValue( null, "defaultValue") ;
		if( def == null ) {
			String key = this.getKey();
			if( key.compareTo("DictPath") == 0 ) {
				_defaultPath = Settings.getDictPath(context);
			} else
			if( key.compareTo("DictPath2") == 0 ) {
				_defaultPath = Settings.getDictPath2(context);
			}
		} else
			_defaultPath = def;
	}

	/**
	 * ビューをバインドする際に呼び出される
	 */
    @Override  
    protected void onBindView( View view ) {
    	
        // The stored value replaces the default, so both the summary and the folder the picker
        // opens at follow the last saved path.
        SharedPreferences prefs = getSharedPreferences() ;
        if( prefs != null )
        	_defaultPath = prefs.getString( this.getKey(), _defaultPath) ;
        setSummary( _defaultPath );
        super.onBindView( view ) ;
    }
	
    /**
     * クリック時の応答
     */
	@Override
	protected void onClick() {
		FileListDialog2 flt = new FileListDialog2(this.getContext());
		flt.setOnFileListDialogListener(this);
		flt.setDirectorySelect(true);
		File sf = new File( _defaultPath );
		// The current path is passed as both arguments of show, so the picker opens at the saved
		// folder.
		flt.show( sf.getPath(), sf.getPath() );
	}

	/** ファイルリストダイアログのイベントインタフェース */
	@Override
	public void onClickFileList(File file) {
		// The picked path becomes the confirmation dialog's message; a null file gives an empty
		// message, which is what OK would then store.
		if( file == null ) {
            setDialogMessage( "" );
			showDialog( null );
		} else {
            setDialogMessage( file.getAbsolutePath() );
			showDialog( null );
		}
	}
	
	@Override
	protected void onDialogClosed( boolean positiveResult )
	{
	    super.onDialogClosed( positiveResult );

	    // Return if change was cancelled
	    if( !positiveResult )
	    {
	        return;
	    }
	 
	    // Persist current value
	    SharedPreferences.Editor editor = getEditor();
	    // The saved value is the dialog message, that is the path set in onClickFileList.
	    editor.putString( this.getKey(), (String)this.getDialogMessage());
	    editor.commit();

	    // Notify activity about changes (to update preference summary line)
	    notifyChanged();
	} 
}
