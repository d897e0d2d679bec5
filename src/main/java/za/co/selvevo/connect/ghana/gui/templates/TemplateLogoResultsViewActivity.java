/*
 * Results view that gives the base results activity the logo results layout instead.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import za.co.selvevo.connect.ghana.R;

public class TemplateLogoResultsViewActivity
	extends TemplateResultsViewActivity
{
	// CONSTRUCTORS
	public TemplateLogoResultsViewActivity()
	{
		super ( R.layout.zone_template_logo_results_view );
	}
}
