package com.pelledor.lib.alcoholf2;

import android.support.v7.app.AppCompatActivity;

public class alcoholact extends AppCompatActivity {
}
