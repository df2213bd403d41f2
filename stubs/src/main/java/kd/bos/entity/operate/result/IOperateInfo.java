// Stand-in for the platform's operation messages (stubs/): why one bill failed an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    /** "billno:reason" */
    String getMessage();

    Object getPkValue();
}
