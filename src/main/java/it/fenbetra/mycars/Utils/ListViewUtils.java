package it.fenbetra.mycars.Utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class ListViewUtils {
    /**
     * Passt die Höhe einer Listenansicht an ihren Inhalt an, indem die von ihren Elementen gemessenen Höhen
     * und die Trennlinien addiert werden.
     *
     * @param listView Die Listenansicht in ihrem Verhalten zu modifizieren
     */
    public static void setHeightToContent(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null)
            // pre-condition
            return;

        int totalHeight = 0;

        // measure(0, 0) is UNSPECIFIED, so each row reports its natural height. A null convertView
        // builds a fresh view per row.
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // One divider between each pair of rows: three 50 px rows with 2 px dividers give 154, and
        // no rows give 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
