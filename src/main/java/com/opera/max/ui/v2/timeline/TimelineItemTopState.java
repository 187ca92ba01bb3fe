/*
 * Shows the top row of the timeline: an image and a message, with only a bottom segment, drawn
 * once as a solid line in the inactive color.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;

public class TimelineItemTopState extends LinearLayout {

	private ImageView image;
	private TextView message;
	
	/**
	 * Both ids start at 0, and bind sets a view only when its id differs, so binding 0 to a fresh
	 * row leaves that view untouched.
	 */
	private int imageRes;
	private int messageRes;
	
	public TimelineItemTopState(Context context) {
		super(context);
	}

	public TimelineItemTopState(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineItemTopState(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void bind(int imageRes, int messageRes) {
		if (this.imageRes != imageRes) {
			this.imageRes = imageRes;
			image.setImageResource(imageRes);
		}

		if (this.messageRes != messageRes) {
			this.messageRes = messageRes;
			message.setText(messageRes);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		TimelineSegment segment;
		
		segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment_bottom);
		// The line is set once here; bind never changes it.
		segment.setProps(TimelineSegment2.line(LineStyle.SOLID, TimelineResources.getInstance(getContext()).getColor(CompressionState.INACTIVE)));

		this.image = (ImageView) findViewById(R.id.v2_timeline_item_top_state_image);
		this.message = (TextView) findViewById(R.id.v2_timeline_item_top_state_message);
	}

}
