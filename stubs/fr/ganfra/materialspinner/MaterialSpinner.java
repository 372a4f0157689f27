// Stand-in for fr.ganfra:material-spinner MaterialSpinner (not served). Working: a Spinner whose hint, once set, is
// row 0 above the adapter's rows (getAdapter() returns that hinted list, so the first real item is row 1); without a
// hint the rows are the adapter's own. Only the members the app calls; the floating label is kept as the description.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;

public class MaterialSpinner extends AppCompatSpinner {
    private static final Object HINT_TAG = new Object();
    private CharSequence hint;

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter == null || adapter instanceof HintAdapter ? adapter : new HintAdapter(adapter));
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (getAdapter() instanceof HintAdapter) ((HintAdapter) getAdapter()).notifyDataSetChanged();
    }

    public void setFloatingLabelText(CharSequence floatingLabelText) {
        setContentDescription(floatingLabelText);
    }

    /** The user's adapter with the hint as row 0 while a hint is set. */
    private final class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter adapter;

        HintAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        private int offset() {
            return hint == null ? 0 : 1;
        }

        @Override
        public int getCount() {
            return adapter.getCount() + offset();
        }

        @Override
        public Object getItem(int position) {
            return position < offset() ? hint : adapter.getItem(position - offset());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < offset()) return hintView(android.R.layout.simple_spinner_item, parent);
            return adapter.getView(position - offset(), convertView != null && convertView.getTag() == HINT_TAG ? null : convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position < offset()) return hintView(android.R.layout.simple_spinner_dropdown_item, parent);
            return adapter.getDropDownView(position - offset(), convertView != null && convertView.getTag() == HINT_TAG ? null : convertView, parent);
        }

        private View hintView(int layout, ViewGroup parent) {
            TextView view = (TextView) LayoutInflater.from(getContext()).inflate(layout, parent, false);
            view.setText(hint);
            view.setTextColor(Color.GRAY);
            view.setTag(HINT_TAG);
            return view;
        }
    }
}
