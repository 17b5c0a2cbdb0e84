package com.alralia.custom;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * LinearLayoutManager para listas que se ajustan a su contenido dentro de otra vista.
 */
public class LLayoutWrapContentManager extends LinearLayoutManager {

    public LLayoutWrapContentManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
