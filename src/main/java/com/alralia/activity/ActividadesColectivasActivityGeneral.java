package com.alralia.activity;

import android.os.Bundle;

import com.alralia.menu.BaseActivity;

public class ActividadesColectivasActivityGeneral extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
