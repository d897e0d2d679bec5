package fnb.event;

/**
 * A form field's new value, as its control reports it to the form.
 */
public final class FieldChangeEvent {

    public final String fieldName;
    public final String value;
    public final String key;

    public FieldChangeEvent(String fieldName, String value, String key) {
        this.fieldName = fieldName;
        this.value = value;
        this.key = key;
    }
}
