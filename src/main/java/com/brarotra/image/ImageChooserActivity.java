/*
 * Activity that lets the user pick a jpg, jpeg or png image from the public Pictures, DCIM and
 * Downloads folders, searched recursively and shown fifteen per page in a grid. onCreate finds
 * views by resource name, collects every path into allImagePath, and the left and right buttons
 * page through it, with getPage updating the page label each time. Tapping an item returns its
 * path, read from the view's tag, under the ImageBridge.ImagePath extra with RESULT_OK. Back
 * returns RESULT_CANCELED.
 */
package com.brarotra.image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class ImageChooserActivity extends Activity {

    private int getStringResource(String name) {
        // Resolved by name at runtime; getIdentifier returns 0 when no such resource exists.
        return getResources().getIdentifier(name, "string", getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getPackageName();
        Resources resources = getResources();
        setContentView(resources.getIdentifier("image_chooser", "layout", packageName));

        imageGrid = findViewById(resources.getIdentifier("grid_view", "id", packageName));
        imageTotal = findViewById(resources.getIdentifier("title", "id", packageName));
        imageCount = findViewById(resources.getIdentifier("count", "id", packageName));

        findViewById(resources.getIdentifier("leftBtn", "id", packageName)).setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                // With no images the adapter is null, but this is safe: currentPage and totalPage
                // are 0, so hasPrePage is false and hasNextPage checks 0 < -1.
                if (hasPrePage())
                {
                    adapter.setDataSource(getPrePage());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        findViewById(resources.getIdentifier("rightBtn", "id", packageName)).setOnClickListener(new OnClickListener() 
        {
            @Override
            public void onClick(View view) 
            {
                if (hasNextPage())
                {
                    adapter.setDataSource(getNextPage());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // A missing permission only shows a toast; scanning still runs and may find nothing.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, getStringResource("no_perm_img"), Toast.LENGTH_LONG).show();
        }

        // Scan order sets display order: Pictures first, then DCIM, then Downloads.
        queryAllImages(Environment.DIRECTORY_PICTURES);
        queryAllImages(Environment.DIRECTORY_DCIM);
        queryAllImages(Environment.DIRECTORY_DOWNLOADS);

        // The title view shows the total image count.
        imageTotal.setText(Integer.toString(allImagePath.size()));
        if (allImagePath.size() > 0)
        {
            currentPage = 0;
            // Rounds up: 31 images give 30/15+1 = 3 pages, and 15 give 1.
            totalPage = (allImagePath.size() - 1) / PerPageNum + 1;
            // init the adapter with clicking items
            adapter = new ImageGridAdapter(ImageChooserActivity.this, new OnClickListener() {
                public void onClick(View v) {
                    // The adapter is expected to tag each item view with its image path.
                    String selectedImgPath = (String) v.getTag();
                    Intent intent = new Intent();
                    intent.putExtra(ImageBridge.ImagePath, selectedImgPath);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });

            adapter.setDataSource(getPage());
            imageGrid.setAdapter(adapter);
        }
        else
        {
            imageCount.setText("0/0");
        }
    }

    private ArrayList<String> getPrePage()
    {
        // Callers check hasPrePage or hasNextPage first, so currentPage stays within 0 to
        // totalPage-1.
        --currentPage;
        return getPage();
    }

    private ArrayList<String> getNextPage()
    {
        ++currentPage;
        return getPage();
    }

    private ArrayList<String> getPage()
    {
        int imageNum = allImagePath.size();
        // Example: page index 2 of 31 images gives start 30 and end min(45, 31) = 31, so one image
        // and the label "3/3".
        int startIndex = PerPageNum * currentPage;
        int endIndex = Math.min(PerPageNum * (currentPage + 1), imageNum);
        ArrayList<String> images = new ArrayList<String>();

        for (int i = startIndex; i < endIndex; ++i)
        {
            images.add(allImagePath.get(i));
        }

        imageCount.setText(String.format("%d/%d", currentPage + 1, totalPage));
        return images;
    }

    private boolean hasNextPage()
    {
        return currentPage < totalPage - 1;
    }

    private boolean hasPrePage()
    {
        return currentPage > 0;
    }

    private boolean IsSupportedFile(String filePath) {
        // The extension is the text after the last dot, lowercased with the default locale so
        // "IMG.JPG" matches.
        String ext = filePath.substring((filePath.lastIndexOf(".") + 1), filePath.length());

        if (FILE_EXTN.contains(ext.toLowerCase(defLoc))) 
        {
            return true; 
        }
        else 
        {
            return false;
        }
    }

    private void queryAllImages(String folder)
    {
        File f = Environment.getExternalStoragePublicDirectory(folder);
        // Folders that are missing or not directories are skipped.
        if (f.isDirectory())
            queryFolder(f);
    }

    private void queryFolder(File directory)
    {
        File[] listFile = directory.listFiles();
        // listFiles returns null for an unreadable directory, which is skipped.
        if (listFile != null && listFile.length > 0){
            for (int i = 0; i < listFile.length; i++) {
                String filePath = listFile[i].getAbsolutePath();
                File f = new File(filePath);
                if (f.isDirectory())
                {
                    // Subfolders are searched depth-first, and their images are added in the order
                    // they are listed.
                    queryFolder(f);
                }
                else if (IsSupportedFile(filePath))
                {
                    allImagePath.add(filePath);
                }
            }
        }
    }

    @Override
    public void onBackPressed(){
        // Gives the caller an explicit cancel result with no intent.
        setResult(RESULT_CANCELED, null);
        super.onBackPressed();
    }

    private int currentPage = 0;
    private int totalPage = 0;

    /**
     * Page size used both for slicing pages and for counting totalPage.
     */
    public static final int PerPageNum = 15;
    public static final List<String> FILE_EXTN = Arrays.asList("jpg", "jpeg", "png");
    private Locale defLoc = Locale.getDefault();
    private LinkedList<String> allImagePath = new LinkedList<String>();

    private GridView imageGrid;
    private TextView imageTotal, imageCount;
    private ImageGridAdapter adapter;
}
