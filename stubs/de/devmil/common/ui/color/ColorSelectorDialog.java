/*
 * Stand-in for the colour picker library (outside code that no registry here serves): red, green
 * and blue bars with a preview; OK hands the chosen opaque colour to the listener.
 */
package de.devmil.common.ui.color;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorSelectorDialog extends Dialog implements SeekBar.OnSeekBarChangeListener {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private final SeekBar red;
    private final SeekBar green;
    private final SeekBar blue;
    private final View preview;

    public ColorSelectorDialog(Context context, final OnColorChangedListener listener, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 80));
        red = addBar(layout, Color.red(initialColor));
        green = addBar(layout, Color.green(initialColor));
        blue = addBar(layout, Color.blue(initialColor));
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.colorChanged(getColor());
                dismiss();
            }
        });
        layout.addView(ok);
        setContentView(layout);
        onProgressChanged(red, red.getProgress(), false);
    }

    private SeekBar addBar(LinearLayout layout, int value) {
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(255);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(this);
        layout.addView(bar);
        return bar;
    }

    private int getColor() {
        return Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        preview.setBackgroundColor(getColor());
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
