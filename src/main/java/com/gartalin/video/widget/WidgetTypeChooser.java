/*
 * Answers at once with RESULT_OK and a "widget-type" extra holding the album widget-type id,
 * finishing without any screen of its own.
 */
package com.gartalin.video.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.gartalin.video.R;

public class WidgetTypeChooser extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent().putExtra("widget-type", R.id.widget_type_album);
        setResult(RESULT_OK, data);
        finish();
    }
}
