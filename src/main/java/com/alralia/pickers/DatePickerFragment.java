/*
 * Shows a date picker dialog seeded with the values from setDate and reports the chosen date to an
 * OnDatePickedListener. The listener comes from setOnDateSetListener or, when none is set as the
 * dialog is created, from the host activity if it implements the interface.
 */
package com.alralia.pickers;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
	
	private OnDatePickedListener listener;
    private int year;
    private int month;
    private int day;

   
	public interface OnDatePickedListener {
    	public void onDatePicked(int año, int mes, int dia);     
    }
    
    public DatePickerFragment() {
    	year = 0;
    	month = 0;
    	day = 0;
    }
    
    public void setDate(int año, int mes, int dia){
    	year = año;
    	month = mes;
    	day = dia;
    }
	
	public void setOnDateSetListener(OnDatePickedListener callback) {  
        listener = callback;
    }
	
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated after a rotation, the fragment has lost its listener: the host takes its place.
        if (listener == null && getActivity() instanceof OnDatePickedListener)
            listener = (OnDatePickedListener) getActivity();
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }
    

    @Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// The dialog's month is zero-based and is passed on one-based, so March arrives as 3,
		// while setDate takes the zero-based form the dialog expects.
		listener.onDatePicked(year, month+1, day);
	}
 
}
