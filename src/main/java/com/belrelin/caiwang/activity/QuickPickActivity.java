package com.belrelin.caiwang.activity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 机选号码
 */
public class QuickPickActivity extends AppCompatActivity {
}
