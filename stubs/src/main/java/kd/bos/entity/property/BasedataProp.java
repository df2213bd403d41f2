// Stand-in for the platform's entity metadata (stubs/): a field that points to a row of another entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name, String type, String baseEntityId) {
        super(name, type, baseEntityId, null);
    }

    public String getBaseEntityId() {
        return getRefEntity();
    }
}
