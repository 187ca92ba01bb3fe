/*
 * A vertical card that inflates its layout into itself and exposes a title, body text, and grey
 * and blue buttons for callers and subclasses to fill. Every constructor goes through initViews,
 * so the protected view fields are set before any setter runs.
 */
package com.opera.max.ui.v2.timeline.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;

public class GeneralCard extends LinearLayout {
    protected TextView titleView;
    protected TextView contentView;
    protected Button greyButton;
    protected Button blueButton;

    /**
     * The four-argument LinearLayout constructor exists only from API 21; the lint check is
     * suppressed, so this constructor must only be called on such devices.
     */
    @SuppressLint("NewApi")
    public GeneralCard(Context context, AttributeSet attrs, int defStyle,
                       int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initViews();
    }

    public GeneralCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public GeneralCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public GeneralCard(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // With attachToRoot true, the layout's views become children of this card, which the
        // findViewById calls below depend on.
        LayoutInflater.from(getContext()).inflate(R.layout.v2_widget_general_card, this, true);
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundResource(R.drawable.v2_card);
        greyButton = (Button) findViewById(R.id.v2_widget_button_grey);
        blueButton = (Button) findViewById(R.id.v2_widget_button_blue);
        titleView = (TextView) findViewById(R.id.v2_widget_title);
        contentView = (TextView) findViewById(R.id.v2_widget_content);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    /**
     * Each call replaces the button's text and any listener set earlier.
     */
    public final void setGreyButton(String text, OnClickListener listener) {
        greyButton.setText(text);
        greyButton.setOnClickListener(listener);
    }

    public final void setBlueButton(String text, OnClickListener listener) {
        blueButton.setText(text);
        blueButton.setOnClickListener(listener);
    }

    public final void hideBlueButton() {
        // GONE removes the blue button from layout so it takes no space; no method here makes it
        // visible again.
        blueButton.setVisibility(View.GONE);
    }
}
