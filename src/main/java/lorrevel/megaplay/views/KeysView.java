/*
 * Keeps the typed text in one StringBuilder that the on-screen keys and handleKey edit. Every edit
 * except setText ends in changed, which passes the whole text to the listener, and search passes
 * it to onSubmit. With eight columns, the 36 character keys fill four and a half rows and the four
 * command keys complete the fifth.
 */
package lorrevel.megaplay.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;

import lorrevel.megatv.R;

/**
 * The on-screen keyboard of the TV search screens: a grid of letter and digit keys, then space,
 * delete, clear and search. The keys are buttons, so the D-pad moves between them; a hardware
 * keyboard types through handleKey. The listener hears each change of the text and the text
 * submitted with the search key.
 */
public class KeysView extends GridLayout {

    public interface Listener {
        void onTextChanged(String text);

        void onSubmit(String text);
    }

    /**
     * Each character becomes one button, in this order, filling the grid row by row.
     */
    private static final String KEYS = "abcdefghijklmnopqrstuvwxyz0123456789";

    private final StringBuilder text = new StringBuilder();
    private final Button clearButton;
    private Listener listener;

    public KeysView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setColumnCount(8);
        // key is final so that each click listener captures its own character.
        for (final char key : KEYS.toCharArray()) {
            addKey(String.valueOf(key), new OnClickListener() {
                @Override
                public void onClick(View v) {
                    type(key);
                }
            });
        }
        addKey(context.getString(R.string.key_space), new OnClickListener() {
            @Override
            public void onClick(View v) {
                type(' ');
            }
        });
        addKey(context.getString(R.string.key_delete), new OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
        // Kept so that setClearButtonLabel can relabel it; clearing goes through setSearch, so the
        // listener hears the empty text.
        clearButton = addKey(context.getString(R.string.key_clear), new OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearch("");
            }
        });
        addKey(context.getString(R.string.key_search), new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private Button addKey(String label, OnClickListener click) {
        Button key = new Button(getContext());
        key.setText(label);
        // Zeroes both the TextView and the View minimum width, so a key can be as narrow as its
        // column allows.
        key.setMinWidth(0);
        key.setMinimumWidth(0);
        key.setOnClickListener(click);
        addView(key);
        return key;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Letters, digits and space type, delete removes the last character and the search key
     * submits; other keys are left to the caller.
     */
    public boolean handleKey(KeyEvent event) {
        // Only key-down events act, auto-repeats included; key-up returns false and is left to the
        // caller.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            delete();
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            submit();
            return true;
        }
        // getUnicodeChar gives 0 for keys without a character, such as the D-pad arrows, which
        // then fall through to false. Shifted letters keep their case, so hardware typing can add
        // capitals that the on-screen keys never produce.
        char c = (char) event.getUnicodeChar();
        if (Character.isLetterOrDigit(c) || c == ' ') {
            type(c);
            return true;
        }
        return false;
    }

    /** Replaces the text without telling the listener. */
    public void setText(String value) {
        text.setLength(0);
        text.append(value);
    }

    /** Replaces the text and tells the listener. */
    public void setSearch(String value) {
        setText(value);
        changed();
    }

    public void setClearButtonLabel(String label) {
        clearButton.setText(label);
    }

    private void type(char c) {
        text.append(c);
        changed();
    }

    private void delete() {
        // Delete on empty text does nothing and notifies no one.
        if (text.length() == 0)
            return;
        text.setLength(text.length() - 1);
        changed();
    }

    private void changed() {
        // With no listener set, edits still change the text silently.
        if (listener != null)
            listener.onTextChanged(text.toString());
    }

    private void submit() {
        if (listener != null)
            listener.onSubmit(text.toString());
    }
}
