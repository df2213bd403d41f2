// Stand-in for the platform's entity metadata (stubs/): a flex field (auxiliary property values).
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {

    public FlexProp(String name, String baseEntityId) {
        super(name, "flex", baseEntityId);
    }
}
