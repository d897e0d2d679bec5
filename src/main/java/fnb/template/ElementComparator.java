package fnb.template;

import java.util.Comparator;

import za.co.selvevo.connect.ghana.entity.Template.TemplateElement;

/**
 * Orders template elements by one attribute: as numbers when both values are numbers, else as
 * text; a missing value counts as empty.
 */
public class ElementComparator implements Comparator<TemplateElement> {

    private final String entitySortField;

    public ElementComparator(final String entitySortField) {
        this.entitySortField = entitySortField;
    }

    @Override
    public int compare(final TemplateElement first, final TemplateElement second) {
        final String one = valueOf(first);
        final String other = valueOf(second);
        try {
            return Double.compare(Double.parseDouble(one), Double.parseDouble(other));
        } catch (NumberFormatException e) {
            return one.compareTo(other);
        }
    }

    private String valueOf(final TemplateElement element) {
        final String value = element.getAttribute(entitySortField);
        return value == null ? "" : value;
    }
}
