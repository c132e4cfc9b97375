// Stand-in for the platform (kd.bos), not the real one: the view a form hands in.
package kd.bos.form;

public interface IFormView {

    void updateView(String key, int row);
}
