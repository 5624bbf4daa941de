/*
 * Opens an Excel workbook from a stream and flattens every sheet into a map from
 * "sheet#row#column" to cell text. readDataToMap walks sheets, rows and cells in order; each cell
 * is turned into text either through POI's DataFormatter or through getRawValue. Empty results are
 * left out, and a cell that fails is reported on the view while the rest continue.
 */
package kd.taxc.bdtaxr.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel读取：工作簿打开，及各sheet单元格读成 sheet名#行#列（从0起）到文本的映射
 */
public class ExcelUtils {

    private ExcelUtils() {
    }

    public static Workbook getWorkbook(InputStream inputStream) {
        // A null stream raises a business exception with a localized message instead of reaching
        // POI.
        if (inputStream == null) {
            throw new KDBizException(ResManager.loadKDString("未找到Excel文件", "ExcelUtils_0", "taxc-bdtaxr-common"));
        }
        try {
            // WorkbookFactory picks the workbook format from the stream's content.
            return WorkbookFactory.create(inputStream);
        } catch (IOException e) {
            // IOException is wrapped in KDBizException, with the exception text as the error
            // message.
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        }
    }

    /**
     * @param wb          工作簿
     * @param showFormat  true 按单元格显示格式取文本（如 1,000.00）；false 取原值（数值为不带格式的数，日期为yyyy-MM-dd）
     * @param view        调用的表单，读不出的单元格在其上提示
     * @return sheet名#行#列 到文本，空单元格不放入
     */
    public static Map<String, String> readDataToMap(Workbook wb, boolean showFormat, IFormView view) {
        Map<String, String> map = new LinkedHashMap<>();
        DataFormatter formatter = new DataFormatter();
        for (int s = 0; s < wb.getNumberOfSheets(); s++) {
            Sheet sheet = wb.getSheetAt(s);
            // Iterating a sheet and a row yields only rows and cells that exist, so gaps in the
            // sheet produce no keys.
            for (Row row : sheet) {
                for (Cell cell : row) {
                    // Row and column are zero-based, so cell C1 on sheet "Sheet1" becomes
                    // "Sheet1#0#2".
                    String key = sheet.getSheetName() + "#" + row.getRowNum() + "#" + cell.getColumnIndex();
                    try {
                        String text = showFormat ? formatter.formatCellValue(cell) : getRawValue(cell);
                        // Null or empty text is not stored, so blank cells have no key.
                        if (text != null && !text.isEmpty()) {
                            map.put(key, text);
                        }
                    } catch (RuntimeException e) {
                        if (view != null) {
                            view.showErrorNotification(key + ": " + e.getMessage());
                        }
                    }
                }
            }
        }
        return map;
    }

    private static String getRawValue(Cell cell) {
        // Formula cells are read from their cached result type, so the formula is not
        // recalculated.
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type) {
            case NUMERIC:
                // Numeric cells with a date format are returned as yyyy-MM-dd text.
                if (DateUtil.isCellDateFormatted(cell)) {
                    return DateUtils.format(cell.getDateCellValue(), "yyyy-MM-dd");
                }
                // Trailing zeros are removed and plain notation is kept: 12.50 becomes "12.5", and
                // 100.0 becomes "100" rather than "1E+2".
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case STRING:
                return cell.getStringCellValue();
            // Blank, error and other cell types give null, so the caller leaves them out.
            default:
                return null;
        }
    }
}
