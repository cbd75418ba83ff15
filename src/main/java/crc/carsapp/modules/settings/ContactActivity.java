package crc.carsapp.modules.settings;

import android.os.Bundle;

import crc.carsapp.R;
import crc.carsapp.activities.BaseActivity;

import org.jetbrains.annotations.Nullable;

/**
 * Shows the agency's contact page (ContactFragment), opened from its settings entry.
 */
public class ContactActivity extends BaseActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_activity);
    }
}
