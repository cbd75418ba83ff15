package crc.uikit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.jetbrains.annotations.NotNull;

/**
 * A WebView without a background of its own, so that the screen behind shows through the page.
 */
public class TransparentWebView extends WebView
{
    public TransparentWebView(@NotNull Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);
    }
}
