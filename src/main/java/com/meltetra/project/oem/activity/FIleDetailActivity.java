/*
 * Shows one file's name, size and location, and opens the file when its button is tapped. A caller
 * starts it through startFIleDetailActivity, which packs four strings into the intent. initData
 * reads them back into the views bound by initView, so initView must run first. When opening, the
 * handler first looks for a copy named fileName in the app's files cache folder, then falls back
 * to fileUrl.
 */
package com.meltetra.project.oem.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralsaria.framework2.core.BaseActivity;
import com.ralsaria.framework2.utils.AppCacheUtils;
import com.ralsaria.framework2.utils.FileOpener;
import com.meltetra.project.oem.R;

import java.io.File;

public class FIleDetailActivity extends BaseActivity {

    TextView nameView;
    TextView sizeView;
    TextView urlView;
    ImageButton openButton;

    String fileName = "";
    String fileSize = "";
    String fileUrl = "";
    String fileSaveUrl = "";


    public FIleDetailActivity() {
        super(R.layout.activity_filedetail);
    }

    /**
     * The extra keys here must match the ones initData reads. The size travels as a string and is
     * shown as is.
     */
    public static void startFIleDetailActivity(Context ctx, String name,
                                               String size, String url, String saveurl) {
        Intent intent = new Intent(ctx, FIleDetailActivity.class);
        intent.putExtra("file_name", name);
        intent.putExtra("file_size", size);
        intent.putExtra("file_url", url);
        intent.putExtra("file_save_url", saveurl);
        ctx.startActivity(intent);
    }

    @Override
    public int getTitleName() {
        return R.string.file_detail;
    }

    @Override
    public void initData() {
        fileName = getIntent().getStringExtra("file_name");
        fileSize = getIntent().getStringExtra("file_size");
        fileUrl = getIntent().getStringExtra("file_url");
        fileSaveUrl = getIntent().getStringExtra("file_save_url");
        nameView.setText(fileName);
        sizeView.setText(fileSize);

        // A non-empty save location takes precedence as the displayed path. For example, save ""
        // with url "/sdcard/a.pdf" shows "/sdcard/a.pdf".
        if (fileSaveUrl.equals("")) {
            urlView.setText(fileUrl);
        } else {
            urlView.setText(fileSaveUrl);
        }
    }

    @Override
    public void initView() {

        nameView = (TextView) findViewById(R.id.file_detail_name);
        sizeView = (TextView) findViewById(R.id.file_detail_size);
        urlView = (TextView) findViewById(R.id.file_detail_url);
        openButton = (ImageButton) findViewById(R.id.file_detail_open);
        openButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.file_detail_open:

                // The cached copy is looked up by name alone, so two files with the same name
                // resolve to one cached path.
                File file = new File(AppCacheUtils.getPathByFolderType(AppCacheUtils.FolderType.files), fileName);
                // Fall back to the original path when the cached copy is missing or empty
                if (file.length() == 0) {
                    file = new File(fileUrl);
                }
                FileOpener.openFile(v.getContext(), file);
                break;
        }
    }
}
