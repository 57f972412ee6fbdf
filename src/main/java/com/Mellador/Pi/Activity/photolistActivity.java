package com.Mellador.Pi.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.Mellador.Pi.MainActivity;
import com.Mellador.Pi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the names of the photos saved under MainActivity.photofile_path, sorted by name.
 */
public class photolistActivity extends Activity {

    private ListView photoList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photolist);
        photoList = findViewById(R.id.photolist_list);
        photoList.setEmptyView(findViewById(R.id.photolist_empty));
    }

    /**
     * Reloaded on every resume, so photos taken meanwhile show up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        photoList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listPhotoNames()));
    }

    /**
     * An unset path or a missing folder gives an empty list.
     */
    private List<String> listPhotoNames() {
        List<String> names = new ArrayList<>();
        if (MainActivity.photofile_path == null) {
            return names;
        }
        File[] files = new File(MainActivity.photofile_path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    names.add(file.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }
}
