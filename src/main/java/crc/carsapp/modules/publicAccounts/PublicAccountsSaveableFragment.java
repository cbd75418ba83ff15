package crc.carsapp.modules.publicAccounts;

import crc.apikit.CrcLogger;
import crc.publicaccountskit.PublicAccountsController;
import crc.uikit.DialogMessageData;
import crc.uikit.SaveableFragment;
import crc.uikit.UserMessageDialogFragment;

import org.jetbrains.annotations.Nullable;

/**
 * A base fragment for the Public Accounts module that receives the results of public account operations.
 * It closes the progress dialog and shows an error message to the user when an operation failed.
 */
public class PublicAccountsSaveableFragment extends SaveableFragment implements PublicAccountsController.OnPublicAccountActionListener
{
    private static final String LOG_TAG = "PublicAccountsSaveableFragment";

    /**
     * errorMessage may be null here, and "Unknown error" is used in its place. The fragment must
     * still be added with an activity present, because the UI work is posted through
     * getActivity(). On success, nothing is done here beyond closing the progress dialog.
     */
    @Override
    public void onPublicAccountActionComplete(final PublicAccountsController.PublicAccountsAction actionType, final boolean successful, @Nullable final String errorMessage)
    {
        //**************************************************************************************************************************************************
        // If the operation failed, show the error to the user. If this fragment was detached, don't bother informing user
        //**************************************************************************************************************************************************
        if (isAdded() && getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is closed whether or not the operation succeeded.
                    closeProgressDialog();
                    if (!successful)
                    {
                        CrcLogger.LOG_INFO(LOG_TAG, "There was an error attempting a public accounts operation. Reason is " + ((errorMessage != null) ? errorMessage : "Unknown error"));
                        final DialogMessageData dialogMessageData = new DialogMessageData();
                        dialogMessageData.setDetailMessage((errorMessage != null) ? errorMessage : "Unknown error");
                        final UserMessageDialogFragment dialog = UserMessageDialogFragment.newInstance(dialogMessageData);
                        dialog.show(getFragmentManager(), "UserMessageDialogFragment");
                    }
                }
            });
        }
        else
        {
            // A null message is logged as the text "null".
            CrcLogger.LOG_WARNING(LOG_TAG, "Fragment/Activity has gone away. Not showing error message : " + errorMessage);
        }
    }
}
