/*
 * Settings row whose value field is editable: getLayoutRes supplies the editable layout to the
 * superclass. Each constructor then configures the field as a single line with a Done action on
 * the keyboard. getEditField hands callers the same field typed as an EditText.
 */
package uk.co.galnorio.thermaq;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

public class EditableSettingsTextItem extends SettingsTextItem {
    public EditableSettingsTextItem(@NonNull Context context) {
        super(context);
        setOptions();
    }

    public EditableSettingsTextItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOptions();
    }

    public EditableSettingsTextItem(@NonNull Context context, @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setOptions();
    }

    @TargetApi(21)
    public EditableSettingsTextItem(@NonNull Context context, @Nullable AttributeSet attrs,
            @AttrRes int defStyleAttr, @StyleRes int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        setOptions();
    }

    @Override
    int getLayoutRes() {
        return R.layout.editable_settings_text_item;
    }

    EditText getEditField() {
        // Callers rely on the value field from the editable layout being an EditText; the cast
        // throws if it is some other view.
        return (EditText) getValueField();
    }

    private void setOptions() {
        // Options are applied only when the superclass constructor has produced an EditText; a
        // null or other field is left unchanged.
        if (getValueField() != null && getValueField() instanceof EditText) {
            EditText et = (EditText)getValueField();
            et.setSingleLine(true);
            et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
    }
}
