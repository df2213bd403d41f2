// Stand-in for the platform's entity metadata (stubs/): a date and time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {

    public DateTimeProp(String name, String type) {
        super(name, type, null, null);
    }
}
