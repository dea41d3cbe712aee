// 宿主平台（kd.bos）的替身：界面打开状态
package kd.bos.bill;

public enum OperationStatus {
    EDIT
}
