/*
 * Shows a 24-hour time picker dialog seeded with the values from setTime and reports the chosen
 * time as text to an OnTimePickedListener. The listener comes from setOnTimeSetListener or, when
 * none is set as the dialog is created, from the host activity if it implements the interface.
 */
package com.alralia.pickers;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
	
	private OnTimePickedListener listener;
    private int hour;
    private int minute;

   
	public interface OnTimePickedListener {
    	public void onTimePicked(String horario);     
    }
    
    public TimePickerFragment() {
    	hour = 0;
    	minute = 0;
    }
    
    public void setOnTimeSetListener(OnTimePickedListener callback) {  
        listener = callback;
    }
    
    public void setTime(int hora, int minuto) {  
        hour = hora;
        minute = minuto;
    }
	
	

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Recreated after a rotation, the fragment has lost its listener: the host takes its place.
        if (listener == null && getActivity() instanceof OnTimePickedListener)
            listener = (OnTimePickedListener) getActivity();
        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minute, true);
    }

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minutes) {
		// Only the minutes are zero-padded: 9:05 gives "9:05" and 14:30 gives "14:30", so the hour
		// has one digit below 10.
		String stringHora = Integer.toString(hourOfDay);
    	String stringMinuto = Integer.toString(minutes);
    	if(stringMinuto.length() == 1)
    		stringMinuto = "0"+stringMinuto;
    	
    	listener.onTimePicked(stringHora+":"+stringMinuto);
    	
	}
}
