/*
 * Exports the app's database and shared preferences file to a folder the user picks. The folder is
 * kept in one `path` field that is filled, in order, from saved state, then the launching intent,
 * then the external storage root. Pressing the select button opens `FileDialog` in folder-only
 * mode and gets the result back through `onActivityResult`. Pressing export copies `data.db` and
 * then the `SecurePrefs` XML file into that folder, with a toast for each copy.
 */
package com.ixlara.ecat.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.fileexp.FileDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import unnamed.AppUtils;
import unnamed.R;
import unnamed.Navigator;
import unnamed.SecurePrefs;

public class DbManagementActivity extends BaseAppCompatActivity
    {
        /**
         * Current target folder; kept in sync with the text box before each use and written to
         * saved state so a rotation keeps it.
         */
        private String path=null;
        private Views views=new Views();
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            setTheme(Navigator.getAppTheme());
            super.onCreate(savedInstanceState);
            setContentView(R.layout.db_management);
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(R.string.db_management);
            views.optimizeButton=findViewById(R.id.optimize_button);
            views.txtPath=(EditText)findViewById(R.id.txt_path);
            views.selectPathButton=findViewById(R.id.select_path_button);
            views.exportButton=findViewById(R.id.export_button);

            Bundle extras=null;
            if (getIntent()!=null)
                extras=getIntent().getExtras();

            // Saved state wins over the intent extra, so a recreated screen keeps the folder
            // chosen before recreation rather than the one it was launched with.
            path=savedInstanceState==null?null:savedInstanceState.getString("PATH");
            if (path==null)
                path=extras==null?null:extras.getString("PATH");
            // An empty or missing value falls back to the external storage root, so the text box
            // is never blank on first show.
            path=TextUtils.isEmpty(path)?Environment.getExternalStorageDirectory().getPath():path;

            views.txtPath.setText(path);


            views.selectPathButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The box is read first so any folder typed by hand becomes the dialog's start
                    // location.
                    path=views.txtPath.getText().toString();
                    Intent intent = new Intent(getBaseContext(), FileDialog.class);
                    intent.putExtra("START_PATH", path);
                    intent.putExtra("CAN_SELECT_DIR", true);
                    intent.putExtra("CAN_SELECT_FILE", false);
                    intent.putExtra("SELECTION_MODE", 1);
                    // Request code 1281 is the only code `onActivityResult` handles; changing one
                    // without the other drops the picked folder.
                    startActivityForResult(intent, 1281);
                }
            });

            views.exportButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Taken from the text box, not the field, so a typed path is honoured even
                        // if the picker was never used.
                        path=views.txtPath.getText().toString();
                        String oldPath;
                        // Copy the database file to the chosen folder
                        {
                            // Relative to `Environment.getDataDirectory()`, so the source is that
                            // directory plus `/data/<AppUtils.getDeviceId()>/databases/data.db`.
                            oldPath="/data/" + AppUtils.getDeviceId() + "/databases/data.db";
                            String newPath=path + "/data.db";
                            File fold=new File(Environment.getDataDirectory(), oldPath);
                            File fnew=new File(newPath);
                            // The database copy runs first; if it throws, the preferences copy
                            // below is skipped because both share one try block.
                            copyFile(fold, fnew);

                            Toast.makeText(getBaseContext(), newPath, Toast.LENGTH_LONG).show();
                        }

                        // Copy the shared preferences file to the chosen folder
                        {
                            // Same layout as the database source, but under `shared_prefs` and
                            // named after `SecurePrefs.getPrefsName()` with an `.xml` suffix.
                            oldPath="/data/" + AppUtils.getDeviceId() + "/shared_prefs/"+ SecurePrefs.getPrefsName()+".xml";
                            String newPath=path + "/"+SecurePrefs.getPrefsName()+".xml";
                            File fold=new File(Environment.getDataDirectory(), oldPath);
                            File fnew=new File(newPath);
                            copyFile(fold, fnew);

                            Toast.makeText(getBaseContext(), newPath, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e)
                    {
                        // Any failure of either copy, such as a missing source or an unwritable
                        // folder, is shown as a toast with the exception text.
                        Toast.makeText(getBaseContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        @Override
        protected void onResume()
        {
            super.onResume();
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode)
            {
                case 1281:
                {
                    if (resultCode == Activity.RESULT_OK)
                    {
                        // Only a successful pick replaces the path; cancelling leaves the previous
                        // folder in the box.
                        path = data.getStringExtra("RESULT_PATH");
                        views.txtPath.setText(path);
                    }
                    break;
                }
            }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState)
        {
            // Read back in `onCreate` under the same "PATH" key.
            outState.putString("PATH", path);
            super.onSaveInstanceState(outState);
        }


        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
            int itemId=item.getItemId();
            if (itemId ==R.id.action_bar_back)
            {
                Navigator.finishUnlessMain(this);
            } else if (itemId==android.R.id.home)
            {
                Navigator.finishUnlessMain(this);
            }
            return super.onOptionsItemSelected(item);
        }

        // Both channels are closed, also when the copy fails.
        private static void copyFile(File from, File to) throws IOException
        {
            try (FileChannel src=new FileInputStream(from).getChannel();
                 FileChannel dst=new FileOutputStream(to).getChannel())
            {
                // Copies from position 0 for the source's full size; `FileOutputStream` truncates
                // an existing target first.
                dst.transferFrom(src, 0, src.size());
            }
        }

        /**
         * Holds the view references found once in `onCreate`.
         */
        static final class Views
        {
            public View optimizeButton;
            public TextView txtPath;
            public View selectPathButton;
            public View exportButton;
        }
    }
