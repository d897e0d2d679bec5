package fnb.listitem;

import za.co.selvevo.connect.ghana.entity.Template.TemplateElement;

/**
 * The row model for a list of data records of a type.
 */
public final class RowModelBuilder {

    private RowModelBuilder() {
    }

    public static RowModel build(String rowType, TemplateElement model) {
        return new RowModel(rowType, model, null);
    }
}
