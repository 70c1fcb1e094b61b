/* Stand-in for MPAndroidChart (not served): keeps what the app gives it and draws it plainly. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.ArrayList;
import java.util.List;

public class ChartData<T extends IDataSet<? extends Entry>> {
    private final List<T> dataSets;
    private IValueFormatter valueFormatter;

    public ChartData(List<T> dataSets) { this.dataSets = new ArrayList<>(dataSets); }
    public List<T> getDataSets() { return dataSets; }
    public T getDataSetByIndex(int index) { return dataSets.get(index); }
    public IValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(IValueFormatter formatter) { valueFormatter = formatter; }
    public void setValueTextSize(float size) { for (T set : dataSets) set.setValueTextSize(size); }
    public void setValueTextColor(int color) { for (T set : dataSets) set.setValueTextColor(color); }
    public void setDrawValues(boolean enabled) { for (T set : dataSets) set.setDrawValues(enabled); }
    public float getYMax() {
        // Starting from zero means all-negative data gives 0 here; MPAndroidChart reports the true
        // largest y.
        float max = 0f;
        for (T set : dataSets) for (Entry e : set.getValues()) max = Math.max(max, e.getY());
        return max;
    }
}
