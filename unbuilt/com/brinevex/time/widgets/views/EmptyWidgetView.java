/*
 * Minimal widget that inflates the graph layout and shows its title text view, which setTitle
 * fills.
 */
package com.brinevex.time.widgets.views;

import android.content.Context;
import android.widget.TextView;

import com.brinevex.time.R;

public class EmptyWidgetView extends AppWidgetView {
    private TextView title;

    public EmptyWidgetView(Context context) {
        super(context);
        init();
    }

    public void setTitle (String title) {
        this.title.setText(title);
    }

    @Override
    protected Integer getInnerLayoutId() {
        return R.layout.widget_graph;
    }

    /**
     * Runs after the base constructor has inflated the layout, so the title view can be found by
     * id.
     */
    private void init() {
        title = findViewById(R.id.title);

        title.setVisibility(VISIBLE);
    }
}
