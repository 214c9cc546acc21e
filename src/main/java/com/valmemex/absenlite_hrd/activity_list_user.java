/*
 * Shows the employees returned for the signed-in account as a filterable list. onCreate fetches
 * the member array after a half-second delay. On success it builds the list adapter and the name
 * suggestions, and only then sets loaded and the swipe-refresh listener. loadUsers repeats the
 * same fetch for refresh and onResume, reusing the existing adapter. Both paths store the response
 * in users, which filterUsers reads whenever the filter text changes, and both replace the single
 * filterWatcher.
 */
package com.valmemex.absenlite_hrd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class activity_list_user extends AppCompatActivity {
	SecurePreferences prefs;
	ApiUrls config;
	RecyclerView listView;
	AutoCompleteTextView filterInput;
	UserListAdapter adapter;
	/**
	 * Latest array from the server. It is null until the first successful response, which is why
	 * the watchers check it before filtering.
	 */
	JSONArray users;
	SwipeRefreshLayout refreshLayout;
	/**
	 * Set only on onCreate's success path, so onResume reloads only once the adapter exists; a
	 * failed first load leaves it false.
	 */
	Boolean loaded = false;
	/** The filter box's one watcher; each load replaces it rather than adding another. */
	TextWatcher filterWatcher;

	/**
	 * Rebuilds the adapter contents from users with a case-insensitive substring match on
	 * first_name. For example, typing "an" keeps "Andi" and "SANTI" but drops "Budi". An empty
	 * filter keeps every entry, and an entry without first_name throws inside the loop and is
	 * skipped without stopping the rest.
	 */
	private void filterUsers() {
		// The dialog is shown and dismissed within this same synchronous call.
		final ProgressDialog progress = ProgressDialog.show(this, "", "Loading", true);
		JSONArray datas = new JSONArray();

		for (int i = 0; i < this.users.length(); i++) {
			try {
				if (this.users.getJSONObject(i).getString("first_name").toLowerCase().contains(this.filterInput.getText().toString().toLowerCase()) || this.filterInput.getText().toString().equals("")) {
					datas.put(this.users.getJSONObject(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		adapter.setUsers(datas);

		progress.dismiss();
	}

	/**
	 * Closes the soft keyboard for the window holding the given view. The touch listeners return
	 * false after calling it, so the touch still reaches the view.
	 */
	protected void hideKeyboard(View view)
	{
		InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Refetches the member list for refresh and resume. It calls adapter.setUsers directly, so it
	 * relies on onCreate's success having created the adapter, which the loaded flag ensures for
	 * onResume.
	 */
	public void loadUsers(){

		String url = config.getBaseUrl() + "absensi_lite/rest_lite/data_member";

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {

				RequestQueue requestQueue = ApiUrls.requestQueue(activity_list_user.this);
				// The account id from the "user-session" preferences goes out as the idhrd query
				// parameter.
				requestQueue.add(new JsonArrayRequest(Request.Method.GET, url+"?idhrd="+prefs.getString("id"), null, new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray response) {

							users = response;
							ArrayList<String> userFilter = new ArrayList<>();

							for (int i = 0; i < response.length(); i++) {
								try {
									userFilter.add(response.getJSONObject(i).getString("first_name"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							ArrayAdapter<String> adapterFilter = new ArrayAdapter<String>(
									activity_list_user.this,
									android.R.layout.simple_spinner_dropdown_item,
									userFilter);

							// Suggestions are rebuilt from the fresh names so the dropdown matches
							// the new list.
							filterInput.setAdapter(adapterFilter);
							// Removing the previous watcher first keeps exactly one filter
							// listener across reloads; otherwise each refresh would add another
							// filterUsers run per keystroke.
							filterInput.removeTextChangedListener(filterWatcher);
							filterInput.addTextChangedListener(filterWatcher = new TextWatcher() {
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
								}

								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								}

								@Override
								public void afterTextChanged(Editable editable) {
									if (users != null){
										filterUsers();
									}
								}
							});

							// The full list is shown even if filter text is present; the filter is
							// reapplied only on the next text change.
							adapter.setUsers(users);

							refreshLayout.setRefreshing(false);

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Unlike the first load, a failed refresh keeps the screen open, and
							// OK only closes the dialog.
							refreshLayout.setRefreshing(false);
							AlertDialog.Builder builder = new AlertDialog.Builder(activity_list_user.this);

							builder.setMessage("Gagal terhubung ke server!")
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									});
							AlertDialog alert = builder.create();
							alert.setTitle("Error");

							// The alert is skipped when the activity is already finishing.
							if(!isFinishing()) {
								alert.show();
							}
						}
					})
				);
			}
		}, 500);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_user);



		//Set action bar customization
		ActionBar action = getSupportActionBar();
		action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		action.setCustomView(R.layout.abs_layout);

		AppCompatTextView title = findViewById(R.id.tvTitle);
		title.setText("List Karyawan");
		ImageView backButton = findViewById(R.id.backAction);

		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});

		prefs = new SecurePreferences(this, "user-session", "SECURE_PREFS_KEY_PLACEHOLDER", true);
		config =  new ApiUrls();

		RelativeLayout parent = findViewById(R.id.parent_layout);

		// Tapping empty space dismisses the keyboard opened by the filter box.
		parent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(v);
				return false;
			}
		});

		final ProgressBar loadProgress = findViewById(R.id.userLoad);
		loadProgress.setVisibility(View.VISIBLE);
		listView = findViewById(R.id.listUser);
		filterInput = findViewById(R.id.userFilter);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);

		LayoutAnimationController animation = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_anim_slide_from_bottom);

		listView.setLayoutManager(mLayoutManager);
		listView.setLayoutAnimation(animation);

		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(v);
				return false;
			}
		});

		refreshLayout = findViewById(R.id.refreshLayout);

		// Same endpoint and query as loadUsers.
		String url = config.getBaseUrl() + "absensi_lite/rest_lite/data_member";

		Handler handler = new Handler();
		// The request is posted 500 ms later rather than sent at once, and the progress bar stays
		// visible meanwhile.
		handler.postDelayed(new Runnable() {
			public void run() {

				RequestQueue requestQueue = ApiUrls.requestQueue(activity_list_user.this);
				requestQueue.add(new JsonArrayRequest(Request.Method.GET, url+"?idhrd="+prefs.getString("id"), null, new Response.Listener<JSONArray>() {
						@Override
						public void onResponse(JSONArray response) {

							users = response;
							ArrayList<String> userFilter = new ArrayList<>();

							for (int i = 0; i < response.length(); i++) {
								try {
									userFilter.add(response.getJSONObject(i).getString("first_name"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							ArrayAdapter<String> adapterFilter = new ArrayAdapter<String>(
									activity_list_user.this,
									android.R.layout.simple_spinner_dropdown_item,
									userFilter);

							filterInput.setAdapter(adapterFilter);
							// First registration of the watcher; loadUsers later removes this
							// instance before adding its own.
							filterInput.addTextChangedListener(filterWatcher = new TextWatcher() {
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
								}

								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								}

								@Override
								public void afterTextChanged(Editable editable) {
									if (users != null){
										filterUsers();
									}
								}
							});

							// The adapter is created only here, on the first success, and later
							// loads update it through setUsers.
							adapter = new UserListAdapter(users, activity_list_user.this);

							listView.setAdapter(adapter);

							// Plays the slide-from-bottom animation for the first fill only.
							listView.scheduleLayoutAnimation();

							loaded = true;

							// Swipe refresh becomes available only after a successful first load.
							refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
								@Override
								public void onRefresh() {
									loadUsers();
								}
							});

							if(!isFinishing()) {
								loadProgress.setVisibility(View.INVISIBLE);
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							AlertDialog.Builder builder = new AlertDialog.Builder(activity_list_user.this);

							builder.setMessage("Gagal terhubung ke server!")
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// On a failed first load, OK closes the screen, since
											// there is no list to show.
											finish();
										}
									});
							AlertDialog alert = builder.create();
							alert.setTitle("Error");

							if(!isFinishing()) {
								loadProgress.setVisibility(View.INVISIBLE);
								alert.show();
							}
						}
					})
				);
			}
		}, 500);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Skips the first resume after onCreate, whose own request is still pending, and reloads
		// on each later return.
		if(loaded){
			loadUsers();
		}
	}
}
