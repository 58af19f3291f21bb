/*
 * Edits the values held in SharedSettings. onCreate fills each field and toggle from the static
 * settings, the toggle buttons write their flag back at once, and the text fields are copied back
 * only in goBack, which then saves everything and closes the screen. It also opens a compass
 * calibration popup and passes accelerometer readings to it through notifySensorUpdate.
 */
package com.pelnotix.picsure;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.pelnotix.picsure.guiElements.ButtonEffects;
import com.pelnotix.picsure.sensors.CompassCalibrationPopup;
import com.pelnotix.picsure.sensors.SensorDataCollector;
import com.pelnotix.picsure.sensors.SensorDataUpdater;

public class SettingsActivity extends AppCompatActivity implements SensorDataUpdater {

    // Global variables for UI components
    private EditText author;
    private EditText description;
    private EditText directory;
    private EditText copyright;
    private ToggleButton hapticFeedbackToggle;
    private ImageButton csvStorageToggle;
    private SensorDataCollector sensorDataCollector;
    private ButtonEffects buttonEffects;
    private CompassCalibrationPopup calibrationPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout of the activity using the XML file
        setContentView(R.layout.activity_settings);
        buttonEffects = new ButtonEffects(this);

        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorDataCollector = new SensorDataCollector(this, sensorManager);

        author = findViewById(R.id.edit_author);
        author.setText(SharedSettings.author);
        description = findViewById(R.id.edit_description);
        description.setText(SharedSettings.description);
        directory = findViewById(R.id.edit_directory);
        directory.setText(SharedSettings.directory);
        copyright = findViewById(R.id.edit_copyright);
        copyright.setText(SharedSettings.copyright);
        hapticFeedbackToggle = findViewById(R.id.toggleHapticFeedback);
        hapticFeedbackToggle.setChecked(SharedSettings.hapticFeedback);
        csvStorageToggle = findViewById(R.id.csvStorageToggle);
        // The CSV choice is shown by the button's icon, not by a checked state, so the icon is set
        // from the flag here and after each toggle.
        setCsvStorageButtonState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sensorDataCollector.stopCompass();
    }

    public void toggleHapticFeedback(View view) {
        buttonEffects.playSettingsButtonEffect(view);
        // Only the flag flips here; the ToggleButton changes its own checked state on a tap, so
        // the two stay in step.
        SharedSettings.hapticFeedback = !SharedSettings.hapticFeedback;
    }


    private void setCsvStorageButtonState() {
        if (SharedSettings.storesAsCSV) {
            csvStorageToggle.setImageResource(R.drawable.ic_notes_on);
        } else {
            csvStorageToggle.setImageResource(R.drawable.ic_notes_off);
        }
    }

    public void calibrateCompass(View view) {
        buttonEffects.playSettingsButtonEffect(view);
        // Kept in a field so notifySensorUpdate can feed it; each tap replaces the previous
        // reference.
        calibrationPopup = new CompassCalibrationPopup(getApplicationContext(), view.getRootView(), buttonEffects);
    }

    public void notifySensorUpdate() {
        // There is no popup until calibrateCompass runs, so readings that arrive before then are
        // dropped.
        if (calibrationPopup != null) {
            calibrationPopup.updateAccelerometerValues(sensorDataCollector.getAccelerometerValues());
        }
    }

    public void toggleExifCSVStorage(View view) {
        buttonEffects.playSettingsButtonEffect(view);
        SharedSettings.storesAsCSV = !SharedSettings.storesAsCSV;
        setCsvStorageButtonState();
    }

    public void reviewApp(View view) {
        buttonEffects.playSettingsButtonEffect(view);
        // The market: scheme opens this package's listing in an installed store app.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app store is installed to handle the market link.
            e.printStackTrace();
        }
    }

    public void goBack(View view) {
        // Text edits reach SharedSettings only here, so they are copied before store saves the
        // whole set and the screen closes.
        SharedSettings.author = author.getText().toString();
        SharedSettings.description = description.getText().toString();
        SharedSettings.directory = directory.getText().toString();
        SharedSettings.copyright = copyright.getText().toString();
        SharedSettings.store(this);
        buttonEffects.playSettingsButtonEffect(view);
        super.onBackPressed();
    }

}
