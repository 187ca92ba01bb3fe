/*
 * Card view with an icon, a title, a message and a button whose label is always the connect
 * string. The child views are looked up once in onFinishInflate, so the setters work only after
 * inflation. Title, message and button label each remember the last resource id they applied and
 * skip setText when the same id comes again. Each cache starts at 0, so a call with id 0 never
 * sets any text.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;

public class NotificationCard extends LinearLayout {
    private ImageView iconView;
    private TextView titleView;
    private TextView messageView;
    private TextView buttonView;

    /**
     * Last resource ids applied to the text views; these are compared before each setText.
     */
    private int titleResId;
    private int messageResId;
    private int buttonResId;

    public NotificationCard(Context context) {
        super(context);
    }

    public NotificationCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        iconView = (ImageView) findViewById(R.id.v2_card_notification_icon);
        titleView = (TextView) findViewById(R.id.v2_card_notification_title);
        messageView = (TextView) findViewById(R.id.v2_card_notification_message);
        buttonView = (TextView) findViewById(R.id.v2_card_notification_button);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setTitle(int resId) {
        if (resId != titleResId) {
            titleView.setText(resId);
            titleResId = resId;
        }
    }

    public void setMessage(int resId) {
        if (resId != messageResId) {
            messageView.setText(resId);
            messageResId = resId;
        }
    }

    public final void setButton(View.OnClickListener buttonClickListener) {
        if (R.string.v2_connect != buttonResId) {
            buttonView.setText(R.string.v2_connect);
            buttonResId = R.string.v2_connect;
        }
        // The listener is replaced on every call, even when the label is unchanged.
        buttonView.setOnClickListener(buttonClickListener);
    }
}
