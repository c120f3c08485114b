package com.pelmerio.mypicturepuzzle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The start screen: one button for the device's pictures and one for each bundled category, each
 * naming its gallery's image_source in its tag.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle instance) {
        super.onCreate(instance);
        setContentView(R.layout.main);
    }

    public void onBTGalleryClick(View view) {
        Intent intent = new Intent(this, PictureGalleryActivity.class);
        intent.putExtra("image_source", (String) view.getTag());
        startActivity(intent);
    }
}
