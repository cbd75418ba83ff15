package crc.carsapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import crc.carsapp.R;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the app's activities. It owns one loading dialog and makes onActivityResult public so
 * that hosted fragments can hand their results straight to the activity.
 */
public class BaseActivity extends FragmentActivity {

    @Nullable
    private ProgressDialog m_progressDialog;

    /**
     * Public, because fragments in other packages call it on their host.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showProgressDialog() {
        closeProgressDialog(); // In case we already have a progress dialog visible.
        m_progressDialog = new ProgressDialog(this);
        m_progressDialog.setIndeterminate(true);
        final String loadingMessage = getString(R.string.loading_dialog_message);
        m_progressDialog.setMessage(loadingMessage);
        m_progressDialog.show();
    }

    public void closeProgressDialog() {
        // A dialog that is not showing is not dismissed, but the reference is cleared in both
        // cases.
        if (m_progressDialog != null && m_progressDialog.isShowing()) {
            m_progressDialog.dismiss();
        }
        m_progressDialog = null;
    }

    @Override
    protected void onDestroy() {
        closeProgressDialog();
        super.onDestroy();
    }
}
