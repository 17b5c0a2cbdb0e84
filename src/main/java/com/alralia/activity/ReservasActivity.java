package com.alralia.activity;

import android.os.Bundle;

import com.alralia.menu.BaseActivity;

/** Provisional: la pantalla de reservas real llega con su propia issue. */
public class ReservasActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
