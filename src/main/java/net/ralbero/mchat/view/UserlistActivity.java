/*
 * Activity that only calls the base onCreate and sets no content view.
 */
package net.ralbero.mchat.view;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class UserlistActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
