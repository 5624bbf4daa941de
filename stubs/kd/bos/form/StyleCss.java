// Stand-in for the Kingdee platform's StyleCss: the inline style of a modal form (nothing of it is read here).
package kd.bos.form;

public class StyleCss {
}
