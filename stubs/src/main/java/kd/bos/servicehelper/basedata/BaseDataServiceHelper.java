// Stand-in for the platform's base data service (stubs/): the org control of base data is its creating org.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /**
     * entityName is ignored here, whereas the platform applies that entity's own org control
     * strategy.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
