/*
 * Fills a date-time picker dialog that another fragment hosts. createArguments builds the bundle
 * of theme, host tag, initial date and title, newInstance attaches it, and onCreateView looks up
 * the host by that tag through PickerDialogHost to set the title and buttons. The host must
 * already be in the fragment manager under that tag before the view is created. On accept, when
 * the activity does not implement PickerListener, the chosen moment is broadcast as
 * DATE_TIME_SELECTED and the host's cancel listener is invoked.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.joda.time.DateTime;

public class DateTimePickerFragment extends Fragment {

	private static final String TAG = DateTimePickerFragment.class.getSimpleName();

	/**
	 * Whether the activity implements this interface decides which branch the accept button takes.
	 */
	public static interface PickerListener {
	}

	PickerListener host;
	
	private int theme;
	private PickerViews views;
	private PickerDialogHost pickerHost;
	
	public DateTimePickerFragment() {
	}
	
	@Override
    public void onAttach(final Context activity) {
    	super.onAttach(activity);
    	try {
    		// A failed cast leaves host null, which selects the broadcast branch on accept.
    		this.host = (PickerListener)activity;
        } catch(final ClassCastException e) {
        }
    }
	
	public static Bundle createArguments(String fragmentTag, int theme, DateTime initialDate, String title) {
	 	   	
		Bundle pickerArguments = new Bundle();
		pickerArguments.putInt("THEME", theme);
		pickerArguments.putString("FRAGMENT_TAG", fragmentTag);
		pickerArguments.putSerializable(DateTime.class.getName(), initialDate);
		pickerArguments.putString("TITLE", title);		
		return pickerArguments;
	}
		
	public static Fragment newInstance(Bundle pickerArguments) {
	 	
		DateTimePickerFragment fragment = new DateTimePickerFragment();
		fragment.setArguments(pickerArguments);		
		return fragment;
	}	

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	
		theme = getArguments().getInt("THEME");	
		// The cast requires the fragment registered under the argument tag to implement
		// PickerDialogHost.
		pickerHost = (PickerDialogHost)this.getActivity().getSupportFragmentManager().findFragmentByTag(getArguments().getString("FRAGMENT_TAG"));

		View pickerView;
		Context contextThemeWrapper;

        // Inflating through a themed clone applies the argument theme to the pickers instead of
        // the activity's theme.
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), theme);
        LayoutInflater pickerInflater = (LayoutInflater)contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        pickerInflater = pickerInflater.cloneInContext(contextThemeWrapper);
        pickerView = pickerInflater.inflate(R.layout.date_time_picker, container, false);

		views = new PickerViews();
		
    	views.datePicker = (DatePicker)pickerView.findViewById(R.id.pckr_date);
		views.timePicker = (TimePicker)pickerView.findViewById(R.id.pckr_time);

		final String title = getArguments().getString("TITLE");
		pickerHost.getTitleView().setText(title);
		
		views.datePicker.updateDate(TrueTimeHelper.now().getYear() + 1, TrueTimeHelper.now().getMonthOfYear() - 1, TrueTimeHelper.now().dayOfMonth().get());

        // From API 11, past dates are blocked by a minimum date; older versions use a listener
        // that resets the picker to today.
        if (Build.VERSION.SDK_INT >= 11) {
    		views.datePicker.setMinDate(TrueTimeHelper.now().getMillis());
        }
        else {

            final int year = TrueTimeHelper.now().getYear();
            final int month = TrueTimeHelper.now().getMonthOfYear() - 1;
            final int day = TrueTimeHelper.now().dayOfMonth().get();

    		views.datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
                    @Override public void onDateChanged(DatePicker view, int nyear, int nmonth, int nday) {
                        // The picker month is 0-based, so it is increased by 1 for DateTime. The
                        // built date is at 00:00, so today itself also compares as before now and
                        // is reset to the same day.
                        final DateTime date = new DateTime(nyear, nmonth + 1, nday, 0, 0);
                        if (date.isBefore(TrueTimeHelper.now()))
                          view.init(year, month, day, this); // reset to the current date
                      }
                 });
        }
		
    	DateTime date = (DateTime)getArguments().getSerializable(DateTime.class.getName());
		// Converts back to the picker's 0-based month: a DateTime in March gives 2.
		views.datePicker.updateDate(date.getYear(), date.getMonthOfYear()-1, date.getDayOfMonth());
		
		// The 24-hour view follows the system time format setting.
		views.timePicker.setIs24HourView(DateFormat.is24HourFormat(this.getActivity()));
		views.timePicker.setCurrentHour(date.getHourOfDay());
		views.timePicker.setCurrentMinute(date.getMinuteOfHour());
		
		pickerHost.getCancelButton().setVisibility(View.VISIBLE);
		pickerHost.getCancelButton().setText(getString(R.string.cancel));
	    pickerHost.getCancelButton().setOnClickListener(pickerHost.getCancelListener());

		pickerHost.getAcceptButton().setVisibility(View.VISIBLE);
		pickerHost.getAcceptButton().setText(getString(R.string.accept));

	    pickerHost.getAcceptButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				try {

					if(host != null) {
						// the listener has no callback; the picker values are only read
						views.datePicker.getYear();
						views.datePicker.getMonth();
						views.datePicker.getDayOfMonth();
						views.timePicker.getCurrentHour();
						views.timePicker.getCurrentMinute();
					}
					else {
                        // getMonth 11 becomes month 12, December, with hour and minute taken from
                        // the time picker.
                        final DateTime date = new DateTime(views.datePicker.getYear(),views. datePicker.getMonth()+1, views.datePicker.getDayOfMonth(), views.timePicker.getCurrentHour(), views.timePicker.getCurrentMinute());
                        BroadcastEvents.sendEventWithSerializable(BroadcastEvents.COMMON_MESSAGE_ACTION, BroadcastEvents.EventType.DATE_TIME_SELECTED, date);
						// Invokes the same cancel listener bound to the host's cancel button,
						// passing a null view.
						pickerHost.getCancelListener().onClick(null);
					}
				}
				catch(Exception e) {

                    Logger.logError(TAG, e);

				}
			}
		});

		return pickerView;
	}
	
	static final class PickerViews {
		
		public DatePicker datePicker;
		public TimePicker timePicker;
	}
}
