package crc.uikit;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher for callers that only need onTextChanged; the other two callbacks do nothing.
 */
public abstract class OnTextChangedTextWatcher implements TextWatcher
{
    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
    {
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
    }
}
