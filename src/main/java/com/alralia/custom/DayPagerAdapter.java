/*
 * Shows one ViewPager page per DaySchedule: a day with classes gets a ListView backed by
 * ClassListAdapter, and a day without classes gets a centered "no classes" text. ListViews are
 * kept in listViews at the same index as their day and reused whenever a page is instantiated
 * again. Clicks on a class are passed to the ClassClickListener, which is read at click time, so
 * it can be set after construction.
 */
package com.alralia.custom;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alralia.adapters.ClassListAdapter;
import com.alralia.model.ClassSession;
import com.alralia.model.DaySchedule;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador del viewPager de la lista de clases.
 * Coloca en cada pagina del viewPager una lista de clases asociada a un dia
 */
public class DayPagerAdapter extends PagerAdapter{

    List<DaySchedule> days;
    Activity activity;
    List<ListView> listViews;
    private ClassClickListener listener;

    public DayPagerAdapter(Activity activity, List<DaySchedule> days){
        this.days = days;
        this.activity = activity;
        listViews = new ArrayList<>();
        // Building the last day's list recurses down to index 0, so after construction listViews
        // holds one ListView per day, including days with no classes.
        if (!days.isEmpty())
            createDayList(days.size()-1);
    }

    private ListView createDayList(int index){
        ListView classList = new ListView(activity);
        classList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Crea primero las listas de los dias anteriores
        if(index > listViews.size())
            createDayList(index - 1);

        ClassListAdapter adapter = new ClassListAdapter(activity,
                days.get(index).classes);
        adapter.setItemClickListener(new ClassListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ClassSession classItem) {
                if(listener != null)
                    listener.onClassClick(classItem);
            }
        });

        classList.setAdapter(adapter);
        // List.add needs index <= size, which the recursion above guarantees: starting from an
        // empty list, index 2 creates 0, then 1, then 2, in that order.
        listViews.add(index, classList);
        return classList;
    }

    @Override
    public Object instantiateItem(View collection, int position) {
        View view;
        if(days.get(position).classes.size() > 0) {
            // With days unchanged since construction this index is already filled, so the cached
            // ListView is added back to the pager.
            if (position >= listViews.size()) {
                view = createDayList(position);
            } else {
                view = listViews.get(position);
            }
            ((ViewPager) collection).addView(view);
        } else {
            // The empty-day text view is built anew on every call and is not cached.
            TextView errorMessage = new TextView(activity);
            view = errorMessage;
            errorMessage.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            errorMessage.setTypeface(errorMessage.getTypeface(), Typeface.BOLD);
            errorMessage.setTextSize(16);
            errorMessage.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            errorMessage.setTextColor(Color.BLACK);
            errorMessage.setText("No hay clases para este dia");

            if(position >= listViews.size())
                listViews.add(position, null);

            ((ViewPager) collection).addView(view);
        }
        return view;
    }

    /**
     * Removes only the view from the pager; cached ListViews stay in listViews for the next
     * instantiateItem.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    public void setClassClickListener(ClassClickListener listener){
        this.listener = listener;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return days.get(position).title;
    }

    public interface ClassClickListener{
        void onClassClick(ClassSession session);
    }

}
