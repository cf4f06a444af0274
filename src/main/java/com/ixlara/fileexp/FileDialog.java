/*
 * Lets the user browse folders from a start path and return a chosen path to the caller.
 * showFolder lists a folder into the ListActivity's rows and fills paths in step with them, so a
 * tapped row's position finds its full path. Tapping a folder lists it, and tapping a file returns
 * it when files may be chosen. The Select and Create panels share one area, and showCreate
 * switches between them. Each choice ends in finishWith; leaving any other way keeps the
 * RESULT_CANCELED set at start.
 */
package com.ixlara.fileexp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ResourceIds;

/**
 * A screen for choosing a folder or a file on the device's storage.
 * Extras: START_PATH (the folder shown first), CAN_SELECT_DIR (the shown folder may be chosen with
 * Select), CAN_SELECT_FILE (a file may be chosen by tapping it), SELECTION_MODE (SELECTION_MODE_OPEN
 * to choose something that exists; SELECTION_MODE_CREATE also offers New, to type the name of a
 * file to create in the shown folder). The choice comes back with RESULT_OK in RESULT_PATH.
 */
public class FileDialog extends ListActivity {

    public static final String START_PATH = "START_PATH";
    public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
    public static final String CAN_SELECT_FILE = "CAN_SELECT_FILE";
    public static final String SELECTION_MODE = "SELECTION_MODE";
    public static final String RESULT_PATH = "RESULT_PATH";
    public static final int SELECTION_MODE_CREATE = 0;
    public static final int SELECTION_MODE_OPEN = 1;

    private static final String ITEM_KEY = "key";
    private static final String ITEM_IMAGE = "image";
    private static final String ROOT = "/";

    /**
     * Full paths in the same order as the list rows, so list position i is paths.get(i). Only
     * addRow adds to it, and showFolder clears it before each listing.
     */
    private final List<String> paths = new ArrayList<String>();
    private TextView pathView;
    private EditText fileNameInput;
    private LinearLayout selectLayout;
    private LinearLayout createLayout;
    /**
     * The folder on screen, in the form File.getPath() gives; it is the root until the first
     * listing.
     */
    private String currentPath = ROOT;
    private boolean canSelectDir;
    private boolean canSelectFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelled is the default result, so pressing back or finishing without a choice reports
        // no path.
        setResult(RESULT_CANCELED, getIntent());
        setContentView(ResourceIds.LayoutIds.file_dialog_main);
        pathView = (TextView) findViewById(ResourceIds.ViewIds.path);
        fileNameInput = (EditText) findViewById(ResourceIds.ViewIds.fdEditTextFile);
        selectLayout = (LinearLayout) findViewById(ResourceIds.ViewIds.fdLinearLayoutSelect);
        createLayout = (LinearLayout) findViewById(ResourceIds.ViewIds.fdLinearLayoutCreate);

        // Defaults when an extra is absent: folders cannot be chosen, files can, and the mode is
        // CREATE, which shows New.
        canSelectDir = getIntent().getBooleanExtra(CAN_SELECT_DIR, false);
        canSelectFile = getIntent().getBooleanExtra(CAN_SELECT_FILE, true);
        int mode = getIntent().getIntExtra(SELECTION_MODE, SELECTION_MODE_CREATE);

        View selectButton = findViewById(ResourceIds.ViewIds.fdButtonSelect);
        selectButton.setEnabled(canSelectDir);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canSelectDir) {
                    finishWith(currentPath);
                }
            }
        });

        View newButton = findViewById(ResourceIds.ViewIds.fdButtonNew);
        // New is hidden only in OPEN mode; any other mode value shows it.
        newButton.setVisibility(mode == SELECTION_MODE_OPEN ? View.GONE : View.VISIBLE);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the Select panel for the name field, which is emptied for a new name.
                showCreate(true);
                fileNameInput.setText("");
                fileNameInput.requestFocus();
            }
        });

        findViewById(ResourceIds.ViewIds.fdButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the name panel; the screen stays open.
                showCreate(false);
            }
        });

        findViewById(ResourceIds.ViewIds.fdButtonCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Surrounding spaces are trimmed and a blank name is ignored. The name is joined
                // to the shown folder, so /sdcard and notes.txt give /sdcard/notes.txt.
                String name = fileNameInput.getText().toString().trim();
                if (name.length() > 0) {
                    finishWith(new File(currentPath, name).getPath());
                }
            }
        });

        showCreate(false);
        String start = getIntent().getStringExtra(START_PATH);
        showFolder(start != null ? start : ROOT);
    }

    private void finishWith(String path) {
        // The launching intent is reused, so the caller gets back its own extras plus RESULT_PATH.
        Intent data = getIntent();
        data.putExtra(RESULT_PATH, path);
        setResult(RESULT_OK, data);
        finish();
    }

    private void showCreate(boolean create) {
        createLayout.setVisibility(create ? View.VISIBLE : View.GONE);
        selectLayout.setVisibility(create ? View.GONE : View.VISIBLE);
        // Leaving the name panel also hides the soft keyboard that the field may have raised.
        if (!create) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(fileNameInput.getWindowToken(), 0);
            }
        }
    }

    /** Lists a folder: "/" and ".." first (below the root), then its folders, then its files. */
    private void showFolder(String folderPath) {
        File folder = new File(folderPath);
        // listFiles gives null for a path that is not a readable folder, and that case is handled
        // below.
        File[] files = folder.listFiles();
        if (files == null) {
            // An unreadable start folder falls back to the root; otherwise the current one stays.
            if (!ROOT.equals(currentPath) || ROOT.equals(folderPath)) {
                // With the root on screen, as before the first listing, an unreadable folder such
                // as a bad START_PATH quietly lists the root instead. Anywhere else, or when the
                // root itself is unreadable, an alert names the folder and the listing on screen
                // is kept.
                new AlertDialog.Builder(this).setTitle("[" + folder.getName() + "] "
                        + getString(ResourceIds.FileExplorerStrings.fileexp_cant_read_folder))
                        .setPositiveButton(android.R.string.ok, null).show();
                // The root is listed instead only when the unreadable folder is not the root and
                // nothing has been listed yet.
                if (!ROOT.equals(folderPath) && paths.isEmpty()) {
                    showFolder(ROOT);
                }
                return;
            }
            folder = new File(ROOT);
            files = folder.listFiles();
            if (files == null) {
                // An unreadable root gives an empty listing instead of a null array.
                files = new File[0];
            }
        }
        // getPath normalises the path, so /sdcard/ becomes /sdcard, and comparisons with ROOT and
        // parent lookups see one form.
        currentPath = folder.getPath();
        pathView.setText(getString(ResourceIds.FileExplorerStrings.fileexp_location) + ": " + currentPath);

        paths.clear();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // Below the root, the first two rows jump to the root and up one level; the parent of a
        // top-level folder is the root itself.
        if (!ROOT.equals(currentPath)) {
            addRow(rows, ROOT, ResourceIds.DrawableIds.folder, ROOT);
            addRow(rows, "../", ResourceIds.DrawableIds.folder, folder.getParent() != null ? folder.getParent() : ROOT);
        }
        // Entries sort by path name. Folders are listed first and then files, each group in sorted
        // order; for example, b.txt, a, c.txt and d give a, d, b.txt, c.txt.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addRow(rows, file.getName(), ResourceIds.DrawableIds.folder, file.getPath());
            }
        }
        for (File file : files) {
            if (!file.isDirectory()) {
                addRow(rows, file.getName(), ResourceIds.DrawableIds.file, file.getPath());
            }
        }
        setListAdapter(new SimpleAdapter(this, rows, ResourceIds.LayoutIds.file_dialog_row,
                new String[]{ITEM_KEY, ITEM_IMAGE},
                new int[]{ResourceIds.ViewIds.fdrowtext, ResourceIds.ViewIds.fdrowimage}));
    }

    /**
     * The row map carries the label and icon for SimpleAdapter, while the path goes into paths at
     * the same index.
     */
    private void addRow(List<Map<String, Object>> rows, String name, int image, String path) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put(ITEM_KEY, name);
        row.put(ITEM_IMAGE, image);
        rows.add(row);
        paths.add(path);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The path is found by the row's position, which works because rows and paths are filled
        // together.
        File file = new File(paths.get(position));
        showCreate(false);
        // A folder opens. A file is returned only when files may be chosen; otherwise the tap does
        // nothing.
        if (file.isDirectory()) {
            showFolder(file.getPath());
        } else if (canSelectFile) {
            finishWith(file.getPath());
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the name panel, then climbs one folder at a time, and only at the top
        // leaves the screen with the cancelled result.
        if (createLayout.getVisibility() == View.VISIBLE) {
            showCreate(false);
        } else if (!ROOT.equals(currentPath) && new File(currentPath).getParent() != null) {
            showFolder(new File(currentPath).getParent());
        } else {
            super.onBackPressed();
        }
    }
}
