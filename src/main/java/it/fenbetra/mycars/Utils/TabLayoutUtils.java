package it.fenbetra.mycars.Utils;

import android.widget.LinearLayout;

import com.google.android.material.tabs.TabLayout;

public final class TabLayoutUtils {
    /**
     * Aktiviert oder deaktiviert ein TabLayout durch Festlegen einer Flagge auf das übergeordnete Layout der Laschen und
     * Setzen einer Flagge auf jede anklickbare Steuerelemente darin.
     *
     * Wenn Tabs deaktiviert sind, kann nicht auf sie geklickt werden, aber die Tabs selbst werden dadurch nicht grauer
     *
     * @param layout - das tablayout mit den Laschen darin
     * @param enable - Ob die Tabs ein- oder ausgeschaltet werden sollen
     */
    public static void setTabsEnabled(TabLayout layout, Boolean enable) {
        // Relies on the first child being the LinearLayout holding the tab views. Tabs keep their
        // look; only clickability changes.
        LinearLayout tabStrip = (LinearLayout) layout.getChildAt(0);
        tabStrip.setEnabled(enable);

        for (int i = 0; i < tabStrip.getChildCount(); i++)
            tabStrip.getChildAt(i).setClickable(enable);
    }
}
