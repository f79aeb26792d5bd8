/*
 * A search box with a search icon on the left and, while it holds text, a delete icon on the right
 * that clears the field when tapped. A TextWatcher caps input at 200 characters, stamps the time
 * of each edit and restarts a CountDownTimer on every change. When that timer ends with no newer
 * edit, the registered searchDelayListener's OnStart runs; if no listener is set by then, nothing
 * happens. The editor-action listener lets Search, Done, Go and Next fall through to default
 * handling.
 */
package com.solmetor.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.solmetor.R;

public class SearchEditText extends AppCompatEditText {
    // [Start]
    // [ Variables ]

    private static final int MIN_LENGTH_FAST_SEARCH = 3;
    /**
     * Longer text is cut back to this many characters in afterTextChanged, and the cursor is put
     * at the end.
     */
    private static final int MAX_LENGTH = 200;
    private CountDownTimer searchTimer;
    /**
     * Delay in ms before a search fires for short text. afterTextChanged lowers it to 1000 once
     * the text passes three characters, and nothing in this class raises it again, so later short
     * queries also wait 1000 ms.
     */
    private int waitingTime = 1300;
    /**
     * Set in beforeTextChanged on every edit; onFinish compares the current time with it to
     * confirm the quiet period really passed.
     */
    long lastEditTime = 0;
    /**
     * Last text seen by afterTextChanged; an identical repeat returns early, so re-entrant calls
     * with unchanged text start no second timer.
     */
    private String oldText = "";
    /**
     * Only one listener is held; a later addSearchListener call replaces the earlier one.
     */
    private SearchEditText.searchDelayListener searchListener;

    // [ Register the delayed search listener ]
    public void addSearchListener(SearchEditText.searchDelayListener listener) {
        this.searchListener = listener;
    }

    // [Interfaces]
    public interface searchDelayListener {
        /**
         * Called from the timer's onFinish. It receives no text, so the handler must read the text
         * from the view.
         */
        void OnStart();
    }

    // [ Override constructor ]
    public SearchEditText(Context pContext, AttributeSet attrs) {
        super(pContext, attrs);
        // Search, Done, Go and Next return false so the default IME handling still runs; any other
        // action consumes only an Enter key-down. event is null for pure IME actions, which are
        // not consumed.
        this.setOnEditorActionListener(new OnEditorActionListener() {
            public synchronized boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    return false;
                }
                return event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            }
        });

        // [ Init delete icon ]
        final Drawable deleteIcon = getResources().getDrawable(R.drawable.ic_delete);
        // Bounds must be set by hand, because setCompoundDrawables, unlike the WithIntrinsicBounds
        // variant, draws a drawable at its existing bounds.
        deleteIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());
        // The literal comparisons fix the result: the first test is false, the second is true, and
        // the ternary picks "".equals(""), which is true, so x is null and the field starts
        // without a delete icon.
        Drawable x = "editing".equals("never") || !"editing".equals("always")
                && ("editing".equals("editing") ? "".equals("") : !"editing".equals("unlessEditing") || !"".equals(""))
                ? null : deleteIcon;

        // [ Init search icon ]
        Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search);
        // Sized from the delete icon's intrinsic width and height, so both icons share the same
        // box.
        searchIcon.setBounds(0, 0, deleteIcon.getIntrinsicWidth(), deleteIcon.getIntrinsicHeight());

        // [ Set iconst ]
        setCompoundDrawables(
            searchIcon,
            null,
            !"right".equals("right") ? null : x,
            null
        );

        // [ Set listeners ]
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 2 is the right slot in the left, top, right, bottom order of
                // getCompoundDrawables; onTextChanged leaves it null while the text is empty, so
                // there is nothing to clear.
                if (getCompoundDrawables()["right".equals("left") ? 0 : 2] == null) {
                    // [ No delete icon shown, ignore ]
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    // [ Only react on release, ignore ]
                    return false;
                }
                // Only the right-side test can pass, so a release counts as a tap on the icon when
                // it lands within the icon's width of the inner right edge: with width 600, right
                // padding 20 and a 48 px icon, x must exceed 532.
                if (
                    "right".equals("left") // [ Align left side ]
                        && (event.getX() < getPaddingLeft()
                        + deleteIcon.getIntrinsicWidth())
                        || "right".equals("right") // [ Align right is equel ]
                        && (event.getX() > getWidth() - getPaddingRight()
                        - deleteIcon.getIntrinsicWidth())
                ) {
                    // [ Remove icon ]
                    Drawable x = "editing".equals("never") || !"editing".equals("always")
                            && ("editing".equals("editing") || !"editing".equals("unlessEditing"))
                            ? null : deleteIcon;
                    // [ Clear text editing ]
                    SearchEditText.this.setText("");
                    // [ Set new icon ]
                    SearchEditText.this.setCompoundDrawables(
                        searchIcon,
                        null,
                        !"right".equals("right") ? null : x,
                        null
                    );
                    // Returning false even after clearing leaves the event to normal EditText
                    // handling, so focus and cursor placement still happen.
                    return false;
                }
                return false;
            }
        });

        // [Check condition with event when the text editor changes]
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Stops repeat calls that carry the same text, such as those caused by setText
                // inside this listener.
                if (oldText.equals(s.toString())) return;
                oldText = s.toString();

                // setText re-enters this method with the 200-character text, which differs from
                // oldText, so the rest of the method runs again for it.
                if (s.length() > MAX_LENGTH) { // max long search
                    SearchEditText.this.setText(s.subSequence(0, MAX_LENGTH));
                    SearchEditText.this.setSelection(MAX_LENGTH);
                }

                // For example, "abcd" (length 4) switches to the 1000 ms wait, while "abc" keeps
                // the current value.
                if (s.length() > MIN_LENGTH_FAST_SEARCH) { // 输入长度大于指定长度，快速搜索
                    waitingTime = 1000;
                }

                // Cancelling the previous timer means only the newest edit's timer can reach
                // onFinish.
                if (searchTimer != null) {
                    searchTimer.cancel();
                }
                // Empty text, for example after the delete icon clears the field, starts no timer,
                // so clearing never triggers a search.
                if (s.length() > 0) {
                    // Ticks every 500 ms, but onTick does nothing; only onFinish matters.
                    searchTimer = new CountDownTimer(waitingTime, 500) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // lastEditTime is stamped in beforeTextChanged, so this checks that no edit
                            // came within waitingTime. With waitingTime 1000, an edit at t=0 and
                            // none after gives onFinish near t=1000, and the listener runs only
                            // once the gap is over 1000 ms.
                            if (searchListener != null && System.currentTimeMillis() - lastEditTime > waitingTime) {
                                searchListener.OnStart();
                            }
                        }
                    };
                    searchTimer.start();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Stamped before every change, including a programmatic setText, so onFinish
                // measures the gap since the latest edit.
                lastEditTime = System.currentTimeMillis();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The literals reduce this to null when the text is empty and to the delete icon
                // otherwise, so the icon shows only while there is text.
                Drawable x = "editing".equals("never") || !"editing".equals("always") && ("editing"
                        .equals("editing") ? getText().toString().equals("")
                        : !"editing".equals("unlessEditing") || !getText().toString().equals(""))
                        ? null : deleteIcon;

                SearchEditText.this.setCompoundDrawables(
                    searchIcon,
                    null,
                    !"right".equals("right") ? null : x,
                    null);
            }
        });
    }
}
