/*
 * Gives fragments a shared, non-cancellable progress dialog and control of the soft keyboard.
 * Subclasses must assign m_view before they call dismissKeyboard or addKeyboardListener.
 * showProgressDialog replaces any dialog it already shows, and closeProgressDialog and onPause
 * both dismiss the dialog and drop the reference. A global layout listener on m_view calls
 * onKeyboardShown and onKeyboardHidden, which keep m_keyboardShown current so showKeyboard does
 * not toggle an already visible keyboard off.
 */
package crc.uikit;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/***
 *  Implements common functionality that various views and sub views will need.
 *  */
public abstract class BaseFragment extends Fragment
{
    /**
     * Root view of the subclass layout. It is not assigned here, so subclasses set it;
     * dismissKeyboard and the layout listener read it.
     */
    @NotNull
    protected View m_view;

    @Nullable
    protected ProgressDialog m_progressDialog;
    /**
     * True while the keyboard is judged visible. Only the layout listener callbacks and
     * dismissKeyboard change it.
     */
    private boolean m_keyboardShown;

    protected void showProgressDialog()
    {
        showProgressDialog(getString(R.string.loading_dialog_message));
    }

    protected void showProgressDialog(@NotNull final String message)
    {
        // Closing first means at most one dialog is referenced, so an earlier one is not left on
        // screen with no way to reach it.
        closeProgressDialog();

        m_progressDialog = new ProgressDialog(getActivity());
        m_progressDialog.setIndeterminate(true);
        // The user cannot dismiss it; only closeProgressDialog or onPause removes it.
        m_progressDialog.setCancelable(false);
        m_progressDialog.setMessage(message);
        m_progressDialog.show();
    }

    protected void closeProgressDialog()
    {
        if (m_progressDialog != null)
        {
            if (m_progressDialog.isShowing())
                m_progressDialog.dismiss();
        }

        m_progressDialog = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Dismissing on pause keeps the dialog from staying up while the fragment is not active; a
        // later showProgressDialog creates a new one.
        if (m_progressDialog != null)
        {
            if (m_progressDialog.isShowing())
                m_progressDialog.dismiss();
        }

        m_progressDialog = null;
    }

    protected void showKeyboard(@NotNull EditText view)
    {
        // toggleSoftInput flips the keyboard state, so it is skipped when the flag says the
        // keyboard is already up. Without addKeyboardListener the flag stays false, so every call
        // toggles.
        if (! m_keyboardShown)
        {
            FragmentActivity activity = getActivity();

            if (activity != null)
            {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }

        view.requestFocus();
    }

    protected void dismissKeyboard()
    {
        FragmentActivity activity = getActivity();

        if (activity != null)
        {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(m_view.getWindowToken(), 0);
        }

        m_keyboardShown = false;
    }

    protected void addKeyboardListener()
    {
        // Add a listener for updating the keyboard shown variable, so that we can
        // avoid trying to show the keyboard if it is already shown.
        if (m_view != null)
        {
            m_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Example: a root 1920 px tall and m_view 1100 px tall give 820, which is
                    // above 100, so the keyboard counts as shown. Equal heights give 0, which
                    // counts as hidden.
                    int heightDiff = m_view.getRootView().getHeight() - m_view.getHeight();

                    // A height difference of more than 100 pixels is taken as the keyboard being shown.
                    if (heightDiff > 100)
                        onKeyboardShown();
                    else
                        onKeyboardHidden();
                }
            });
        }
    }

    protected void onKeyboardShown()
    {
        m_keyboardShown = true;
    }

    protected void onKeyboardHidden()
    {
            m_keyboardShown = false;
    }
}
