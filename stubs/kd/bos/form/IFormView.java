// 宿主平台（kd.bos）的替身：界面视图，由调用界面的一方传入
package kd.bos.form;

public interface IFormView {

    void showForm(FormShowParameter parameter);
}
