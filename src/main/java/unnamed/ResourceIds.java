/*
 * Copies R ids used by the file dialog into static constants, grouped by resource kind in nested
 * classes. Other code can use these names instead of looking them up in R. Each value is exactly
 * the R field it is set from, so renaming or removing a resource means updating the matching line
 * here.
 */
package unnamed;

public final class ResourceIds {

    /**
     * View ids for the buttons, text fields, layouts and row items of the file dialog layouts.
     */
    public static final class ViewIds {
        public static final int fdButtonCancel = R.id.fdButtonCancel;
        public static final int fdButtonCreate = R.id.fdButtonCreate;
        public static final int fdButtonNew = R.id.fdButtonNew;
        public static final int fdButtonSelect = R.id.fdButtonSelect;
        public static final int fdEditTextFile = R.id.fdEditTextFile;
        public static final int fdLinearLayoutCreate = R.id.fdLinearLayoutCreate;
        public static final int fdLinearLayoutList = R.id.fdLinearLayoutList;
        public static final int fdLinearLayoutSelect = R.id.fdLinearLayoutSelect;
        public static final int fdrowimage = R.id.fdrowimage;
        public static final int fdrowtext = R.id.fdrowtext;
        public static final int path = R.id.path;
        public static final int relativeLayout01 = R.id.relativeLayout01;
        public static final int textViewFilename = R.id.textViewFilename;
    }

    /**
     * The main file dialog layout and the layout of one list row.
     */
    public static final class LayoutIds {
        public static final int file_dialog_main = R.layout.file_dialog_main;
        public static final int file_dialog_row = R.layout.file_dialog_row;
    }

    /**
     * Icons for file rows and folder rows.
     */
    public static final class DrawableIds {
        public static final int file = R.drawable.file;
        public static final int folder = R.drawable.folder;
    }

    /**
     * String ids for the file dialog's buttons, prompts and messages.
     */
    public static final class FileExplorerStrings {
        public static final int fileexp_cancel = R.string.fileexp_cancel;
        public static final int fileexp_cant_read_folder = R.string.fileexp_cant_read_folder;
        public static final int fileexp_create = R.string.fileexp_create;
        public static final int fileexp_file_name = R.string.fileexp_file_name;
        public static final int fileexp_location = R.string.fileexp_location;
        public static final int fileexp_new = R.string.fileexp_new;
        public static final int fileexp_no_data = R.string.fileexp_no_data;
        public static final int fileexp_select = R.string.fileexp_select;
    }
}
