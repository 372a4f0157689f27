package it.fenbetra.mycars.Layout;

/**
 * A spinner row: the value it stands for and the label shown (toString).
 */
public class SpinnerItem {

    public final Object value;
    public final String label;

    public SpinnerItem(Object value, String label) {
        this.value = value;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
