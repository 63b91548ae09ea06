/*
 * Reuses all of SettingsTextItem and changes only the layout it inflates; the (Context,
 * AttributeSet) constructor is the one LayoutInflater calls when the row is declared in XML.
 */
package uk.co.galnorio.thermaq;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

/**
 * Settings row whose value is only shown, inflated from read_only_settings_text_item.
 */
public class ReadOnlySettingsTextItem extends SettingsTextItem {
    public ReadOnlySettingsTextItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    int getLayoutRes() {
        return R.layout.read_only_settings_text_item;
    }
}
