// Stand-in for the Kingdee platform's ISpreadAction: the action service a form registers for its spread control;
// the control calls it back with what the client did or sent.
package kd.bos.form.spread.event;

import java.util.List;
import java.util.Map;

public interface ISpreadAction {

    /** The user selected cells: the rows and columns, and the selected cell's key and name as JSON. */
    void selectionChanged(List<Integer> rows, List<Integer> cols, String selectedCellKey);

    /** The client answers a request for the workbook: the request's parameters and the workbook JSON (base64 of gzip). */
    void invokeAction(Map<String, String> params, String spreadJson);
}
