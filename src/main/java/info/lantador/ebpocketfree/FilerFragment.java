/*
 * Lists one local directory and lets the user browse it, select entries, and copy, move, delete,
 * rename or create them, or import a folder picked through the system document picker. fillList
 * rebuilds the shared item list from m_strDirPath, sorts it with MyComparator and installs a fresh
 * adapter; navigation and completed edits call it. Selection state is split between each
 * FileItem's checked flag and the m_selectCount counter, and SetVisibility swaps the two header
 * bars to match. A stack of scroll positions is pushed on entering a subfolder and popped on going
 * up. Copy, move, delete, rename and import set mEdit, which makes onDestroy ask the Dictionary to
 * reload.
 */
package info.lantador.ebpocketfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Stack;

public class FilerFragment extends Fragment {
    private Context mAppContext;
    /**
     * Absolute path of the directory being shown, normally held without a trailing slash
     * (subfolder navigation and changeDirectory strip it), so children are addressed as
     * m_strDirPath + "/" + name; only the root is kept as "/".
     */
    private String m_strDirPath;
    private ListView fileListView;
    private FilerAdapter fileListAdapter;
    /**
     * Backing list shared with every adapter this fragment creates; fillList clears and refills it
     * in place.
     */
    private ArrayList<FileItem> items;
    private TextView pathNameView;
    private TextView selCountView;
    private ImageButton addButton;
    private LinearLayout headerBar;
    private LinearLayout headerBar2;
    private ImageButton homeButton;
    private ImageButton closeButton;
    private ImageButton deleteButton;
    private ImageButton moreButton;
    private ImageButton moreButton2;
    /**
     * Static, so the sort choice is shared by every instance: 1 sorts by modification time, 2 by
     * size, any other value (including the default 0) by name.
     */
    private static int mSortKind;
    /**
     * Multiplier applied to each comparison: 1 keeps ascending order, -1 reverses it.
     */
    private static int mSortOrder = 1;
    private AlertDialog m_Dlg = null;
    /**
     * Set after a change to the file system; onDestroy reloads the dictionary group only when it
     * is true.
     */
    private boolean mEdit;

    /**
     * One entry per subfolder descended into, popped when going back up to restore where the
     * parent list was scrolled.
     */
    private Stack<VisiblePos> mPosStack;

    /**
     * Number of checked items; the toggle handlers and SelectAll keep it equal to the count of
     * checked flags, and fillList resets it to 0.
     */
    private int m_selectCount = 0;

    /**
     * Request code for the folder picker; onActivityResult matches it against the low 16 bits of
     * the returned code.
     */
    public static final int REQCODE_MOVETO = 21;

    private ProgressBar progressBar;

    /**
     * Creates the fragment with an empty arguments bundle; the starting folder comes from
     * Settings, not from arguments.
     */
    public static FilerFragment newInstance() {
        FilerFragment fragment = new FilerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    // 訪問スタック情報
    static class VisiblePos {
        /**
         * Adapter position of the first visible row when the folder was left.
         */
        int index;      // インデックス
        /**
         * Pixel offset of that row's top edge, passed with the index to setSelectionFromTop so the
         * exact scroll is restored, not just the row.
         */
        int top;        // インデックスアイテムトップ
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the view, wires every button and list listener, and picks the starting folder; the
     * list itself stays empty until onActivityCreated calls fillList.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        // Without a container no view is built, and none of the view fields are assigned.
        if(container == null)
            return null;

        this.items = new ArrayList<FileItem>();
        mPosStack = new Stack<VisiblePos>();

        // Resumes in the last folder fillList saved; a missing or empty value falls back to the
        // dictionary folder.
        m_strDirPath = Settings.getLastFolder(getActivity());
        if (m_strDirPath == null || (m_strDirPath != null && m_strDirPath.length() == 0)) {
            m_strDirPath = Settings.getDictPath(getActivity());
        }

        v = inflater.inflate(R.layout.filerlist, container, false);
        // headerBar is the normal toolbar and headerBar2 the selection toolbar; only one is
        // visible at a time.
        headerBar = (LinearLayout) v.findViewById(R.id.headerBar);
        headerBar.setVisibility(View.VISIBLE);
        headerBar2 = (LinearLayout) v.findViewById(R.id.headerBar2);
        headerBar2.setVisibility(View.INVISIBLE);

        fileListView = (ListView) v.findViewById(R.id.filerList);
        pathNameView = (TextView)v.findViewById(R.id.pathname);
        selCountView = (TextView)v.findViewById(R.id.select_count);
        this.fileListAdapter = new FilerAdapter(getActivity(), R.layout.file_item, items);
        fileListView.setAdapter(this.fileListAdapter);
        fileListView.setFastScrollEnabled(true);
        // A long press toggles an item's selection, which is how selection mode starts.
        fileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                boolean check;
                FileItem item;

                item = (FileItem)fileListAdapter.getItem(position);
                // The ".." entry can never be selected; returning false leaves the long press
                // unconsumed.
                if (item.filename.equals(".."))
                    return false;
                check = item.getChecked();
                check = !check;
                item.setChecked(check);
                // Keeps the counter in step with the flag just flipped: +1 when checked, -1 when
                // unchecked.
                m_selectCount += check ? 1 : -1;
                fileListAdapter.SetChecked(position, view, check);
                SetVisibility();
                return true;
            }
        });
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean check;
                FileItem item = (FileItem) fileListAdapter.getItem(position);
                // While anything is selected, a tap toggles selection instead of opening, so the
                // user can extend or shrink the selection.
                if (m_selectCount > 0) {
                    if (item.filename.equals(".."))
                        return;
                    check = item.getChecked();
                    check = !check;
                    item.setChecked(check);
                    m_selectCount += check ? 1 : -1;
                    fileListAdapter.SetChecked(position, view, check);
                    SetVisibility();
                } else {
                    // "..ディレクトリ"
                    if (item.filename.equals("..")) {
                        // Going up cuts the path at its last slash; if that slash is the leading
                        // one it is kept, so "/sdcard" becomes "/", while "/sdcard/dict" becomes
                        // "/sdcard".
                        if (m_strDirPath.lastIndexOf("/") <= 0) {
                            m_strDirPath = m_strDirPath.substring(0, m_strDirPath.lastIndexOf("/") + 1);
                        } else {
                            m_strDirPath = m_strDirPath.substring(0, m_strDirPath.lastIndexOf("/"));
                        }
                        fillList();
                        // Restores the scroll position saved when this child folder was entered;
                        // fillList has just reset the list to the top.
                        if (!mPosStack.isEmpty()) {
                            VisiblePos pos = mPosStack.pop();
                            fileListView.setSelectionFromTop(pos.index, pos.top);
                        }
                    } else if (item.filename.substring(item.filename.length() - 1).equals("/")) {
                        // Avoids a double slash at the root; the next step drops the entry's
                        // trailing slash, e.g. "/sdcard" + "/dict/" gives "/sdcard/dict".
                        if (m_strDirPath.equals("/"))
                            m_strDirPath += item.filename;
                        else
                            m_strDirPath += "/" + item.filename;
                        m_strDirPath = m_strDirPath.substring(0, m_strDirPath.length() - 1);
                        // Saves the parent's scroll state before listing the child; a row was just
                        // tapped, so the list has a visible first child to measure.
                        VisiblePos pos = new VisiblePos();
                        pos.index = fileListView.getFirstVisiblePosition();
                        pos.top = fileListView.getChildAt(0).getTop();
                        mPosStack.push(pos);
                        fillList();
                    }
                }
            }
        } );
        // The add button asks for confirmation and then imports an external folder into the
        // current one.
        addButton = (ImageButton)v.findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyFolderDialog();
            }
        });
        progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.INVISIBLE);

        homeButton = (ImageButton) v.findViewById(R.id.homeButton);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home jumps to the dictionary folder and drops the position history, which no
                // longer matches the folders above it.
                m_strDirPath = Settings.getDictPath(mAppContext);
                clearStack();
                fillList();
            }
        });
        deleteButton = (ImageButton)v.findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> list = GetCheckedFileList();
                if (list.size() > 0)
                    removeFiles(list);
            }
        });
        moreButton = (ImageButton)v.findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPopup(v);
            }
        });
        moreButton2 = (ImageButton)v.findViewById(R.id.moreButton2);
        moreButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPopup2(v);
            }
        });
        closeButton = (ImageButton)v.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeSelectAll();
            }
        });

        // The listeners above use mAppContext, but none can fire before this assignment because
        // the view has not been returned yet.
        mAppContext = getActivity();

        // Every newly built view starts with no selection and no pending dictionary reload.
        m_selectCount = 0;
        mEdit = false;

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEdit) {
            Dictionary dict = Dictionary.getInstance();
            dict.reloadGroup(null);
        }
    }

    /**
     * Shows the selection toolbar whenever anything is checked; the count label is updated only
     * then, because it sits on that toolbar and is hidden otherwise.
     */
    private void SetVisibility() {
        headerBar.setVisibility(m_selectCount > 0 ? View.INVISIBLE : View.VISIBLE);
        headerBar2.setVisibility(m_selectCount > 0 ? View.VISIBLE : View.INVISIBLE);
        if (m_selectCount > 0)
            selCountView.setText(String.format("%d", m_selectCount));
    }

    /**
     * Overflow menu of the normal toolbar: select all, or create a new folder.
     */
    private void ShowPopup(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        Menu menu = popupMenu.getMenu();

        menu.add(0, FilerActivity.CONTEXT_MENUID_SELECTALL, 0, getString(R.string.str_selectall));
        menu.add(0, FilerActivity.CONTEXT_MENUID_NEWFOLDER, 1, getString(R.string.str_newfolder));

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case FilerActivity.CONTEXT_MENUID_SELECTALL:
                        SelectAll();
                        break;
                    case FilerActivity.CONTEXT_MENUID_NEWFOLDER:
                        createFolder();
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    /**
     * Overflow menu of the selection toolbar. Copy, move and delete act on all checked entries;
     * rename and open are added only when exactly one entry is checked, and open only if it is a
     * directory or a file whose extension maps to a known MIME type.
     */
    private void ShowPopup2(View v) {
        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
        Menu menu = popupMenu.getMenu();
        MimeTypeMap myMime = MimeTypeMap.getSingleton();

        menu.add(0, FilerActivity.CONTEXT_MENUID_SELECTALL, 0, getString(R.string.str_selectall));
        menu.add(0, FilerActivity.CONTEXT_MENUID_COPYFILE, 1, getString(R.string.str_copyfile));
        menu.add(0, FilerActivity.CONTEXT_MENUID_MOVEFILE,2, getString(R.string.str_movefile));
        menu.add(0, FilerActivity.CONTEXT_MENUID_REMOVEFILE, 3, getString(R.string.str_removefile));
        if (m_selectCount == 1) {
            // 名前の変更
            menu.add(0, FilerActivity.CONTEXT_MENUID_RENAMEFILE, 4, getString(R.string.str_renamefile));
            // 選択された項目を取り出す
            int selid = -1;
            // With exactly one item checked, the first checked index is that item.
            for (int i = 0; i < fileListAdapter.getCount(); i++) {
                FileItem item = (FileItem)fileListAdapter.getItem(i);
                if (item.getChecked()) {
                    selid = i;
                    break;
                }
            }
            if (selid > -1) {
                FileItem item = (FileItem)fileListAdapter.getItem(selid);
                if (!item.filename.equals("..")) {
                    if (item.isDirectory) {
                        menu.add(0, FilerActivity.CONTEXT_MENUID_OPENFILE, 5, getString(R.string.str_open));
                    } else {
                        // The extension includes the dot, e.g. "a.pdf" gives ".pdf" and "pdf" is
                        // looked up; a name ending in "." gives just ".", which is too short and
                        // skips the lookup.
                        int index = item.filename.lastIndexOf(".");
                        String ext = null;
                        if (index >= 0)
                            ext = item.filename.substring(index);
                        if (ext != null && ext.length() > 1) {
                            String mime = myMime.getMimeTypeFromExtension(ext.substring(1));
                            if (mime != null)
                                menu.add(0, FilerActivity.CONTEXT_MENUID_OPENFILE, 5, getString(R.string.str_open));
                        }
                    }
                }
            }
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The checked names are gathered fresh on each click, after the menu was built.
                ArrayList<String> list = GetCheckedFileList();
                int id = item.getItemId();
                switch (id) {
                    case FilerActivity.CONTEXT_MENUID_SELECTALL:
                        SelectAll();
                        break;
                    case FilerActivity.CONTEXT_MENUID_COPYFILE:
                        if (list.size() > 0)
                            copyFiles(list);
                        break;
                    case FilerActivity.CONTEXT_MENUID_MOVEFILE:
                        if (list.size() > 0)
                            moveFiles(list);
                        break;
                    case FilerActivity.CONTEXT_MENUID_REMOVEFILE:
                        if (list.size() > 0)
                            removeFiles(list);
                        break;
                    case FilerActivity.CONTEXT_MENUID_RENAMEFILE:
                        if (list.size() == 1)
                            renameFile(list.get(0));
                        break;
                }
                return false;
            }
        });

        popupMenu.show();
    }

    /**
     * Returns the displayed names of checked entries, so directory names keep their trailing "/";
     * java.io.File drops that separator when the name is joined into a path.
     */
    private ArrayList<String> GetCheckedFileList() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < fileListAdapter.getCount(); i++) {
            FileItem item = (FileItem)fileListAdapter.getItem(i);
            if (item.getChecked()) {
                list.add(item.filename);
            }
        }
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        fillList();
    }

    /**
     * Counts only items that were not already checked, so m_selectCount stays exact when some were
     * selected beforehand; ".." is left out as in the toggle handlers.
     */
    private void SelectAll() {
        for (int i = 0; i < fileListAdapter.getCount(); i++) {
            FileItem item = (FileItem) fileListAdapter.getItem(i);
            if (!item.filename.equals("..") && !item.getChecked()) {
                item.setChecked(true);
                m_selectCount++;
            }
        }
        // Every row's check state changed, so all rows are redrawn rather than updated one at a
        // time.
        fileListAdapter.notifyDataSetInvalidated();
        SetVisibility();
    }

    /**
     * Clearing the flags is followed by fillList, which rebuilds unchecked items and also resets
     * the counter and the toolbars.
     */
    private void DeSelectAll() {
        for (int i = 0; i < fileListAdapter.getCount(); i++) {
            FileItem item = (FileItem) fileListAdapter.getItem(i);
            if (item.getChecked())
                item.setChecked(false);
        }
        fillList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the back key: returns false at the dictionary folder (with or without a trailing
     * slash) or at the root so the caller can leave the screen; otherwise it goes up one level
     * like ".." and returns true.
     */
    public boolean doBack() {
        if (m_strDirPath == null)
            return false;
        String dictpath = Settings.getDictPath(mAppContext);
        if (m_strDirPath.equals(dictpath) || m_strDirPath.equals(dictpath + "/") ||
                m_strDirPath.equals("/")) {
            return false;
        }
        if (m_strDirPath.lastIndexOf("/") <= 0)
            m_strDirPath = m_strDirPath.substring(0, m_strDirPath.lastIndexOf("/") + 1);
        else
            m_strDirPath = m_strDirPath.substring(0, m_strDirPath.lastIndexOf("/"));
        fillList();
        if (!mPosStack.isEmpty()) {
            VisiblePos pos = mPosStack.pop();
            fileListView.setSelectionFromTop(pos.index, pos.top);
        }
        return true;
    }
    // プログラム的にフォルダの移動
    public void changeDirectory(String path) {
        if (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        m_strDirPath = path;
        clearStack();
        fillList();
    }
    // 移動履歴を消す
    public void clearStack() {
        while(!mPosStack.isEmpty()) {
            mPosStack.pop();
        }
    }
    // ファイル一覧を作成し表示する
    private void fillList() {
        File dir = new File(m_strDirPath);
        // listFiles returns null when the path is not a readable directory; then only ".." (if
        // any) is shown.
        File[] folders = dir.listFiles();

        // The rebuilt items start unchecked, so any selection mode must end here.
        if (m_selectCount > 0) {
            m_selectCount = 0;
            headerBar2.setVisibility(View.INVISIBLE);
            headerBar.setVisibility(View.VISIBLE);
        }
        // Persisting the folder lets onCreateView reopen the same folder next time.
        Settings.setLastFolder(mAppContext, m_strDirPath);
        pathNameView.setText(m_strDirPath);
        items.clear();
        String dictpath = Settings.getDictPath(mAppContext);
        // ".." is offered everywhere except exactly at the dictionary folder, including at "/".
        if (!m_strDirPath.equals(dictpath)) {
            items.add(new FileItem(null, "..", 0, 0, true));
        }
        if (folders != null) {
            for (File file : folders) {
                // Entries whose names start with "." are hidden.
                if (file.getName().substring(0, 1).compareTo(".") != 0) {
                    // Directories get a trailing "/" that the tap handler and renameFile rely on
                    // to recognise them.
                    if (file.isDirectory())
                        items.add(new FileItem(null, file.getName() + "/", file.lastModified(), file.length(), file.isDirectory()));
                    else
                        items.add(new FileItem(null, file.getName(), file.lastModified(), file.length(), file.isDirectory()));
                }
            }
        }
        Collections.sort(this.items, new MyComparator());

        // A new adapter resets the scroll to the top, which is why callers restore saved positions
        // after calling this.
        this.fileListAdapter = new FilerAdapter(mAppContext, R.layout.file_item, items);
        fileListView.setAdapter(this.fileListAdapter);
    }
    // 選択したファイル群を移動する
    private void moveFiles(ArrayList<String> filelist) {
        if (filelist.size() == 0)
            return;

        FileListDialog2 dlg = new FileListDialog2(mAppContext);
        dlg.setOnFileListDialogListener(new FileListDialog2.onFileListDialogListener() {
            public void onClickFileList(File file) {
                if (file != null) {
                    String strCur = m_strDirPath;
                    String strDest = file.getPath();
                    // Picking the current folder leaves everything as it is, without a refresh.
                    if (strCur.equals(strDest))
                        return;
                    for (String name : filelist) {
                        String strSrc = strCur + "/" + name;
                        File oldfile = new File(strSrc);
                        // getName drops a directory's trailing slash, so "/a/sub/" moved to "/b"
                        // becomes "/b/sub".
                        File newfile = new File(file.getPath() + "/" + oldfile.getName());
                        if (oldfile.isDirectory()) {
                            boolean result = oldfile.renameTo(newfile);
                        } else {
                            boolean result = oldfile.renameTo(newfile);
                        }
                    }
                    fillList();
                    mEdit = true;
                }
            }
        });
        dlg.setDirectorySelect(true);
        File file = new File(m_strDirPath);
        dlg.show(file.getPath(), file.getPath());
    }
    // 選択したファイル群をコピーする
    private void copyFiles(ArrayList<String> filelist) {
        if (filelist.size() == 0)
            return;

        FileListDialog2 dlg = new FileListDialog2(mAppContext);
        dlg.setOnFileListDialogListener(new FileListDialog2.onFileListDialogListener() {
            public void onClickFileList(File file) {
                if (file != null) {
                    String strCur = m_strDirPath;
                    String strDest = file.getPath();
                    if (strCur.equals(strDest))
                        return;
                    for (String name : filelist) {
                        String strPath = strCur + "/" + name;
                        File srcfile = new File(strPath);
                        // The destination passed on is the chosen folder itself, not the final
                        // path.
                        File destfile = new File(file.getPath());
                        if (srcfile.isDirectory()) {
                            boolean result = directoryCopy(srcfile, destfile);
                        } else {
                            boolean result = fileCopy(srcfile, destfile);
                        }
                    }
                    fillList();
                    mEdit = true;
                }
            }
        });
        dlg.setDirectorySelect(true);
        File file = new File(m_strDirPath);
        dlg.show(file.getPath(), file.getPath());
    }
    // 選択したファイル群を削除する
    private void removeFiles(ArrayList<String> filelist) {
        if (filelist.size() == 0)
            return;

        new AlertDialog.Builder(mAppContext)
                .setMessage(getString(R.string.str_remove_file_YesNo))
                .setNeutralButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        for (String name : filelist) {
                            String strPath = m_strDirPath + "/" + name;
                            File file = new File(strPath);
                            if (file.exists()) {
                                if (file.isDirectory()) {
                                    cleanupFolder(file, 0);
                                    file.delete();
                                } else {
                                    file.delete();
                                }
                            }
                        }
                        fillList();
                        mEdit = true;
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }
    // ファイル/フォルダの名前を変更する
    private void renameFile(String name) {
        String strFilePath = m_strDirPath + "/" + name;
        String strTitle = name;

        if (!name.equals("/")) {
            if (name.endsWith("/"))
                strTitle = name.substring(0, name.length() - 1);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppContext);
        final View layout = LayoutInflater.from(mAppContext).inflate(R.layout.file_edit, null);
        EditText edit = (EditText) layout.findViewById(R.id.editText);
        edit.setText(strTitle);
        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText edit = (EditText) layout.findViewById(R.id.editText);
                // An empty name closes the dialog without renaming.
                if (edit.getText().length() > 0) {
                    String strPath = m_strDirPath + "/" + edit.getText();
                    boolean result;
                    try {
                        File oldfile = new File(strFilePath);
                        File newfile = new File(strPath);
                        if (oldfile.isDirectory()) {
                            result = oldfile.renameTo(newfile);
                        } else {
                            result = oldfile.renameTo(newfile);
                        }
                        // The list is refreshed and mEdit set only when renameTo reports success.
                        if (result) {
                            fillList();
                            mEdit = true;
                        }
                    } catch (SecurityException se) {
                    } catch (NullPointerException ne) {
                    }
                }
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();

    }

    // 新しいフォルダを作成する
    private void createFolder() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mAppContext);
        builder.setTitle(R.string.str_newfolder);
        final View layout = LayoutInflater.from(mAppContext).inflate(R.layout.file_edit, null);
        builder.setView(layout);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                EditText edit = (EditText) layout.findViewById(R.id.editText);
                String path = m_strDirPath + "/" + edit.getText();
                File file;
                file = new File(path);
                if (!file.exists()) {
                    file.mkdir();
                    fillList();
                }
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    // ディレクトリ内の全てのファイルもしくはディレクトリを再帰的に削除する
    private void cleanupFolder(File file, int depth) {
        File target;
        String filelist []  = file. list();
        for (int j = 0; j < filelist.length; j++) {
            target = new File(file, filelist[j]);
            if (target. isDirectory()) {
                cleanupFolder(target, depth + 1);
                target.delete();
            } else {
                target.delete();
            }
        }
    }
    // srcディレクトリ内のファイルやディレクトリをどんどんこぴーする
    public static Boolean directoryCopy(File src, File dst) {
        File[] fileList = src.listFiles();
        File newDir = new File(dst.getPath() + "/" + src.getName());
        newDir.mkdir();

        if (fileList != null) {
            for (File file : fileList) {
                if (file.isFile()) {
                    if (!fileCopy(file, newDir))
                        return false;
                }
                else if (!directoryCopy(file, newDir)) {
                    return false;
                }
            }
        }
        return true;
    }
    // ファイルを dst ディレクトリにコピーする
    public static Boolean fileCopy(File src, File dst) {
        Boolean result = true;
        File destFile = new File(dst.getPath() + "/" + src.getName());
        FileChannel inFileChannel = null;
        FileChannel outFileChannel = null;
        try {
            destFile.createNewFile();
            inFileChannel = new FileInputStream(src).getChannel();
            outFileChannel = new FileOutputStream(destFile).getChannel();
            inFileChannel.transferTo(0, inFileChannel.size(), outFileChannel);

        } catch (IOException e) {
            result = false;
        } finally {
            try {
                if (inFileChannel != null)
                    inFileChannel.close();

                if (outFileChannel != null)
                    outFileChannel.close();

                // Done after closing the output channel, so the write does not change the
                // timestamp again.
                destFile.setLastModified(src.lastModified());
            } catch (IOException e) {
                return false;
            }
        }
        return result;
    }

    /**
     * Non-cancelable yes/no prompt; only "Yes" starts the folder picker.
     */
    private void copyFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.str_copy_folder)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        copyFolder();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();

        alert.show();
    }
    // 外部のフォルダを選択して現在のフォルダにコピーする
    private void copyFolder() {
        Intent pickerIntent;
        pickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        pickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(pickerIntent, REQCODE_MOVETO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        int reqCode = requestCode & 0xFFFF;

        if (reqCode == REQCODE_MOVETO) {
            // A null intent means the picker returned no folder, e.g. when cancelled.
            if (resultIntent == null)
                return;
            Uri treeUri = resultIntent.getData();
            // Taking a persistable grant keeps the tree readable beyond this result.
            getActivity().getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            final Uri finalTreeUri = treeUri;
            // Created on the main thread, so runnables posted to it run there and may touch the
            // views.
            final Handler handler = new Handler();

            progressBar.setVisibility(View.VISIBLE);
            // The copy can be long, so it runs on its own thread while the progress bar is shown.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Do the file copy
                    File destFile = new File(m_strDirPath);

                    DocumentFile sourceDoc = DocumentFile.fromTreeUri(mAppContext, finalTreeUri);
                    copyExternalDir(sourceDoc, destFile);
                    // Update the UI
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fillList();
                            mEdit = true;
                            progressBar.setVisibility(View.INVISIBLE);
                            // The toast shows the name of the imported folder.
                            Toast toast = Toast.makeText(mAppContext, sourceDoc.getName(), Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                }
            }).start();
        }
    }
    // ExternalStorage ファイルをディレクトリ以下にコピーする
    public Boolean copyExternalDir(DocumentFile sourceDoc, File destFile) {
        File newDir = new File(destFile.getPath() + "/" + sourceDoc.getName());
        Boolean result = true;
        if (!newDir.exists()) {
            newDir.mkdir();
        }
        DocumentFile[] docs = sourceDoc.listFiles();
        for (DocumentFile df : docs) {
            if (mAppContext.getContentResolver().getType(df.getUri()).compareTo("vnd.android.document/directory") == 0) {
                result = copyExternalDir(df, newDir);
                if (!result)
                    break;
            } else {
                result = fileCopy(df.getUri(), df.getName(), newDir);
                if (!result)
                    break;
            }
        }
        return result;
    }
    // Uri のファイルを dir 以下に name でコピーする
    private Boolean fileCopy(Uri src, String name, File dir) {
        mAppContext.getContentResolver().getType(src);

        OutputStream output = null;
        InputStream input = null;
        byte[] data = new byte[1024];
        int count;

        try {
            File destFile = new File(dir.getPath() + "/" + name);
            output = new FileOutputStream(destFile);
            input = mAppContext.getContentResolver().openInputStream(src);
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            input.close();
            output.flush();
            output.close();
        } catch (FileNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }
    // ファイルソート用コンパレータ
    public class MyComparator implements Comparator<FileItem> {
        public int compare(FileItem left, FileItem right) {
            if (left.isDirectory != right.isDirectory) {
                return left.isDirectory ? -1 : 1;
            }
            if (mSortKind == 1) {
                if (left.lastModified == right.lastModified)
                    return 0;
                return (left.lastModified >= right.lastModified ? 1 : -1) * mSortOrder;
            }
            if (mSortKind == 2) {
                if (left.size == right.size)
                    return 0;
                return (left.size >= right.size ? 1 : -1) * mSortOrder;
            }
            return left.filename.compareToIgnoreCase(right.filename) * mSortOrder;
        }
    }

}
