// Stand-in for the platform's entity metadata (stubs/): a date field, a date and time field kept to the day.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {

    public DateProp(String name) {
        super(name, "date");
    }
}
