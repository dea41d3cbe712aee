// 宿主平台（kd.bos）的替身：界面显示方式
package kd.bos.form;

public enum ShowType {
    Modal
}
