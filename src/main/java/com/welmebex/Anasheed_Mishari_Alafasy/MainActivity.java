/*
 * Builds a plain list of screen titles from a class-name array, skipping its first entry, and
 * launches the chosen class.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the podcast screens named in R.array.activity_000_classes (after this class,
 * which heads it) by their titles, and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] names = getResources().getStringArray(R.array.activity_000_classes);
        // Row i takes names[i + 1]; an empty array gives length -1 and throws.
        classNames = new String[names.length - 1];
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            classNames[i] = names[i + 1];
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            // Finds the string resource named after the simple class name, so "a.b.Podcast1" looks
            // up Podcast1_activity_title; a missing one gives id 0, which getString rejects.
            titles[i] = getString(getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName()));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes classNames directly because both arrays share one order.
        startActivity(new Intent().setClassName(this, classNames[position]));
    }
}
