package com.prirovo.pressdemo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.ble.ConnectedDevice;
import app.ble.UntetheredManager;
import app.charts.ToastMessage;
import app.database.BreathLogRepo;
import app.database.DeviceTable;
import app.database.ReadingStore;
import app.firmware.FirmwareUpdate;

import com.prirovo.pressdemo.BluetoothUtilities.BluetoothConnectionHandler;
import com.prirovo.pressdemo.BreathTest.BreathData;
import com.prirovo.pressdemo.BreathTest.BreathModelLoader;
import com.prirovo.pressdemo.BreathTest.BreathSequences;
import com.prirovo.pressdemo.BreathTest.DeviceStateViewGen2;
import com.prirovo.pressdemo.BreathTest.TestData;
import com.prirovo.pressdemo.DataTypes.Device;
import com.prirovo.pressdemo.DataTypes.MetaData;
import com.prirovo.pressdemo.DataTypes.Reading;
import com.prirovo.pressdemo.DataTypes.Test;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import kotlin.collections.MapsKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Debug screen for the paired breath device: shows connection state, runs one-off reads and writes
 * over Bluetooth, and can sample sensors continuously into a chart.
 */
public final class DeviceDebugActivity extends AppCompatActivity {

	private TextView stateView;
	private TextView batteryView;
	private TextView generationView;
	private TextView firmwareView;
	private TextView utCompatibilityView;
	private TextView infoView;
	private TextView readingView;
	private LineChart chart;
	private BreathData lastReading;
	private DeviceStateViewGen2 deviceStateView;

	private Button trackReadingButton,trackDurationButton;
	/**
	 * Only tickCount has an explicit initializer; successCount and failureCount start at the int
	 * default of 0, and startSampling resets all three.
	 */
	private int successCount, failureCount, tickCount = 0;
	private Timer timer;
	/**
	 * Reading type plotted by updateChart; 1 is the type sensorName labels "H2".
	 */
	private int trackReadingType = 1;
	/**
	 * Chart window in seconds; 0 or below means plot the whole history of the tracked type.
	 */
	private int trackDuration = 0;
	/**
	 * Set again by clearChart, so secElapsed values in history count from the last clear, not from
	 * activity creation.
	 */
	private long startTime = System.currentTimeMillis();
	private List<TestData.RawReading> history = new ArrayList<>();
	/**
	 * Insertion order is kept, so the summary lists types in the order they were first seen; a
	 * later value for the same type overwrites the earlier one.
	 */
	private Map<Integer, Float> readingsByType = new LinkedHashMap<>();
	private final BluetoothConnectionHandler.BluetoothConnectionListener connectionListener =
			new BluetoothConnectionHandler.BluetoothConnectionListener() {
				@Override
				public void onDeviceStateUpdated(ConnectedDevice device) {
					Log.d("DeviceDebugActivity", "deviceStateUpdated " + device);
					refreshDeviceState();
					DeviceStateViewGen2 view = deviceStateView;
					if (view != null) {
						view.updateDeviceState(device);
					}
					if (device != null) {
						View stateContainer = deviceStateView;
						if (stateContainer != null) {
							// The Gen2 state view is shown only for Gen2 devices.
							stateContainer.setVisibility(device.getGen2() ? View.VISIBLE : View.GONE);
						}
					}
				}

				@Override
				public void onBatteryLevelUpdated(ConnectedDevice device) {
					Log.d("DeviceDebugActivity", "batteryLevelUpdated " + device);
					refreshDeviceState();
				}
			};

	// Toggle continuous sampling on/off
	public final void toggleSampling() {
		// A non-null timer is the only marker that sampling is running; stopTimer nulls it so the
		// next call starts again.
		if (timer == null) {
			startSampling();  // Start timer if not active
		} else {
			stopTimer();  // Stop timer if active
		}
	}

	// Show dialog to enter track duration value
	public final void showTrackDurationDialog() {
		// Create EditText for user input
		EditText inputText = new EditText(this);
		// Numeric-only keyboard, but an empty field still reaches Integer.parseInt on confirm and
		// throws NumberFormatException.
		inputText.setInputType(InputType.TYPE_CLASS_NUMBER);

		DeviceDebugActivity activity = this;

		// Build dialog: Title, Input field, OK and Cancel buttons
		(new AlertDialog.Builder(this))
				.setTitle("Enter track duration")
				.setView(inputText)
				.setPositiveButton("Ok", (dialog, which) -> onTrackDurationConfirm(activity, inputText, dialog, which))
				.setNegativeButton("Cancel", (dialog, which) -> onTrackDurationCancel(dialog, which))
				.create()
				.show();  // Display dialog
	}

	// Start sampling sensors at regular intervals
	public final void startSampling() {
		// Counters, chart and tick index are reset before the new timer starts so the summary and
		// sequence index describe only this run.
		successCount = 0;
		failureCount = 0;

		clearChart();  // Clear previous data

		tickCount = 0;

		// Cancel existing timer if running
		if (timer != null) {
			// Cancelling first prevents two timers sampling at once when sampling is restarted.
			timer.cancel();
		}

		timer = new Timer();

		// Get device info from database
		Device device = new DeviceTable().getDevice(AppSettings.getDeviceId());

		// Check if device exists and determine appropriate sensor sequence
		if (device != null) {
			List<Integer> sensorTypes;

			// List of sensor types to cycle through during sampling
			if (device.isENS()) {
				sensorTypes = BreathSequences.Companion.getDeepSequence();  // ENS sensor sequence
			} else {
				sensorTypes = device.isGen2() ?
						BreathSequences.Companion.getStandardSequence() :  // Gen2 sensor sequence
						BreathSequences.Companion.getDefaultSequence();         // Gen1 sensor sequence
			}

			// Set up timer to repeatedly cycle through sensor types every 100ms
			if (timer != null) {
				// Ticks run on the Timer's background thread every 100 ms from time 0; each tick
				// reads one type, so a full cycle of an N-type sequence takes N*100 ms.
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// Calculate which sensor to read based on current tick count
						int index = tickCount % sensorTypes.size();
						int sensorId = sensorTypes.get(index);

						// Execute sensor reading on UI thread
						runOnUiThread(() -> requestSample(sensorId, device, DeviceDebugActivity.this));
						tickCount++;  // Increment counter for next cycle
					}

					// Request a sensor reading via Bluetooth
					private static final void requestSample(int sensorType, Device device, DeviceDebugActivity activity) {
						// Callback handling the sensor reading response
						Function1<Map<Integer, Float>, Unit> callback = readings -> {
							// A single response can hold several types; each becomes its own
							// history entry with the same elapsed time.
							if (readings != null) {
								// Store each sensor reading and add to history
								for (Map.Entry<Integer, Float> entry : readings.entrySet()) {
									// Update sensor readings map
									activity.getReadingsByType().put(entry.getKey(), entry.getValue());

									// Calculate elapsed time since start in seconds
									long elapsed = System.currentTimeMillis() - activity.getStartTime();
									float secElapsed = (float) elapsed / 1000.0F;

									// Create RawReading object with all reading details
									activity.getHistory().add(
											new TestData.RawReading(
													activity.getHistory().size(),
													entry.getKey(),
													entry.getValue(),
													secElapsed
											)
									);
								}
							}

							// Update success/failure counters based on response
							if (readings == null) {
								// Failed reading - increment failure count
								activity.setFailureCount(activity.getFailureCount() + 1);
							} else {
								// Successful reading - increment success count and update chart
								activity.setSuccessCount(activity.getSuccessCount() + 1);
								activity.updateChart();
							}

							// Update summary display with current statistics
							activity.updateSummary();
							return Unit.INSTANCE;
						};

						// Get singleton instance of Bluetooth handler
						BluetoothConnectionHandler handler = BluetoothConnectionHandler.INSTANCE;

						// Check if device is Gen2 model to use appropriate reading method
						boolean isGen2 = device.isGen2();

						// Request sensor reading via Bluetooth
						handler.readSensorValues(sensorType, isGen2, callback);
					}
				}, 0L, 100L);
			}

		} else {
			// If device not found in database, stop the sampling timer
			this.stopTimer();
		}
	}


	// Clear chart data and reset for new recording
	public final void clearChart() {
		// Make sure chart is visible
		if (this.chart != null) {
			this.chart.setVisibility(View.VISIBLE);
		}

		history.clear();                    // Clear previous data

		// Reset start time to now - all new readings will show time from this moment
		startTime = System.currentTimeMillis();

		// Clear all data from chart and set empty series with H2 name
		LineChart lineChart = chart;
		if (lineChart != null) {
			lineChart.setData(new LineData(
					CollectionsKt.listOf(new LineDataSet(CollectionsKt.emptyList(), "H2"))));
		}
	}

	/**
	 * Activity initialization function - called when activity is created
	 * @param savedInstance Saved instance state
	 */
	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Set the layout file for this activity
		this.setContentView(R.layout.activity_device_debug);

		// Initialize all TextView references by finding them in the layout
		View view = this.findViewById(R.id.tv_device_state);
		stateView = (TextView) view;  // Device connection state

		view = findViewById(R.id.tv_device_battery);
		batteryView = (TextView) view;  // Battery level

		view = findViewById(R.id.tv_device_generation);
		generationView = (TextView) view;  // Device generation (Gen2 or not)

		view = findViewById(R.id.tv_device_firmware);
		firmwareView = (TextView) view;  // Firmware version

		view = findViewById(R.id.tv_device_ut_compatibility);
		utCompatibilityView = (TextView) view;  // Untethered compatibility status

		view = findViewById(R.id.tv_device_info);
		infoView = (TextView) view;  // General device information

		view = findViewById(R.id.tv_debug_reading);
		readingView = (TextView) view;  // Current reading information

		chart = (LineChart) findViewById(R.id.debug_reading_chart);  // Graph view

		// Find device state view component
		view = findViewById(R.id.device_state_view_gen_2);
		deviceStateView = (DeviceStateViewGen2) view;

		// Update all displayed information with current device status
		refreshDeviceState();

		// This local shadows the field; it holds the same reference.
		DeviceStateViewGen2 deviceStateView = this.deviceStateView;
		if (deviceStateView != null) {
			deviceStateView.updateDeviceState(BluetoothConnectionHandler.INSTANCE.getSession());
		}
		View stateContainer = this.deviceStateView;
		if (stateContainer != null) {
			// Before any state update arrives, visibility follows the stored Gen2 setting rather
			// than the live session.
			stateContainer.setVisibility(AppSettings.isGen2() ? View.VISIBLE : View.GONE);
		}

		// Sets up a button that opens the read sensor dialog when clicked.
		DeviceDebugActivity activity = this;

		View button = this.findViewById(R.id.btn_read_sensor);
		button.setOnClickListener((v) -> {
			onReadSensorClick(activity, v);
		});

		// Set up turn off button
		button = this.findViewById(R.id.btn_turn_off);
		button.setOnClickListener((v) -> {
			onTurnOffClick(v);
		});

		// Set up reset warmup button - when clicked it resets warm-up mode on the sensor
		button = this.findViewById(R.id.btn_reset_warmup);
		button.setOnClickListener((v) -> {
			onResetWarmupClick(v);
		});

		// Set up skip warmup button - when clicked it skips the warm-up stage
		button = this.findViewById(R.id.btn_skip_warmup);
		button.setOnClickListener((v) -> {
			onSkipWarmupClick(v);
		});

		// Set up challenge interval button - applies the entered interval and repeat count
		button = this.findViewById(R.id.btn_set_challenge_interval);
		button.setOnClickListener((v) -> {
			onSetChallengeIntervalClick(activity, v);
		});

		// Set up stop challenge button - when clicked it stops the current challenge
		button = this.findViewById(R.id.btn_challenge_stop);
		button.setOnClickListener((v) -> {
			onChallengeStopClick(v);
		});

		// Set up reset challenge timer button - when clicked it restarts the challenge timer
		button = this.findViewById(R.id.btn_restart_challenge_timer);
		button.setOnClickListener((v) -> {
			onRestartChallengeTimerClick(v);
		});

		// Set up auto warmup interval button - applies the entered interval and repeat count
		button = this.findViewById(R.id.btn_set_auto_warmup_interval);
		button.setOnClickListener((v) -> {
			onSetAutoWarmupIntervalClick(activity, v);
		});

		// Set up auto warmup stop button - when clicked it stops automatic warm-up
		button = this.findViewById(R.id.btn_auto_warmup_stop);
		button.setOnClickListener((v) -> {
			onAutoWarmupStopClick(v);
		});

		// Set up read LED ID button - when clicked it reads the device's LED ID
		button = this.findViewById(R.id.btn_read_led_id);
		button.setOnClickListener((v) -> {
			onReadLedIdClick(activity, v);
		});

		// Set up write LED ID button - asks for an id and writes it
		button = this.findViewById(R.id.btn_write_led_id);
		button.setOnClickListener((v) -> {
			onWriteLedIdClick(activity, v);
		});

		// Set up write default LED ID button
		button = this.findViewById(R.id.btn_write_led_id_default);
		button.setOnClickListener((v) -> {
			onWriteLedIdDefaultClick(activity, v);
		});

		// Set up read sensor range button - when clicked it reads the sensor range settings
		button = this.findViewById(R.id.btn_read_sensor_range);
		button.setOnClickListener((v) -> {
			onReadSensorRangeClick(activity, v);
		});

		// Set up write sensor range default button - when clicked it writes default sensor range
		button = this.findViewById(R.id.btn_write_sensor_range_default);
		button.setOnClickListener((v) -> {
			onWriteSensorRangeDefaultClick(activity, v);
		});

		// Set up clear device option button
		button = this.findViewById(R.id.btn_clear_device_option);
		button.setOnClickListener((v) -> {
			onClearDeviceOptionClick(v);
		});

		// Set up read sensor on time button - when clicked it reads sensor on time duration
		button = this.findViewById(R.id.btn_read_sensor_on_time);
		button.setOnClickListener((v) -> {
			onReadSensorOnTimeClick(activity, v);
		});

		// Set up read baseline button - when clicked it reads the baseline sensor values
		button = this.findViewById(R.id.btn_read_baseline);
		button.setOnClickListener((v) -> {
			onReadBaselineClick(activity, v);
		});

		// Set up read time cache button - when clicked it reads the time cache data
		button = this.findViewById(R.id.btn_read_time_cache);
		button.setOnClickListener((v) -> {
			onReadTimeCacheClick(activity, v);
		});

		// Set up write untetheredSensorRange button - tap to write untethered sensor range
		button = this.findViewById(R.id.btn_write_u_sensor_range);
		button.setOnClickListener((v) -> {
			onWriteUSensorRangeClick(v);
		});

		// Set up read untetheredSensorRange button - when clicked it reads the untethered sensor range
		button = this.findViewById(R.id.btn_read_u_sensor_range);
		button.setOnClickListener((v) -> {
			onReadUSensorRangeClick(activity, v);
		});

		// Set up write time cache button - when clicked it writes to the time cache
		button = this.findViewById(R.id.btn_write_time_cache);
		button.setOnClickListener((v) -> {
			onWriteTimeCacheClick(v);
		});

		// Set up bypass untetheredSensorRange button - toggles the bypass preference
		button = this.findViewById(R.id.btn_bypass_u_sensor_range);
		button.setOnClickListener((v) -> {
			onBypassClick(activity, v);
		});

		// Set up install 6.7 firmware button - when clicked it installs firmware version 6.7
		button = this.findViewById(R.id.btn_install_6_7);
		button.setOnClickListener((v) -> {
			onInstall67Click(activity, v);
		});

		// Set up install untetheredmode firmware button - when clicked it installs untethered mode firmware
		button = this.findViewById(R.id.btn_install_ut_fw);
		button.setOnClickListener((v) -> {
			onInstallUtFwClick(activity, v);
		});

		// Set up untetheredTestCount button - when clicked it returns the untethered test count
		button = this.findViewById(R.id.btn_utb_count);
		button.setOnClickListener((v) -> {
			onUtbCountClick(activity, v);
		});

		// Get references to untethered test ID edit text and display text view
		EditText utTestIdEditText = (EditText) this.findViewById(R.id.et_utb_test_id);
		TextView utTestIdDisplayText = (TextView) this.findViewById(R.id.tv_utb);

		// Set up read untethered button - when clicked it reads untethered test data
		Button readUtbButton = (Button) this.findViewById(R.id.btn_read_utb);
		readUtbButton.setOnClickListener((v) -> {
			onReadUtbClick(utTestIdDisplayText, utTestIdEditText, activity, v);
		});

		// Set up save untetheredTest button - when clicked it saves untethered test data
		View saveUntetheredButton = this.findViewById(R.id.btn_save_utb);
		saveUntetheredButton.setOnClickListener((v) -> {
			onSaveUtbClick(activity, v);
		});

		// Set up clear untethered button - when clicked it clears untethered data
		Button clearUtbButton = (Button) this.findViewById(R.id.btn_clear_utb);
		clearUtbButton.setOnClickListener((v) -> {
			onClearUtbClick(utTestIdDisplayText, v);
		});

		// Set up read continuous button - when clicked it toggles continuous sensor reading
		button = this.findViewById(R.id.btn_read_sensor_continuous);
		button.setOnClickListener((v) -> {
			onReadContinuousClick(activity, v);
		});

		// Find and setup filter continuous button - when clicked it selects the tracked reading type
		button = this.findViewById(R.id.btn_filter_sensor_continuous);
		this.trackReadingButton = (Button) button;
		if (button != null) {
			button.setOnClickListener((v) -> {
				onFilterContinuousClick(activity, v);
			});
		}

		// Find and setup track reading duration button - when clicked it sets tracking duration
		button = this.findViewById(R.id.btn_track_reading_duration);
		this.trackDurationButton = (Button) button;
		if (button != null) {
			button.setOnClickListener((v) -> {
				onTrackDurationClick(activity, v);
			});
		}

		// Get Bluetooth handler instance and register listener for device state changes
		BluetoothConnectionHandler handler = BluetoothConnectionHandler.INSTANCE;
		// The listener is removed in onDestroy; without that the singleton handler would keep this
		// activity alive.
		handler.addListener(connectionListener);

		// If not already connected, attempt to connect to device
		if (!handler.isConnected()) {
			// false is passed straight to connectToDevice; its meaning is defined there.
			handler.connectToDevice(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BluetoothConnectionHandler.INSTANCE.removeListener(connectionListener);
	}

	@Override
	protected void onPause() {
		// Sampling always stops when the screen leaves the foreground and is not resumed by
		// onResume; the user must start it again.
		stopTimer();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshDeviceState();
	}

	public final void showReadSensorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Read sensor");

		DeviceDebugActivity activity = this;
		// The list index selects a name; the actual type code depends on the connected session, as
		// mapped below.
		CharSequence[] names = new CharSequence[]{"H2", "CH4", "Temp", "Humi", "Pres", "H2s"};

		builder.setItems(names, (dialog, which) -> {
			ConnectedDevice session = BluetoothConnectionHandler.INSTANCE.getSession();
			int type = 0;
			switch (which) {
				case 0:
					// Without a session every choice falls back to the non-Gen2, non-ENS code.
					type = session != null && session.getEns() ? 24 : 1;
					break;

				case 1:
					type = session != null && session.getGen2() ? 11 : 4;
					break;

				case 2:
					type = session != null && session.getGen2() ? 7 : 2;
					break;

				case 3:
					type = session != null && session.getGen2() ? 8 : 3;
					break;

				case 4:
					// Pressure uses code 10 regardless of generation.
					type = 10;
					break;

				case 5:
					type = session != null && session.getGen2() ? 6 : 5;
					break;

				default:
					type = 0;
			}

			// The default branch yields type 0, but it cannot be reached from a six-item list.
			activity.readSensor(type);
		});

		builder.create().show();
	}

	// Read a single sensor value and add it to the summary
	public final void readSensor(int sensorType) {
		BluetoothConnectionHandler handler = BluetoothConnectionHandler.INSTANCE;
		ConnectedDevice session = handler.getSession();
		// Unlike continuous sampling, a one-off read updates the summary and counters but never
		// adds to history or the chart.
		handler.readSensorValues(sensorType, session == null ? false : session.getGen2(), readings -> {
			// The raw map, or "null" on failure, is always shown as a toast.
			Toast.makeText(this, String.valueOf(readings), Toast.LENGTH_LONG).show();
			if (readings != null) {
				for (Map.Entry<Integer, Float> entry : readings.entrySet()) {
					getReadingsByType().put(entry.getKey(), entry.getValue());
				}
			}
			if (readings == null) {
				setFailureCount(getFailureCount() + 1);
			} else {
				setSuccessCount(getSuccessCount() + 1);
			}
			updateSummary();
			return Unit.INSTANCE;
		});
	}

	public final void showTrackReadingDialog() {
		EditText inputText = new EditText(this);
		// An empty field makes parseInt throw on confirm.
		inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
		(new AlertDialog.Builder(this)).setTitle("Enter reading type").setView(inputText).setPositiveButton("Ok", (dialog, which) -> {
			int newTrackReading = Integer.parseInt(inputText.getText().toString());
			// Changing the tracked type affects the next updateChart only; nothing redraws
			// immediately.
			trackReadingType = newTrackReading;
			Button button = trackReadingButton;
			if (button != null) {
				button.setText("Track reading: " + newTrackReading);
			}

		}).setNegativeButton("Cancel", (dialog, which) -> {
			dialog.dismiss();
		}).create().show();
	}

	/**
	 * Codes map pairwise by generation, e.g. 2 and 7 are both Temp, 4 and 11 both CH4; unlisted
	 * codes give "unknown".
	 */
	public final String sensorName(int type) {
		String name;
		switch (type) {
			case 1:
				name = "H2";
				break;

			case 2:
			case 7:
				name = "Temp";
				break;

			case 3:
			case 8:
				name = "Humi";
				break;

			case 4:
			case 11:
				name = "CH4";
				break;

			case 5:
			case 6:
				name = "H2S";
				break;

			case 10:
				name = "Pres";
				break;

			case 21:
				name = "ENS A";
				break;

			case 23:
				name = "ENS C";
				break;

			case 24:
				name = "ENS D";
				break;

			default:
				name = "unknown";
		}

		return name;
	}

	public final void updateChart() {  // Updates the chart with the tracked reading type
		List<TestData.RawReading> historyByReading;

		// Filter history based on whether we're tracking all data or only a specific duration
		if (trackDuration <= 0) {
			// If not tracking a specific duration, only show readings of the current reading type
			historyByReading = new ArrayList<>();

			for (TestData.RawReading reading : history) {  // Loop through all history items
				if (reading.getReadingType() == trackReadingType) {  // Only keep readings of current type
					historyByReading.add(reading);
				}
			}
		} else {
			// If tracking a specific duration, only show recent readings of current type
			float windowStart = CollectionsKt.last(history).getSecElapsed() - (float) trackDuration;  // Calculate start time based on duration
			// The duration branch needs a non-empty history; updateChart is only called after a
			// successful read has added entries.
			historyByReading = new ArrayList<>();

			for (TestData.RawReading reading : history) {  // Loop through all history items
				if (reading.getReadingType() == trackReadingType && reading.getSecElapsed() > windowStart) {  // Only current type within time window
					historyByReading.add(reading);
				}
			}
		}

		List<Entry> entries = new ArrayList<>();  // Create empty list for chart data points

		for (TestData.RawReading reading : historyByReading) {
			// Convert each reading to a chart data point
			float secElapsed = reading.getSecElapsed();               // Time point (x-axis)
			float readingValue = reading.getReadingValue();           // Value point (y-axis)

			entries.add(new Entry(secElapsed, readingValue));
		}

		// The label follows the tracked type, replacing the "H2" placeholder set by clearChart.
		LineDataSet chartData = new LineDataSet(entries, this.sensorName(trackReadingType));

		LineChart lineChart = chart;
		if (lineChart != null) {
			lineChart.setData(new LineData(chartData));
		}

		lineChart = chart;
		if (lineChart != null) {
			lineChart.notifyDataSetChanged();
		}

		lineChart = chart;
		if (lineChart != null) {
			// invalidate forces a redraw so the new data set becomes visible.
			lineChart.invalidate();
		}
	}

	public final void updateSummary() {
		// Make sure readingView is visible in the UI
		if (readingView != null) {
			readingView.setVisibility(View.VISIBLE);
		}

		// Start with empty string to build the summary text
		String summary = "";

		// Loop through each sensor type and its current value
		for (Map.Entry<Integer, Float> entry : MapsKt.toSortedMap(readingsByType).entrySet()) {
			int intKey = entry.getKey();
			// Add sensor type number and name, followed by its value and a line break
			summary = summary + entry.getKey() + " " + this.sensorName(intKey) + ": " + entry.getValue() + " \n";
		}
		// Calculate success rate as a proportion
		float successRateProportion = (float) successCount / (float) (successCount + failureCount);

		// Use String.format to round to a whole number
		String roundedRate = String.format("%.0f", successRateProportion * 100);

		final String summaryText = summary + "Success rate: "
				+ successCount + " / " + (successCount + failureCount)
				+ " (" + roundedRate + "%)";

		TextView textView = readingView;
		if (textView != null) {
			textView.setText(summaryText);
		}
	}

	public final void refreshDeviceState() {
		ConnectedDevice session = BluetoothConnectionHandler.INSTANCE.getSession();
		if (session != null) {
			TextView textView;
			// The warm-up step is appended only while WarmingUp.
			if (session.getState() == ConnectedDevice.DeviceState.WarmingUp) {
				textView = stateView;
				if (textView != null) {
					textView.setText("State: " + session.getState() + " (" + session.getWarmUpStep() + ")");
				}
			} else {
				textView = stateView;
				if (textView != null) {
					textView.setText("State: " + session.getState());
				}
			}

			textView = generationView;
			if (textView != null) {
				textView.setText("Is Gen 2: " + session.getGen2());
			}

			textView = firmwareView;
			if (textView != null) {
				textView.setText("FW: " + session.getFirmwareVersion());
			}

			textView = batteryView;
			if (textView != null) {
				// "(c)" is appended only when isCharging is true.
				textView.setText((new StringBuilder()).append("Battery: ").append(session.getBatteryLevel()).append(' ')
						.append(session.isCharging() ? "(c)" : "")
						.append(" , RSSI: ")
						.append(session.getSelectedValue())
						.toString());
			}
		} else {
			TextView textView;
			// -1 means no device is paired; otherwise cached values from AppSettings are shown.
			if (AppSettings.getDeviceId() != -1) {
				textView = stateView;
				if (textView != null) {
					textView.setText("State: Disconnected");
				}

				textView = generationView;
				if (textView != null) {
					textView.setText("Is Gen 2: " + AppSettings.isGen2());
				}

				textView = firmwareView;
				if (textView != null) {
					textView.setText("FW: " + AppSettings.getFirmwareVersion() + " (last read)");
				}

				Date date = new Date(AppSettings.getLastReadTime());
				textView = batteryView;
				if (textView != null) {
					// Battery is stored as a fraction, so 0.85 shows as "85%"; %tR %tb %te give
					// e.g. "14:05 Mar 7" from the last read time.
					String batteryText = String.format(Locale.ENGLISH, "%.0f%% (as of %tR %tb %te)",
							AppSettings.getLastBattery() * 100, date, date, date);
					textView.setText("Battery: " + batteryText);
				}
			} else {
				textView = stateView;
				if (textView != null) {
					textView.setText("State: Not paired");
				}

				textView = generationView;
				if (textView != null) {
					textView.setText("Is Gen 2: ?");
				}

				textView = firmwareView;
				if (textView != null) {
					textView.setText("FW: ?");
				}

				textView = batteryView;
				if (textView != null) {
					textView.setText("Battery: ?");
				}
			}
		}

		// Untethered status and device info are refreshed on every state refresh, connected or
		// not.
		refreshUtStatus();
	}

	public final void refreshUtStatus() {
		UntetheredManager manager = UntetheredManager.INSTANCE;
		// Checks run from most to least enabled: active, then unlockable, then bypassed, else
		// incompatible.
		if (manager.shouldUseUntethered()) {
			if (utCompatibilityView != null) {
				utCompatibilityView.setText("UT: Active");
			}
		} else {
			if (manager.isUntetheredSupported()) {
				if (utCompatibilityView != null) {
					utCompatibilityView.setText("UT: Unlockable");
				}
			} else {
				if (manager.isBypassed()) {
					if (utCompatibilityView != null) {
						utCompatibilityView.setText("UT: Compatible, test count insufficient ");
					}
				} else {
					if (utCompatibilityView != null) {
						utCompatibilityView.setText("UT: Incompatible");
					}
				}
			}
		}

		int deviceId = AppSettings.getDeviceId();
		Device device = (new DeviceTable()).getDevice(deviceId);
		if (device != null) {
			if (infoView != null) {
				infoView.setText("did: " + deviceId + ", batch: " + device.batch);
			}
		} else {
			if (infoView != null) {
				infoView.setText("did: " + deviceId);
			}
		}
	}

	private static final void onClearDeviceOptionClick(View view) {

		BluetoothConnectionHandler.INSTANCE.clearDeviceOption();
	}

	private static final void onReadSensorOnTimeClick(DeviceDebugActivity activity, View view) {

		BluetoothConnectionHandler.INSTANCE.readSensorOnTime(onTime -> {
			// A null on-time is shown as -1.
			new ToastMessage("Sensor on time: " + (onTime == null ? (Object) Integer.valueOf(-1) : onTime), 0).show(activity);
			return Unit.INSTANCE;
		});
	}

	private static final void onReadBaselineClick(DeviceDebugActivity activity, View view) {

		BluetoothConnectionHandler handler = BluetoothConnectionHandler.INSTANCE;
		Device device = (new DeviceTable()).getDevice(AppSettings.getDeviceId());
		// With no stored device the non-ENS baseline is read.
		boolean isEns = device != null ? device.isENS() : false;

		handler.readBaseline(isEns, baseReadings -> {
			if (baseReadings != null) {
				new ToastMessage("Base reading read success", 0).show(activity);
				TextView utbText = (TextView) activity.findViewById(R.id.tv_utb);
				// H2 shows both the code 1 and code 24 entries, since ENS devices report H2 under
				// 24; the other labels use the Gen2 codes.
				utbText.setText("Device base readings:\nh2: " + baseReadings.get(1) + " " + baseReadings.get(24) + "\n"
						+ "ch4: " + baseReadings.get(11) + "\n"
						+ "temp: " + baseReadings.get(7) + "\n"
						+ "humi: " + baseReadings.get(8) + "\n"
						+ "pres: " + baseReadings.get(10) + "\n"
						+ "h2s: " + baseReadings.get(6) + "\n");
			} else {
				new ToastMessage("Base reading read failed", 0).show(activity);
			}
			return Unit.INSTANCE;
		});
	}

	private static final void onReadTimeCacheClick(DeviceDebugActivity activity, View view) {

		BluetoothConnectionHandler.INSTANCE.readUntetheredTime(timeCache -> {
			if (timeCache != null) {
				((TextView) activity.findViewById(R.id.tv_utb))
						.setText("time cache: " + timeCache + ", " + AppUtils.formatDateTime(timeCache.longValue()));
			} else {
				new ToastMessage("Time cache read failed", 0).show(activity);
			}
			return Unit.INSTANCE;
		});
	}

	private static final void onResetWarmupClick(View view) {

		BluetoothConnectionHandler.INSTANCE.resetSensorOnTime(ResetWarmupIgnoreCallback.INSTANCE);
	}

	private static final void onWriteUSensorRangeClick(View view) {

		// Boundary is computed locally by UntetheredManager, then written; the write result is
		// discarded.
		Pair<Integer, Integer> boundary = UntetheredManager.INSTANCE.calculateUntetheredBoundary();
		BluetoothConnectionHandler.INSTANCE.writeSensorBoundary(boundary, SensorRangeWriteIgnoreCallback.INSTANCE);
	}

	private static final void onReadUSensorRangeClick(DeviceDebugActivity activity, View view) {

		BluetoothConnectionHandler.INSTANCE.readSensorBoundary(boundary -> {
			if (boundary != null) {
				((TextView) activity.findViewById(R.id.tv_utb))
						.setText("Untethered boundary: " + boundary.getFirst().intValue() + " - "
								+ boundary.getSecond().intValue());
			} else {
				new ToastMessage("Untethered boundary read failed", 0).show(activity);
			}
			return Unit.INSTANCE;
		});
	}

	private static final void onWriteTimeCacheClick(View view) {

		BluetoothConnectionHandler.INSTANCE.writeTimeCache(TimeCacheWriteIgnoreCallback.INSTANCE);
	}

	private static final void onBypassClick(DeviceDebugActivity activity, View view) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		// Flips the stored flag; refreshDeviceState then recomputes the untethered status text.
		if (preferences.getBoolean("Bypass UT S2 requirement", false)) {
			preferences.edit().putBoolean("Bypass UT S2 requirement", false).apply();
		} else {
			preferences.edit().putBoolean("Bypass UT S2 requirement", true).apply();
		}

		activity.refreshDeviceState();
	}

	private static final void onInstall67Click(DeviceDebugActivity activity, View view) {

		String firmwareUrl = "https://firmware.example/fw_6_7.hex";

		// The version number passed alongside the URL is 6.7 here and 4.0 for the untethered
		// build.
		FirmwareUpdate.downloadFirmware(activity, firmwareUrl, 6.7);
	}

	private static final void onInstallUtFwClick(DeviceDebugActivity activity, View view) {

		String fwURL = "https://firmware.example/fw_untethered.hex";
		FirmwareUpdate.downloadFirmware(activity, fwURL, 4.0);
	}

	private static final void onUtbCountClick(DeviceDebugActivity activity, View view) {

		BluetoothConnectionHandler.INSTANCE.readUntetheredTestCount(count -> {
			if (count != null) {
				new ToastMessage("Test count: " + count.intValue(), 0).show(activity);
			} else {
				new ToastMessage("Test count read failed", 0).show(activity);
			}
			return Unit.INSTANCE;
		});
	}

	private static final void onSkipWarmupClick(View view) {

		BluetoothConnectionHandler.INSTANCE.resetSensorOnTimeFlag();
	}

	private static final void onReadContinuousClick(DeviceDebugActivity activity, View view) {

		activity.toggleSampling();
	}

	private static final void onFilterContinuousClick(DeviceDebugActivity activity, View view) {

		activity.showTrackReadingDialog();
	}

	private static final void onTrackDurationClick(DeviceDebugActivity activity, View view) {

		activity.showTrackDurationDialog();
	}

	private static final void onChallengeStopClick(View view) {

		BluetoothConnectionHandler.INSTANCE.enableAutoOff();
	}

	private static final void onRestartChallengeTimerClick(View view) {

		BluetoothConnectionHandler.INSTANCE.restartChallengeTimer();
	}

	private static final void onSetChallengeIntervalClick(DeviceDebugActivity activity, View view) {

		EditText intervalInput = (EditText) activity.findViewById(R.id.et_challenge_interval);
		// An empty or non-numeric field throws NumberFormatException on the UI thread; the same
		// holds for the repeat field and the auto warm-up fields.
		int interval = Integer.parseInt(intervalInput.getText().toString());

		EditText repeatInput = (EditText) activity.findViewById(R.id.et_challenge_repeat);
		int repeat = Integer.parseInt(repeatInput.getText().toString());

		BluetoothConnectionHandler.INSTANCE.setChallengeInterval(interval, repeat);
	}

	private static final void onSetAutoWarmupIntervalClick(DeviceDebugActivity activity, View view) {

		EditText intervalInput = (EditText) activity.findViewById(R.id.et_autowarmup_interval);
		int interval = Integer.parseInt(intervalInput.getText().toString());

		EditText repeatInput = (EditText) activity.findViewById(R.id.et_autowarmup_repeat);
		int repeat = Integer.parseInt(repeatInput.getText().toString());

		BluetoothConnectionHandler.INSTANCE.setAutoWarmupInterval(interval, repeat);
	}

	private static final void onAutoWarmupStopClick(View view) {

		BluetoothConnectionHandler.INSTANCE.clearSensorOnTime();
	}

	private static final void onReadLedIdClick(DeviceDebugActivity activity, View view) {

		BluetoothConnectionHandler.INSTANCE.readLedId(ledId -> {
			if (ledId != null) {
				new ToastMessage("Led id is " + ledId.intValue(), 0).show(activity);
			} else {
				new ToastMessage("Led id read failed", 0).show(activity);
			}
			return Unit.INSTANCE;
		});
	}

	private static final void onWriteLedIdClick(DeviceDebugActivity activity, View view) {

		EditText inputText = new EditText(activity);
		inputText.setInputType(InputType.TYPE_CLASS_NUMBER);
		(new AlertDialog.Builder(activity)).setTitle("Enter led id").setView(inputText)
				.setPositiveButton("Ok", (dialog, which) -> onLedIdConfirm(inputText, activity, dialog, which))
				.setNegativeButton("Cancel", (dialog, which) -> onLedIdCancel(dialog, which))
				.create().show();
	}

	private static final void onWriteLedIdDefaultClick(DeviceDebugActivity activity, View view) {

		// Null is passed as the id, unlike writeLedId which passes the entered value.
		BluetoothConnectionHandler.INSTANCE.writeLedId(null, success -> {
			new ToastMessage("Led write " + (success ? "success" : "failed"), 0).show(activity);
			return Unit.INSTANCE;
		});
	}

	private static final void onReadSensorRangeClick(DeviceDebugActivity activity, View view) {

		BluetoothConnectionHandler.INSTANCE.readSensorRange(range -> {
			if (range != null) {
				Number trigger = range.getEnsRawTrigger();
				if (trigger != null) {
					int raw = trigger.intValue();
					// The raw trigger is a base-2 exponent in units of 1/2048: raw 2048 gives 2.0,
					// raw 0 gives 1.0. raw/2048.0 is floating division.
					double ensTrigger = Math.pow(2.0, raw / 2048.0);
					new ToastMessage("S1 range: " + range.getS1Range() + ", S2 range: " + range.getS2Range()
							+ ", ENS Trig: " + ensTrigger + ", Raw: " + raw, 0).show(activity);
				} else {
					new ToastMessage("S1 range: " + range.getS1Range() + ", S2 range: " + range.getS2Range(), 0)
							.show(activity);
				}
			} else {
				new ToastMessage("Sensor range read failed", 0).show(activity);
			}
			return Unit.INSTANCE;
		});
	}

	private static final void onWriteSensorRangeDefaultClick(DeviceDebugActivity activity, View view) {

		BluetoothConnectionHandler.INSTANCE.writeSensorRange(null, success -> {
			new ToastMessage("Sensor range write " + (success ? "success" : "failed"), 0).show(activity);
			return Unit.INSTANCE;
		});
	}

	private static final void onClearUtbClick(TextView utbText, View view) {
		utbText.setText("Untethered BT: clearing...");
		BluetoothConnectionHandler.INSTANCE.clearStoredTests(success -> {
			utbText.setText("Clear untethered BT: " + (success ? "success" : "failed"));
			return Unit.INSTANCE;
		});
	}

	private static final void onReadSensorClick(DeviceDebugActivity activity, View view) {
		activity.showReadSensorDialog();
	}

	private static final void onSaveUtbClick(DeviceDebugActivity activity, View view) {
		// Saves only after a successful untethered read has set lastReading; otherwise the click
		// does nothing.
		BreathData lastReading = activity.lastReading;
		if (lastReading != null) {
			Device device = (new DeviceTable()).getDevice(AppSettings.getDeviceId());
			if (device != null) {
				BluetoothConnectionHandler handler = BluetoothConnectionHandler.INSTANCE;
				ConnectedDevice session = handler.getSession();
				ConnectedDevice batterySession;
				TestData data = new TestData(
						AppSettings.getUserId(),
						device,
						System.currentTimeMillis(),
						null,
						null,
						false,
						device.isGen2(),
						device.isENS(),
						String.valueOf(session != null ? Float.valueOf(session.getFirmwareVersion()) : null),
						new BreathModelLoader().loadEvaluation(),
						0.0F,
						(batterySession = handler.getSession()) != null ? batterySession.getBatteryLevel() : null,
						true);


				// Twelve samples are laid out 0.5 s apart from -0.75 s (-0.75, -0.25, ... 4.75);
				// each list needs at least 12 entries. Small offsets keep readings of different
				// types at distinct times.
				for (int i = 0; i < 12; ++i) {
					float secElapsed = -0.75F + (float) i * 0.5F;
					data.addReading(1, lastReading.getSampleIndices().get(i).intValue(), secElapsed);
					data.addReading(11, lastReading.getSampleCounts().get(i).intValue(), secElapsed + 0.005F);
					// The four secondary lists have one value per two samples, so only 6 entries
					// are read: even i gives step 0..5 at -0.5, 0.5, ... 4.5 s.
					if (i % 2 == 0) {
						float stepElapsed = (float) i / 2.0F - 0.5F;
						int step = i / 2;
						data.addReading(7, lastReading.getPeakValues().get(step), stepElapsed);
						data.addReading(8, lastReading.getRatios().get(step), stepElapsed + 0.005F);
						data.addReading(10, lastReading.getAverages().get(step), stepElapsed + 0.01F);
						data.addReading(6, lastReading.getWeights().get(step), stepElapsed + 0.015F);
					}
				}

				HashMap<Integer, Float> baseReadings = new HashMap<>();
				// Base values are the first entry of each list; H2 is keyed 24 for ENS devices and
				// 1 otherwise, matching the read-sensor mapping.
				baseReadings.put(device.isENS() ? 24 : 1, (float) lastReading.getSampleIndices().get(0).intValue());
				baseReadings.put(11, (float) lastReading.getSampleCounts().get(0).intValue());
				baseReadings.put(7, lastReading.getPeakValues().get(0));
				baseReadings.put(8, lastReading.getRatios().get(0));
				baseReadings.put(10, lastReading.getAverages().get(0));
				baseReadings.put(6, lastReading.getWeights().get(0));
				data.setDeviceBaseReadings(baseReadings);
				data.setTriggerReadingId(0);
				// Nothing is stored when buildTestResult returns null; the test and metadata are
				// set on the repo before save.
				Triple<Test, List<Reading>, MetaData> bundle = data.buildTestResult();
				if (bundle != null) {
					BreathLogRepo breathLogRepo = new BreathLogRepo();
					breathLogRepo.saveTest(bundle.getFirst());
					breathLogRepo.saveMetaData(bundle.getThird());
					(new ReadingStore()).saveReadings(bundle.getSecond());
					breathLogRepo.sync();
				}

				Log.d("debuggg", "Test " + (bundle != null ? bundle.getFirst() : null));
				List<Reading> readings = bundle != null ? bundle.getSecond() : null;
				Log.d("debuggg", "Readigns " + (readings != null ? readings.size() : null));
				Log.d("debuggg", "Meta " + (bundle != null ? bundle.getThird() : null));
			}
		}

	}

	private static final void onReadUtbClick(TextView utbText, EditText testIdInput, DeviceDebugActivity activity, View view) {
		utbText.setText("Untethered BT: reading...");

		// The test id field is parsed directly; empty input throws before the request is sent.
		UntetheredManager.INSTANCE.requestTestId(Integer.parseInt(testIdInput.getText().toString()), breathData -> {
			if (breathData != null) {
				utbText.setText("Untethered BT:\ntime: " + breathData.getTimestampMs() + "\n"
						+ "h2: " + breathData.getSampleIndices() + "\n"
						+ "ch4: " + breathData.getSampleCounts() + "\n"
						+ "temp: " + breathData.getPeakValues() + "\n"
						+ "humi: " + breathData.getRatios() + "\n"
						+ "pres: " + breathData.getAverages() + "\n"
						+ "h2s: " + breathData.getWeights() + "\n");
			} else {
				utbText.setText("Untethered BT: null");
			}
			// lastReading is overwritten even with null, so a failed read disables a later save.
			activity.lastReading = breathData;
			return Unit.INSTANCE;
		});
	}

	private static final void onTurnOffClick(View view) {

		BluetoothConnectionHandler.INSTANCE.turnOffSensor();
	}

	private static final void onTrackDurationConfirm(DeviceDebugActivity activity, EditText inputText, DialogInterface dialog, int which) {

		int newTrackDuration;
		// Non-positive values switch updateChart back to showing the whole history.
		activity.trackDuration = newTrackDuration = Integer.parseInt(inputText.getText().toString());

		Button button = activity.trackDurationButton;
		if (button != null) {
			button.setText("Track duration: " + newTrackDuration);
		}
	}

	private static final void onTrackDurationCancel(DialogInterface dialog, int which) {

		dialog.dismiss();
	}

	private static final void onLedIdConfirm(EditText inputText, DeviceDebugActivity activity, DialogInterface dialog, int which) {

		int id = Integer.parseInt(inputText.getText().toString());
		BluetoothConnectionHandler.INSTANCE.writeLedId(id, success -> {
			new ToastMessage("Led write " + (success ? "success" : "failed"), 0).show(activity);
			return Unit.INSTANCE;
		});
	}

	private static final void onLedIdCancel(DialogInterface dialog, int which) {

		dialog.dismiss();
	}

	public final void stopTimer() {
		Timer currentTimer = timer;
		if (currentTimer != null) {
			currentTimer.cancel();
		}
		// Nulling the field lets toggleSampling treat the next call as a start.
		timer = null;
	}

	public final void setFailureCount(int failureCount) {
		this.failureCount = failureCount;
	}

	public final void setTickCount(int tickCount) {
		this.tickCount = tickCount;
	}

	public final void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public final int getFailureCount() {
		return failureCount;
	}

	public final Map<Integer, Float> getReadingsByType() {
		return readingsByType;
	}

	public final int getTickCount() {
		return tickCount;
	}

	public final List<TestData.RawReading> getHistory() {
		return history;
	}

	public final long getStartTime() {
		return startTime;
	}

	public final int getSuccessCount() {
		return successCount;
	}

	public final int getTrackReadingType() {
		return trackReadingType;
	}
}
