/*
 * Forwards a click on a pie chart panel's labels to the hosting activity, passing the ID, UIID and
 * PARENT values stored as tags on the clicked view. The activity must be a
 * TemplateOverviewViewActivity.
 */
package app.overview;

import android.app.Activity;
import android.view.View;

import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.templates.TemplateOverviewViewActivity;

final class PieChartClickListener implements View.OnClickListener {
    final Activity activity;
    final PieChartPanel panel;

   PieChartClickListener(PieChartPanel panel, Activity activity){
        this.panel = panel;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {

        //Get the tags associated with the view
        String id = (String)v.getTag(R.string.ID);
        String uiid = (String)v.getTag(R.string.UIID);
        String parent = (String)v.getTag(R.string.PARENT);
        ((TemplateOverviewViewActivity) activity).onClick(id, uiid, parent);
    }
}
