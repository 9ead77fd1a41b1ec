/*
 * Shows a line chart of time-keyed values in a dialog. Each KeyValue becomes one point at its list
 * index: the key is parsed as a long timestamp for the x label, and the value as a float for the
 * height. The full viewport spans from 0 up to the larger of 15 and the highest value. The visible
 * window starts on the last ten points and scrolls or zooms only horizontally, and a checkbox
 * toggles value labels on the lines.
 */
package ir.ralvitra.ontime.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.KeyValue;
import ir.ralvitra.ontime.ui.component.CustomFontButton;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ContainerScrollType;
import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class ChartDialog {

    private Dialog dialog;
    public LineChartView chart;


    public void showDialog(Context context, String dialogTitle, String axisTitle, List<KeyValue> data) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_chart);

        chart = dialog.findViewById(R.id.chart);

        CustomFontButton titleTxt = dialog.findViewById(R.id.btn_title);
        titleTxt.setText(dialogTitle);

        ImageButton backBtn = dialog.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        CheckBox showLabels = dialog.findViewById(R.id.showlabels);
        showLabels.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Toggles value labels on every line currently set on the chart, and redraws it.
                for (Line line : chart.getLineChartData().getLines()) {
                    line.setHasLabels(b);
                }
                chart.invalidate();
            }
        });

        List<AxisValue> axisValues = new ArrayList<AxisValue>();
        List<PointValue> values = new ArrayList<PointValue>();

        // Starting at 15 keeps a floor on the y range, so a series peaking at 4 still gets a 0 to
        // 15 axis.
        float max = 15;
        int i = 0;
        for (KeyValue kv : data) {
            // Keys and values must be numeric strings; Long.parseLong and Float.parseFloat throw
            // on anything else, before the dialog is shown.
            long k = Long.parseLong(kv.getKey());
            float v = Float.parseFloat(kv.getValue());
            // Points are spaced by index rather than by time, so uneven gaps between timestamps
            // are drawn as even steps.
            values.add(new PointValue(i, v));
            axisValues.add(new AxisValue(i).setLabel(Utility.formatDateTime(Utility.SHORT_TIME, k)));
            max = Math.max(max, v);
            i++;
        }

        Line line = new Line(values).setColor(Color.GREEN).setFilled(true).setStrokeWidth(1).setPointRadius(3);

        List<Line> lines = new ArrayList<Line>();
        lines.add(line);


        Typeface tf = ResourcesCompat.getFont(context, Utility.getFont());


        LineChartData chartData = new LineChartData();
        chartData.setLines(lines);
        chartData.setValueLabelTypeface(tf);
        Axis axis = new Axis();
        axis.setName(axisTitle).setHasLines(true).setTypeface(tf).setHasSeparationLine(true);

        chartData.setAxisYLeft(axis);

        Axis axisx = new Axis(axisValues).setTypeface(tf).setHasTiltedLabels(true).setMaxLabelChars(5).setHasSeparationLine(true);
        chartData.setAxisXBottom(axisx);
        chart.setLineChartData(chartData);

        // The copy starts from the chart's computed maximum viewport, and only its vertical bounds
        // are overridden.
        Viewport viewport = new Viewport(chart.getMaximumViewport());
        viewport.bottom = 0;
        viewport.top = max;
        chart.setMaximumViewport(viewport);

        // After the loop i equals the number of points, so with 25 points the window shows x from
        // 15 to 25. The same viewport object is reused after being set as the maximum.
        viewport.right = i;
        viewport.left = i - 10;
        chart.setCurrentViewport(viewport);

        chart.setInteractive(true);
        chart.setZoomType(ZoomType.HORIZONTAL);
        chart.setContainerScrollEnabled(true, ContainerScrollType.HORIZONTAL);

        dialog.show();
    }

    /**
     * Null until showDialog has run.
     */
    public LineChartView getChart() {
        return chart;
    }
}
