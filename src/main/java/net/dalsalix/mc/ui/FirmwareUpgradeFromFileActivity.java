/*
 * Lets the user pick a firmware package file and hands it to FirmwareUpgradeActivity over NFC or
 * BLE. onCreate opens a document chooser with request code 1. The chosen file is read as text and
 * parsed from JSON into a FirmwarePackage, and both upgrade buttons are enabled once a package
 * exists. A button click builds the upgrade intent and starts it with request code 2. BLE scanning
 * runs while the activity is resumed, so the BLE button can find a lock.
 */
package net.dalsalix.mc.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import net.dalsalix.app.R;
import net.dalsalix.mc.ble2.BleLockManager;
import net.dalsalix.mc.http.JsonSerialization;
import net.dalsalix.mc.model.BleLock;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.util.Log2;

public class FirmwareUpgradeFromFileActivity extends ActionBarActivity {

    private static final String tag = FirmwareUpgradeFromFileActivity.class.getSimpleName();

    /**
     * Only content URIs are opened. Any other scheme gives null, which handleFileResult treats as
     * nothing to read.
     */
    private InputStream openFileStream(Uri uri) throws FileNotFoundException {
        if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cR = this.getContentResolver();
            return cR.openInputStream(uri);
        }

        return null;
    }

    private TextView infoText;
    private Button bleUpgradeButton;
    private Button nfcUpgradeButton;
    private FirmwarePackage firmwarePackage;
    private BleLockManager bleController;

    /**
     * Both buttons follow whether a package has been parsed. The build string is cleared first, so
     * it only shows for the current package.
     */
    private void updateButtons() {
        try {
            boolean canUpgrade = firmwarePackage != null;
            bleUpgradeButton.setEnabled(canUpgrade);
            nfcUpgradeButton.setEnabled(canUpgrade);
            infoText.setText(null);
            if (canUpgrade) {
                infoText.setText(firmwarePackage.getInfo().getBuildString());
            }
        } catch (Exception exception) {
            Log2.error(tag, "Couldn't update view.", exception);
        }
    }

    /**
     * A cancelled pick leaves the data or its URI null, and nothing happens. Once the stream is
     * opened it is always closed. A read or parse error is logged and leaves the previous package
     * and buttons unchanged.
     */
    private void handleFileResult(Intent data)
    {
        if (data != null && data.getData() != null)
        {
            try
            {
                InputStream input = openFileStream(data.getData());
                if(input != null) {
                    try
                    {
                        parseFirmware(input);
                        updateButtons();
                    }
                    finally
                    {
                        try
                        {
                            input.close();
                        }
                        catch (Exception exception)
                        {
                            Log2.error(tag, "Couldn't close stream.", exception);
                        }
                    }
                }
            }
            catch (Exception exception)
            {
                Log2.error(tag, "Couldn't read file.", exception);
            }
        }
    }

    /**
     * The whole file is read into one string before JsonSerialization's Gson instance parses it.
     */
    private void parseFirmware(InputStream input) throws IOException
    {
        String data = readStream(input);
        firmwarePackage = JsonSerialization.gson().fromJson(data, FirmwarePackage.class);
    }

    /**
     * Reads line by line and ends each line with \n. Windows line breaks become \n, and a last
     * line without a break gains one: a\r\nb becomes a\nb\n. The reader uses the default charset.
     */
    private String readStream(InputStream x) throws IOException
    {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = new BufferedReader(new InputStreamReader(x));
        String line;
        StringBuffer result = new StringBuffer();
        while ((line = reader.readLine()) != null) {
            result.append(line).append("\n");
        }
        return result.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the file pick is handled; the result of request code 2 is ignored, and resultCode
        // is not checked.
        switch (requestCode){
            case 1:
                handleFileResult(data);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_firmware_upgrade_from_file);

        infoText = findViewById(R.id.fileInfoText);
        bleUpgradeButton = findViewById(R.id.updateViaBleButton);
        nfcUpgradeButton = findViewById(R.id.updateViaNfcButton);
        bleController = getApp().getComponent().getReaderDriver();

        // let the user pick the firmware package file
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // Request code 1 sends the pick back through onActivityResult to handleFileResult.
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 1);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        // Scanning stops while the activity is not in front and restarts in onResume.
        bleController.stopScanning();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bleController.startScanning();
    }

    /**
     * NFC passes no device id. BLE needs exactly one lock in the controller's list: with none or
     * several, a toast is shown and the click is dropped; otherwise that lock's device id goes
     * into the intent. The other ids are always passed as null.
     */
    public void onUpgradeClick(View sender) {
        try {
            Intent intent;
            if (sender == nfcUpgradeButton) {
                intent = FirmwareUpgradeActivity.createIntent(this, null, null, null, firmwarePackage);
            } else if (sender == bleUpgradeButton) {
                Map<String, BleLock> knownLocks = bleController.getLocks();
                if (knownLocks.size() < 1) {
                    Toast.makeText(this, "No lock found.", Toast.LENGTH_LONG).show();
                    return;
                } else if (knownLocks.size() > 1) {
                    Toast.makeText(this, "Multiple locks found.", Toast.LENGTH_LONG).show();
                    return;
                }

                BleLock lock = knownLocks.values().iterator().next();
                intent = FirmwareUpgradeActivity.createIntentWithDevice(this, null, null, null, firmwarePackage,
                    lock.getDeviceId());
            } else {
                Toast.makeText(this, "Don't know how to upgrade.", Toast.LENGTH_LONG).show();
                return;
            }
            startActivityForResult(intent, 2);
        } catch (Exception exception) {
            Log2.error(tag, "Coulnd't start upgrade.", exception);
        }
    }
}
