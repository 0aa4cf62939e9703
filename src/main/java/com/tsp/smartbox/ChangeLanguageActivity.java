package com.tsp.smartbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.smartboxtesting.R;

import utils.Util;

/**
 * The language chooser that the login screen's flag opens: saves the choice as pref my_language_key (the
 * suffix of the database's language columns) and starts the app over at a login screen built in it.
 */
public class ChangeLanguageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.change_language_title);
        final String[] codes = getResources().getStringArray(R.array.language_codes);
        ListView languages = new ListView(this);
        languages.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.language_names)));
        languages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Util.savePreferences(ChangeLanguageActivity.this, "my_language_key", codes[position]);
                startActivity(new Intent(ChangeLanguageActivity.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            }
        });
        setContentView(languages);
    }
}
