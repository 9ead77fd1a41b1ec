/*
 * A form row for one numeric threshold: a checkbox switches the row on, an editable value holds
 * the number, and up and down buttons step it. The type string given at construction fixes the
 * step size. getValue is the one place the text is turned into an int, and both the buttons and
 * outside callers use it.
 */
package ir.ralvitra.ontime.ui.component;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import ir.ralvitra.ontime.R;

public class ServiceItem extends RelativeLayout {
    private TextView nameTextView;
    private ImageView icon;
    private AppCompatCheckBox checkBox;
    /**
     * Public so owners can prefill the text directly before calling enable.
     */
    public EditText value;
    private Button upBtn;
    private Button downBtn;

    public ServiceItem(Context context, String type) {
        super(context);
        init(type);
    }

    public void init(final String type) {
        inflate(getContext(), R.layout.item_service_layout, this);

        this.nameTextView = findViewById(R.id.name);
        this.icon = findViewById(R.id.icon);
        this.value = findViewById(R.id.valueEditText);

        upBtn = findViewById(R.id.upBtn);
        upBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Acts only on ACTION_DOWN and returns true for every event, so one press steps
                // once and the button's own click handling never receives the touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A "time" row steps by 30 and any other type by 1000; e.g. 60 becomes 90 on a
                    // time row.
                    int step = type.equals("time") ? 30 : 1000;
                    int v = getValue() + step;
                    value.setText(String.valueOf(v));
                }
                return true;
            }
        });

        downBtn = findViewById(R.id.downBtn);
        downBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int step = type.equals("time") ? 30 : 1000;
                    int v = getValue() - step;
                    // Clamps at zero: 500 minus a 1000 step gives 0, not -500.
                    v = v <= 0 ? 0 : v;
                    value.setText(String.valueOf(v));
                }
                return true;
            }
        });

        this.checkBox = findViewById(R.id.switchCompat);
        this.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                value.setEnabled(b);
                // Unchecking clears the text, so getValue then reports 0 for this row, and the
                // step buttons are hidden.
                if (!b) {
                    value.setText("");
                    upBtn.setVisibility(View.INVISIBLE);
                    downBtn.setVisibility(View.INVISIBLE);
                } else {
                    upBtn.setVisibility(View.VISIBLE);
                    downBtn.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public ServiceItem withName(int nameId) {
        this.nameTextView.setText(nameId);
        return this;
    }

    public ServiceItem withIcon(int drawableId) {
        this.icon.setImageResource(drawableId);
        return this;
    }

    /**
     * setChecked also fires the listener when the state changes; the explicit lines repeat its
     * effect so the row ends up enabled even if it was already checked.
     */
    public void enable() {
        checkBox.setChecked(true);
        value.setEnabled(true);
        upBtn.setVisibility(View.VISIBLE);
        downBtn.setVisibility(View.VISIBLE);
    }

    public int getValue() {
        int v = 0;
        // Empty text and any parse failure, such as a number beyond int range, both yield 0.
        try {
            String s = value.getText().toString();
            if (!s.isEmpty())
                v = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return v;
    }
}
