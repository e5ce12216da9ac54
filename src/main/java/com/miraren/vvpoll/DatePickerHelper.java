/*
 * Shows a dialog with day, month and year wheels and reports the chosen date to a
 * DatePickerListener. Each constructor builds a title row, a wheel row and a button row, and sets
 * the month and year wheels from the given date. It then calls getSelectedDate, which rebuilds the
 * day wheel for the chosen month and year. The same call runs on every month or year change, so
 * the day count follows short months and leap years. Select passes a Calendar built from the
 * wheels to onDateSet, while the Cancel button and cancel() both report onCancel.
 */
package com.miraren.vvpoll;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.wheel.ArrayWheelAdapter;
import com.wheel.NumericWheelAdapter;
import com.wheel.OnWheelChangedListener;
import com.wheel.WheelView;

import java.util.Calendar;

public class DatePickerHelper extends Dialog
{
	private DatePickerListener listener;
	/**
	 * The starting date: it sets the initial wheels and marks which day, month and year are
	 * highlighted, and getSelectedDate never changes it.
	 */
	Calendar selectedDate = null;
	/**
	 * maxYear minus minYear; year wheel positions run from 0 at minYear to yearRange at maxYear.
	 */
	private int yearRange = 0;
	private int minYear = 0;
	private int maxYear = 0;
	private Context context;
	/**
	 * Defaults to true, so the constructor without a translate argument always translates.
	 */
	private boolean translate = true;

	public DatePickerHelper(Context context, String title, int minYear, int maxYear, Calendar selectedDate, DatePickerListener listener) {
		super(context);

		this.context = context;
		this.listener = listener;
		this.minYear = minYear;
		this.maxYear = maxYear;
		this.selectedDate = selectedDate;
		this.yearRange = this.maxYear - this.minYear;
		LinearLayout parent = new LinearLayout(this.context);
		parent.setOrientation(LinearLayout.VERTICAL);

		LinearLayout wheelContainer = new LinearLayout(this.context);

		//layout_datepicker_top.xml
		RelativeLayout topRow = (RelativeLayout)  ((LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_datepicker_top, null);
		TextView txtTitle = topRow.findViewById(R.id.txtTitle);
		String translateTitle = title;
		if(translate)
		{
			translateTitle = VVPollApp.getInstance().translate(title);
		}
		txtTitle.setText(VVPollApp.getInstance().translate(translateTitle));

		//layout_datepicker_bottom.xml
		LinearLayout bottomRow = (LinearLayout) ((LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_datepicker_bottom, null);
		Button btnSelect = bottomRow.findViewById(R.id.btnSelect);
		Button btnCancel = bottomRow.findViewById(R.id.btnCancel);
		btnSelect.setText(translate ? VVPollApp.getInstance().translate("Select") : "Select");
		btnCancel.setText((translate ? VVPollApp.getInstance().translate(context.getResources().getString(R.string.Cancel)) : context.getResources().getString(R.string.Cancel)));

		//Add pickers row
		final WheelView monthPicker = new WheelView(this.context);
		final WheelView yearPicker = new WheelView(this.context);

		final WheelView dayPicker = new WheelView(this.context);
		wheelContainer.addView(dayPicker, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
		wheelContainer.addView(monthPicker, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
		wheelContainer.addView(yearPicker, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

		// Window features must be requested before setContentView, so this precedes it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		parent.addView(topRow);
		parent.addView(wheelContainer);
		parent.addView(bottomRow);

		setContentView(parent);

		// The native typeface is applied to the whole dialog only when translating.
		if(translate)
		{
			AppUtils.applyNativeFace(this.context, parent);
		}

		final Dialog dateDialog = this;
		// Set after setContentView so the dialog spans the full screen width and wraps its height.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Any month or year change rebuilds the day wheel through getSelectedDate; the returned
		// Calendar is not used here.
		OnWheelChangedListener changeListener = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

				getSelectedDate(yearPicker, monthPicker, dayPicker);
			}
		};
		//set month
		final int selectedMonth = selectedDate.get(Calendar.MONTH);
		final String[] months = new String[]{
				"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"
		};
		monthPicker.setViewAdapter(new MonthWheelAdapter(context, months, selectedMonth));
		monthPicker.setCurrentItem(selectedMonth);
		monthPicker.addChangingListener(changeListener);

		//set year
		final int selectedYear = selectedDate.get(Calendar.YEAR);
		// The year wheel lists minYear to maxYear, and maxYear - yearRange equals minYear, so the
		// index is selectedYear - minYear. With 1900 to 2020 and 1985, the index is 85, and
		// getSelectedDate maps it back as 2020 + (85 - 120) = 1985.
		yearPicker.setViewAdapter(new NumberWheelAdapter(context, minYear, maxYear, yearRange, this.selectedDate.get(Calendar.YEAR) - (maxYear - yearRange)));
		yearPicker.setCurrentItem(selectedYear - (maxYear - yearRange));
		yearPicker.addChangingListener(changeListener);


		//Further set date picker
		getSelectedDate(yearPicker, monthPicker, dayPicker);
		dayPicker.setCurrentItem(selectedDate.get(Calendar.DAY_OF_MONTH) -1);

		btnSelect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Calendar selectedDate = getSelectedDate(yearPicker, monthPicker, dayPicker);
				listener.onDateSet(dateDialog, selectedDate);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				listener.onCancel(dateDialog);
			}
		});
	}

	/**
	 * Builds the same dialog as the other constructor, except that translate is assigned from the
	 * argument before anything reads it.
	 */
	public DatePickerHelper(Context context, String title, int minYear, int maxYear, Calendar selectedDate, DatePickerListener listener, boolean translate) {
		super(context);

		this.context = context;
		this.translate = translate;
		this.listener = listener;
		this.minYear = minYear;
		this.maxYear = maxYear;
		this.selectedDate = selectedDate;
		this.yearRange = this.maxYear - this.minYear;
		LinearLayout parent = new LinearLayout(this.context);
		parent.setOrientation(LinearLayout.VERTICAL);

		LinearLayout wheelContainer = new LinearLayout(this.context);

		//layout_datepicker_top.xml
		RelativeLayout topRow = (RelativeLayout)  ((LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_datepicker_top, null);
		TextView txtTitle = topRow.findViewById(R.id.txtTitle);
		String translateTitle = title;
		if(translate)
		{
			translateTitle = VVPollApp.getInstance().translate(title);
		}
		txtTitle.setText(translateTitle);

		//layout_datepicker_bottom.xml
		LinearLayout bottomRow = (LinearLayout) ((LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_datepicker_bottom, null);
		Button btnSelect = bottomRow.findViewById(R.id.btnSelect);
		Button btnCancel = bottomRow.findViewById(R.id.btnCancel);
		btnSelect.setText(translate ? VVPollApp.getInstance().translate("Select") : "Select");
		btnCancel.setText((translate ? VVPollApp.getInstance().translate(context.getResources().getString(R.string.Cancel)) : context.getResources().getString(R.string.Cancel)));

		//Add pickers row
		final WheelView monthPicker = new WheelView(this.context);
		final WheelView yearPicker = new WheelView(this.context);

		final WheelView dayPicker = new WheelView(this.context);
		wheelContainer.addView(dayPicker, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
		wheelContainer.addView(monthPicker, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f));
		wheelContainer.addView(yearPicker, new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		parent.addView(topRow);
		parent.addView(wheelContainer);
		parent.addView(bottomRow);

		setContentView(parent);

		if(translate)
		{
			AppUtils.applyNativeFace(this.context, parent);
		}

		final Dialog dateDialog = this;
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		OnWheelChangedListener changeListener = new OnWheelChangedListener()
		{
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {

				getSelectedDate(yearPicker, monthPicker, dayPicker);
			}
		};
		//set month
		final int selectedMonth = selectedDate.get(Calendar.MONTH);
		final String[] months = new String[]{
				"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"
		};
		monthPicker.setViewAdapter(new MonthWheelAdapter(context, months, selectedMonth));
		monthPicker.setCurrentItem(selectedMonth);
		monthPicker.addChangingListener(changeListener);

		//set year
		final int selectedYear = selectedDate.get(Calendar.YEAR);
		yearPicker.setViewAdapter(new NumberWheelAdapter(context, minYear, maxYear, yearRange, this.selectedDate.get(Calendar.YEAR) - (maxYear - yearRange)));
		yearPicker.setCurrentItem(selectedYear - (maxYear - yearRange));
		yearPicker.addChangingListener(changeListener);


		//Further set date picker
		getSelectedDate(yearPicker, monthPicker, dayPicker);
		dayPicker.setCurrentItem(selectedDate.get(Calendar.DAY_OF_MONTH) -1);

		btnSelect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				Calendar selectedDate = getSelectedDate(yearPicker, monthPicker, dayPicker);
				listener.onDateSet(dateDialog, selectedDate);
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				listener.onCancel(dateDialog);
			}
		});
	}

	/**
	 * Returns a Calendar from Calendar.getInstance, so it keeps the current time of day, with year
	 * and month taken from the wheels. It also swaps in a day adapter sized to that month and
	 * clamps the current day into it. Example: the 31st with February 2023 selected becomes the
	 * 28th.
	 */
	Calendar getSelectedDate(WheelView yearPicker, WheelView monthPicker, WheelView dayPicker) {
		Calendar selectedDate = Calendar.getInstance();
		// Inverse of the index used when the year wheel was set: index 0 gives maxYear -
		// yearRange, which is minYear.
		selectedDate.set(Calendar.YEAR, maxYear + (yearPicker.getCurrentItem() - yearRange));

		int selectedYear = maxYear + (yearPicker.getCurrentItem() - yearRange);

		selectedDate.set(Calendar.MONTH, monthPicker.getCurrentItem());

		//update Date picker
		int numberOfDays = 0;
		switch(monthPicker.getCurrentItem())
		{
			case 0: case 2: case 4: case 6: case 7: case 9: case 11:
				numberOfDays = 31;
				break;
			case 3: case 5: case 8: case 10:
				numberOfDays = 30;
				break;
			case 1:
				// Gregorian rule: 2000 and 2024 give 29 days, 1900 and 2023 give 28.
				if((selectedYear % 400 == 0) || (selectedYear % 4 == 0 && selectedYear % 100 != 0)) //Leap year
				{
					numberOfDays = 29;
				}
				else //Normal year
				{
					numberOfDays = 28;
				}
				break;
		}
		// The highlight index comes from the original date's day, so that day stays highlighted
		// even after the month or year changes.
		NumberWheelAdapter dateAdapter = new NumberWheelAdapter(context, 1, numberOfDays, 0, this.selectedDate.get(Calendar.DAY_OF_MONTH) - 1);
		dayPicker.setViewAdapter(dateAdapter);
		// Keeps the current day when it fits and otherwise takes the last day. The 31st, item 30,
		// becomes min(30, 31) = 30 in April, so item 29 is shown.
		int dateToSet = Math.min(numberOfDays, dayPicker.getCurrentItem() + 1);
		dayPicker.setCurrentItem(dateToSet - 1, true);
		selectedDate.set(Calendar.DATE, dateToSet);

		return selectedDate;
	}

	/**
	 * Dialog.cancel also runs when a cancelable dialog is cancelled by the back key, so that path
	 * reports onCancel too; a null listener is tolerated here.
	 */
	@Override
	public void cancel() {
		super.cancel();
		if (listener != null) {
			listener.onCancel(this);
		}
	}


	// Adapters for date, month, year

	// Month adapter
	private class MonthWheelAdapter extends ArrayWheelAdapter<String> {

		/**
		 * Index of the row being built, stored by getItem so configureTextView can compare it with
		 * selectedMonth.
		 */
		int currentIndex;
		int selectedMonth;

		public MonthWheelAdapter(Context context, String[] items, int selectedMonth) {
			super(context, items);
			this.selectedMonth = selectedMonth;
			this.setTextSize(20);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			// Only the starting month gets the highlight colour; every row is bold.
			if (currentIndex == selectedMonth) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(null, Typeface.BOLD);
		}

		@Override
		public View getItem(int index, View cachedView, android.view.ViewGroup parent) {
			// Stored before delegating, so the row built by super.getItem is compared against its
			// own index.
			currentIndex = index;
			return super.getItem(index, cachedView, parent);
		}

	}

	// Year/Date adapter
	private class NumberWheelAdapter extends NumericWheelAdapter {

		/**
		 * Index of the row being built, stored by getItem so configureTextView can compare it with
		 * selectedIndex.
		 */
		int currentIndex;
		int selectedIndex;
		int startOffset;

		public NumberWheelAdapter(Context context, int minValue, int maxValue, int startOffset, int selectedIndex) {
			super(context, minValue, maxValue);
			this.startOffset = startOffset;
			this.selectedIndex = selectedIndex;
			this.setTextSize(20);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			// Only the starting year or day gets the highlight colour; every row is bold.
			if (currentIndex == selectedIndex) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(null, Typeface.BOLD);
		}

		@Override
		public View getItem(int index, View cachedView, android.view.ViewGroup parent) {
			currentIndex = index;
			return super.getItem(index, cachedView, parent);
		}

	}

	/**
	 * Neither button dismisses the dialog in this class, so each callback receives the dialog for
	 * the listener to close. onCancel is reported by both the Cancel button and cancel().
	 */
	public interface DatePickerListener {
		void onCancel(Dialog dateDialog);
		void onDateSet(Dialog dateDialog, Calendar selectedDate);
	}

}
