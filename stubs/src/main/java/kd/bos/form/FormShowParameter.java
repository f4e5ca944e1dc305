// Stand-in for the host platform's API (kd.bos): the parameter a form is opened with.
package kd.bos.form;

public class FormShowParameter {
}
