/*
 * Loads the company's shift settings, lets the user change them, and posts them back. onCreate
 * sends a GET keyed by id_perusahaan and fills four time labels, the late-tolerance field and four
 * TimePickers from the reply. Each time has its own reusable picker dialog, whose OK button writes
 * a zero-padded HH:mm into its label. The update button calls submitShift, which sends the label
 * texts, not the pickers. The labels are therefore the state shared between loading, editing and
 * saving.
 */
package com.valmemex.absenlite_hrd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class activity_shift extends AppCompatActivity {
	SecurePreferences prefs;
	ApiUrls config;
	TextView startTime;
	TextView endTime;
	TextView restStartTime;
	TextView restEndTime;
	ImageView setStartButton;
	ImageView setEndButton;
	ImageView setRestStartButton;
	ImageView setRestEndButton;
	Button updateButton;
	EditText lateTolerance;

	/**
	 * One dialog per time field, each built once in onCreate around its own inflated picker and
	 * reused on every tap.
	 */
	AlertDialog startPickerDialog;
	AlertDialog endPickerDialog;
	AlertDialog restStartPickerDialog;
	AlertDialog restEndPickerDialog;

	TimePicker startPicker;
	TimePicker endPicker;
	TimePicker restStartPicker;
	TimePicker restEndPicker;

	AlertDialog.Builder startDialogBuilder;
	AlertDialog.Builder endDialogBuilder;
	AlertDialog.Builder restStartDialogBuilder;
	AlertDialog.Builder restEndDialogBuilder;

	/**
	 * Posts the four times and the late tolerance as form fields to edit_shift. A reply whose
	 * error field is "no" counts as success, and any other value shows error_detail. A reply that
	 * is not JSON is only logged, and the progress dialog is dismissed in every outcome.
	 */
	private void submitShift(){
		final ProgressDialog progress = ProgressDialog.show(this, "", "Connecting", true);
		String url = this.config.getBaseUrl() + "absensi_lite/rest_shift/edit_shift";

		RequestQueue queue = ApiUrls.requestQueue(this);

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					Log.d("Error", response);
					JSONObject res = new JSONObject(response);

					if(res.getString("error").equals("no")){
						Toast.makeText(activity_shift.this, "Shift Sukses Diedit", Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(activity_shift.this, res.getString("error_detail"), Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				if(!isFinishing()) {
					progress.dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Concatenating with "" turns a null message into the text "null".
				Toast.makeText(activity_shift.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();

				if(!isFinishing()) {
					progress.dismiss();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String>  params = new HashMap<String, String>();
				params.put("id_perusahaan", prefs.getString("id_perusahaan"));
				params.put("time_start", startTime.getText().toString());
				params.put("time_end", endTime.getText().toString());
				params.put("telat", lateTolerance.getText().toString());
				params.put("rest_start", restStartTime.getText().toString());
				params.put("rest_end", restEndTime.getText().toString());
				return params;

			}
		};

		queue.add(stringRequest);
	}

	protected void hideKeyboard(View view)
	{
		InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shift);



		//Set action bar customization
		ActionBar action = getSupportActionBar();
		action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		action.setCustomView(R.layout.abs_layout);

		AppCompatTextView title = findViewById(R.id.tvTitle);
		title.setText("Pengaturan shift");
		ImageView backButton = findViewById(R.id.backAction);

		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});

		prefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
		config =  new ApiUrls();

		LinearLayout layout = findViewById(R.id.parent_layout);

		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(v);
				return false;
			}
		});

		startTime = findViewById(R.id.timeStart);
		endTime = findViewById(R.id.timeEnd);
		restStartTime = findViewById(R.id.timeStartIst);
		restEndTime = findViewById(R.id.timeEndIst);
		lateTolerance = findViewById(R.id.telatTxt);
		updateButton = findViewById(R.id.updateBtn);

		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				submitShift();

			}
		});

		// Each dialog needs its own inflated view, because a view can have only one parent. The
		// four share one layout but yield four separate pickers.
		View startPickerView = LayoutInflater.from(this).inflate(R.layout.timepicker_layout, null);
		View endPickerView = LayoutInflater.from(this).inflate(R.layout.timepicker_layout, null);
		View restStartPickerView = LayoutInflater.from(this).inflate(R.layout.timepicker_layout, null);
		View restEndPickerView = LayoutInflater.from(this).inflate(R.layout.timepicker_layout, null);

		startPicker = startPickerView.findViewById(R.id.timePick);
		endPicker = endPickerView.findViewById(R.id.timePick);
		restStartPicker = restStartPickerView.findViewById(R.id.timePick);
		restEndPicker = restEndPickerView.findViewById(R.id.timePick);

		// The indeterminate dialog stays up until the current shift loads or the request fails.
		final ProgressDialog progress = ProgressDialog.show(this, "", "Loading", true);

		String url = this.config.getBaseUrl() + "absensi_lite/rest_shift";

		RequestQueue requestQueue = ApiUrls.requestQueue(activity_shift.this);

		// The GET carries the company id from the session preferences.
		requestQueue.add(new JsonObjectRequest(Request.Method.GET, url+"?id_perusahaan="+prefs.getString("id_perusahaan"), null, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {

					// One Calendar is reused for all four pickers, each parse overwriting the
					// previous time.
					Calendar cal = Calendar.getInstance();
					SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

					// Times arrive as HH:mm:ss and are cut to HH:mm for display, so "08:30:00"
					// becomes "08:30", matching the format the picker dialogs write.
					startTime.setText(response.getString("time_start").substring(0,5));
					endTime.setText(response.getString("time_end").substring(0,5));
					// The tolerance is shown as sent, without trimming.
					lateTolerance.setText(response.getString("pTelat"));
					restStartTime.setText(response.getString("pRest_start").substring(0,5));
					restEndTime.setText(response.getString("pRest_end").substring(0,5));

					// The same strings are parsed again to preset each picker to the saved hour
					// and minute. A parse failure stops presetting the remaining pickers but keeps
					// the labels already set.
					try {
						cal.setTime(format.parse(response.getString("time_start")));

						startPicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
						startPicker.setCurrentMinute(cal.get(Calendar.MINUTE));

						cal.setTime(format.parse(response.getString("time_end")));

						endPicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
						endPicker.setCurrentMinute(cal.get(Calendar.MINUTE));

						cal.setTime(format.parse(response.getString("pRest_start")));

						restStartPicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
						restStartPicker.setCurrentMinute(cal.get(Calendar.MINUTE));

						cal.setTime(format.parse(response.getString("pRest_end")));

						restEndPicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
						restEndPicker.setCurrentMinute(cal.get(Calendar.MINUTE));

					} catch (ParseException e) {
						e.printStackTrace();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				if(!isFinishing()) {
					progress.dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// After a failed load, OK only closes the alert and the screen stays open.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity_shift.this);

				builder.setMessage("Gagal terhubung ke server!")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				AlertDialog alert = builder.create();
				alert.setTitle("Error");

				if(!isFinishing()) {
					progress.dismiss();
					alert.show();
				}
			}
		}));

		// The dialog is not cancelable, so OK is the only way out. The chosen time replaces the
		// label text and is saved only when the update button is pressed.
		startDialogBuilder = new AlertDialog.Builder(this);
		startDialogBuilder.setView(startPickerView);
		startDialogBuilder.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// Hour and minute are zero-padded to two digits, so 7 and 5 give
								// "07:05" while 14 and 30 give "14:30", matching the HH:mm shown
								// after loading.
								String selectHour = startPicker.getCurrentHour()+"";
								String selectMin = startPicker.getCurrentMinute()+"";

								if (startPicker.getCurrentHour() < 10 ){
									selectHour = "0"+startPicker.getCurrentHour();
								}

								if (startPicker.getCurrentMinute() < 10 ){
									selectMin = "0"+startPicker.getCurrentMinute();
								}

								startTime.setText(selectHour+":"+selectMin);

								// Closes the dialog. The reused picker keeps its value, so the
								// next open starts from the last choice.
								dialog.cancel();
							}
						});

		startPickerDialog = startDialogBuilder.create();

		// Same flow as the start dialog, writing to the end label.
		endDialogBuilder = new AlertDialog.Builder(this);
		endDialogBuilder.setView(endPickerView);
		endDialogBuilder.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								String selectHour = endPicker.getCurrentHour()+"";
								String selectMin = endPicker.getCurrentMinute()+"";

								if (endPicker.getCurrentHour() < 10 ){
									selectHour = "0"+endPicker.getCurrentHour();
								}

								if (endPicker.getCurrentMinute() < 10 ){
									selectMin = "0"+endPicker.getCurrentMinute();
								}

								endTime.setText(selectHour+":"+selectMin);

								dialog.cancel();
							}
						});

		endPickerDialog = endDialogBuilder.create();

		// Same flow, writing to the rest-start label.
		restStartDialogBuilder = new AlertDialog.Builder(this);
		restStartDialogBuilder.setView(restStartPickerView);
		restStartDialogBuilder.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								String selectHour = restStartPicker.getCurrentHour()+"";
								String selectMin = restStartPicker.getCurrentMinute()+"";

								if (restStartPicker.getCurrentHour() < 10 ){
									selectHour = "0"+restStartPicker.getCurrentHour();
								}

								if (restStartPicker.getCurrentMinute() < 10 ){
									selectMin = "0"+restStartPicker.getCurrentMinute();
								}

								restStartTime.setText(selectHour+":"+selectMin);

								dialog.cancel();
							}
						});

		restStartPickerDialog = restStartDialogBuilder.create();

		// Same flow, writing to the rest-end label.
		restEndDialogBuilder = new AlertDialog.Builder(this);
		restEndDialogBuilder.setView(restEndPickerView);
		restEndDialogBuilder.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								String selectHour = restEndPicker.getCurrentHour()+"";
								String selectMin = restEndPicker.getCurrentMinute()+"";

								if (restEndPicker.getCurrentHour() < 10 ){
									selectHour = "0"+restEndPicker.getCurrentHour();
								}

								if (restEndPicker.getCurrentMinute() < 10 ){
									selectMin = "0"+restEndPicker.getCurrentMinute();
								}

								restEndTime.setText(selectHour+":"+selectMin);

								dialog.cancel();
							}
						});

		restEndPickerDialog = restEndDialogBuilder.create();

		// Pickers are preset only when the load succeeds. Opening a dialog earlier shows the
		// picker's initial time, and OK would then copy that time into the label.
		setStartButton = findViewById(R.id.setStart);
		setEndButton = findViewById(R.id.setEnd);
		setRestStartButton = findViewById(R.id.setStartist);
		setRestEndButton = findViewById(R.id.setEndIst);

		setStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startPickerDialog.show();
			}
		});

		setEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				endPickerDialog.show();
			}
		});
		setRestStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				restStartPickerDialog.show();
			}
		});

		setRestEndButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				restEndPickerDialog.show();
			}
		});

	}


}
