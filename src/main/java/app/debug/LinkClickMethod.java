/*
 * Movement method for a TextView that finds the clickable span under a touch. When an optional
 * listener is set, a release on a URL span goes to that listener instead of opening the link. A
 * press selects the span's text, a release fires it, and a touch off any span clears the
 * selection. Touches on spans are consumed, and all other events fall through to
 * LinkMovementMethod.
 */
package app.debug;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public final class LinkClickMethod extends LinkMovementMethod {

    public interface UrlClickListener {
        void onUrlClick(Uri uri);
    }

    /**
     * While null, URL spans fall back to their own onClick like any other span.
     */
    public UrlClickListener urlListener = null;

    @Override
    public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        boolean linkClicked = false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll, so a tap at x=50 with 10 padding and 30 scroll maps to x=70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // The zero-width range returns every clickable span covering that character offset.
            // Only the first is used, for both firing and selection.
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
            if (links.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    // URL links go to the listener when one is set
                    ClickableSpan span = links[0];
                    if (span instanceof URLSpan && urlListener != null) {
                        URLSpan urlSpan = (URLSpan) span;
                        Uri uri = Uri.parse(urlSpan.getURL());
                        urlListener.onUrlClick(uri);
                    } else {
                        span.onClick(widget);
                    }
                }
                else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
                }
                linkClicked = true;
            }
            else {
                Selection.removeSelection(buffer);
            }
        }

        return linkClicked ? true : super.onTouchEvent(widget, buffer, event);
    }

}
